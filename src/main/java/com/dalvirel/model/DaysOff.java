package com.dalvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One days-off request as the server lists it. from_date and to_date come as the request sent
 * them ("yyyy-MM-dd HH:mm:ss"); getFromDate/getToDate give them as MM.dd.yy, the form the screens
 * parse, and getFromDate1/getToDate1 as display text. Parcelable so the list can hand a request
 * to the edit screen.
 */
public class DaysOff implements Parcelable {

    String id;
    String type;
    String fromDate;
    String toDate;
    String description;
    String status;
    String managerComment;

    /**
     * id, type, from_date, to_date and status are required; description and manager_comment may
     * be missing or null.
     */
    public DaysOff(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.getString("type");
        fromDate = json.getString("from_date");
        toDate = json.getString("to_date");
        status = json.getString("status");
        description = optText(json, "description");
        managerComment = optText(json, "manager_comment");
    }

    protected DaysOff(Parcel in) {
        id = in.readString();
        type = in.readString();
        fromDate = in.readString();
        toDate = in.readString();
        description = in.readString();
        status = in.readString();
        managerComment = in.readString();
    }

    public static final Creator<DaysOff> CREATOR = new Creator<DaysOff>() {
        @Override
        public DaysOff createFromParcel(Parcel in) {
            return new DaysOff(in);
        }

        @Override
        public DaysOff[] newArray(int size) {
            return new DaysOff[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(fromDate);
        dest.writeString(toDate);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(managerComment);
    }

    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    /**
     * The server date without its time, or null when it is not a yyyy-MM-dd date.
     */
    private static Date parse(String serverDate) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(serverDate);
        } catch (Exception e) {
            return null;
        }
    }

    private static String format(String serverDate, DateFormat format) {
        Date date = parse(serverDate);
        return date != null ? format.format(date) : serverDate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getFromDate() {
        return format(fromDate, new SimpleDateFormat("MM.dd.yy", Locale.US));
    }

    public String getToDate() {
        return format(toDate, new SimpleDateFormat("MM.dd.yy", Locale.US));
    }

    public String getFromDate1() {
        return format(fromDate, DateFormat.getDateInstance(DateFormat.MEDIUM));
    }

    public String getToDate1() {
        return format(toDate, DateFormat.getDateInstance(DateFormat.MEDIUM));
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getManagerComment() {
        return managerComment;
    }
}
