/*
 * Holds one chat message: its text, optional HTML, direction, sender, recipient and timestamp. It
 * is built from JSON, from three values or by Gson, and is passed between components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.dalvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OtipoMessage implements Parcelable {

    public final static String DIRECTION_SENT = "sent";
    public final static String DIRECTION_RECEIVED = "received";

    @Expose
    @SerializedName("id")
    public int id;
    @Expose
    @SerializedName("direction")
    public String direction;
    @Expose
    @SerializedName("html")
    public String  html;
    @Expose
    @SerializedName("text")
    public String  text;
    @Expose
    @SerializedName("timestamp")
    public String  timestamp;
    @Expose
    @SerializedName("from")
    public String  from;
    @Expose
    @SerializedName("to")
    public String  to;

    /**
     * Neither read from JSON nor written to the parcel, so this list does not survive parcelling.
     */
    public ArrayList<TeamMate> staffList;


    public OtipoMessage() { }
    /**
     * Leaves html, from, to and timestamp null.
     */
    public OtipoMessage(int id, String txt, String direction) {
        this.id = id;
        this.text = txt;
        this.direction = direction;
    }

    public OtipoMessage(JSONObject json) throws JSONException {
        id = json.getInt("id");
        text = json.getString("text");
        if (json.has("html"))
            html = json.getString("html");
        else
            html = null;
        direction = json.getString("direction");
        // "from" and "to" default to "-" when absent, while a missing html stays null. text,
        // direction and timestamp are required.
        if (json.has("from"))
            from = json.getString("from");
        else
            from = "-";
        if (json.has("to"))
            to = json.getString("to");
        else
            to = "-";
        timestamp = json.getString("timestamp");
    }


    /**
     * Reads in the exact order writeToParcel writes: id, text, html, direction, from, to,
     * timestamp. Adding a field means changing both.
     */
    protected OtipoMessage(Parcel in) {
        id = in.readInt();
        text = in.readString();
        html = in.readString();
        direction = in.readString();
        from = in.readString();
        to = in.readString();
        timestamp = in.readString();
    }

    public static final Creator<OtipoMessage> CREATOR = new Creator<OtipoMessage>() {
        @Override
        public OtipoMessage createFromParcel(Parcel in) {
            return new OtipoMessage(in);
        }

        @Override
        public OtipoMessage[] newArray(int size) {
            return new OtipoMessage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(text);
        dest.writeString(html);
        dest.writeString(direction);
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(timestamp);
    }
}
