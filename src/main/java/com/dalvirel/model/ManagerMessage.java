/*
 * Holds one manager message's date and text as strings. Gson fills it through the package-private
 * constructor, and there are no setters.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManagerMessage {
    @Expose
    @SerializedName("date")
    private String date;
    @Expose
    @SerializedName("message")
    private String message;

    ManagerMessage() {

    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }
}
