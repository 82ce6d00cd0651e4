package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one dashboard team message ("team_messages" in the dashboard data).
 */
public class TeamMessage {
    @Expose
    @SerializedName("from")
    private String from;
    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    TeamMessage() {

    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
