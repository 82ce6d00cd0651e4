/*
 * Holds one clock-in and clock-out record, filled by Gson or from a JSONObject. Entry and exit
 * times are kept both as raw text and as Dates parsed with the pattern yyyy-MM-dd'T'HH:mm:ss. The
 * getters format or split those Dates and give "" or 0 when a time did not parse. Gson fills only
 * the text fields, so its objects keep null Dates until the setters are called.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ClockWorkItem {
    @Expose
    @SerializedName("id")
    int id;
    @Expose
    @SerializedName("date")
    String date;
    @Expose
    @SerializedName("title")
    String shift;
    @Expose
    @SerializedName("start")
    String entraceTime;
    @Expose
    @SerializedName("end")
    String exitTime;
    @Expose
    @SerializedName("comment")
    String comment;
    Date entraceDateTime;
    Date exitDateTime;
    SimpleDateFormat simpleDateFormat;


    public ClockWorkItem() {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Keys are read in order, and the first missing or bad one ends the block, leaving both Date
     * fields null so that the time getters return "". "comment" is optional and reads as "".
     */
    public ClockWorkItem(JSONObject jsonObject) {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            id = jsonObject.getInt("id");
            date = jsonObject.getString("date");
            shift = jsonObject.getString("title");
            entraceTime = jsonObject.getString("start");
            exitTime = jsonObject.getString("end");
            comment = jsonObject.optString("comment");
            // parse reads from the start of the text and ignores anything after the pattern, and
            // the Date is read in the device's time zone. If the start parses but the end fails,
            // entraceDateTime is set and exitDateTime stays null.
            entraceDateTime = simpleDateFormat.parse(entraceTime);
            exitDateTime = simpleDateFormat.parse(exitTime);
        } catch (Exception ex) {

        }
    }

    /**
     * The text is stored before parsing. A value that fails to parse is therefore kept as text,
     * while the previous Date stays in place and the getter still formats the old time.
     */
    public void setEntraceTime(String entraceTime) {
        try {
            this.entraceTime = entraceTime;
            entraceDateTime = simpleDateFormat.parse(entraceTime);
        } catch (Exception ex) {

        }
    }

    public void setExitTime(String exitTime) {
        try {
            this.exitTime = exitTime;
            exitDateTime = simpleDateFormat.parse(exitTime);
        } catch (Exception ex) {

        }
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getShift() {
        return shift;
    }

    public String getEntraceTime() {
        // Formats hour and minute as HH:mm, e.g. 7:04 becomes "07:04". Seconds are dropped.
        if (entraceDateTime == null)
            return "";
        else
            return String.format("%02d:%02d", entraceDateTime.getHours(), entraceDateTime.getMinutes());
    }

    public String getExitTime() {
        if (exitDateTime == null)
            return "";
        else
            return String.format("%02d:%02d", exitDateTime.getHours(), exitDateTime.getMinutes());
    }

    public String getComment() {
        // org.json's getString turns a JSON null into the text "null". That text, like no
        // comment at all, is shown as empty.
        return comment == null || comment.equals("null") ? "" : comment;
    }

    public int getEntraceHour() {
        return getHour(entraceDateTime);
    }

    public int getEntraceMinutes() {
        return getMinutes(entraceDateTime);
    }

    public int getEntraceSeconds() {
        return getSeconds(entraceDateTime);
    }

    public int getExitHour() {
        return getHour(exitDateTime);
    }

    public int getExitMinutes() {
        return getMinutes(exitDateTime);
    }

    public int getExitSeconds() {
        return getSeconds(exitDateTime);
    }

    /**
     * Calling getHours on a null Date throws, and the catch turns that into 0. A missing time
     * therefore reads as 0:00:00 through these helpers, the same as midnight, and only
     * getEntraceTime or getExitTime returning "" tells the two apart.
     */
    private int getHour(Date date) {
        int hour = 0;
        try {
            hour = date.getHours();
        } catch (Exception ex) {

        }
        return hour;
    }

    private int getMinutes(Date date) {
        int minute = 0;
        try {
            minute = date.getMinutes();
        } catch (Exception ex) {

        }
        return minute;
    }

    private int getSeconds(Date date) {
        int second = 0;
        try {
            second = date.getSeconds();
        } catch (Exception ex) {

        }
        return second;
    }
}
