/*
 * Holds one days-off request read from a server JSON object and carries it between screens inside
 * a Parcel. The JSON constructor requires id, type, both date pairs and status, but treats
 * description and manager comment as optional. The Parcel constructor and writeToParcel move the
 * same nine strings in one fixed order. Only id can be changed after construction.
 */
package com.dalvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One days-off request as the server lists it: from_date/to_date as MM.dd.yy (the form the screens
 * parse), from_date1/to_date1 as display text. Parcelable so the list can hand a request to the
 * edit screen.
 */
public class DaysOff implements Parcelable {

    String id;
    String type;
    String fromDate;
    String toDate;
    String fromDate1;
    String toDate1;
    String description;
    String status;
    String managerComment;

    /**
     * getString throws JSONException when any of id, type, from_date, to_date, from_date1,
     * to_date1 or status is missing, so one incomplete entry aborts the whole object. optString
     * gives an empty string, not null, when description or manager_comment is absent.
     */
    public DaysOff(JSONObject json) throws JSONException {
        id = json.getString("id");
        type = json.getString("type");
        fromDate = json.getString("from_date");
        toDate = json.getString("to_date");
        fromDate1 = json.getString("from_date1");
        toDate1 = json.getString("to_date1");
        status = json.getString("status");
        description = json.optString("description");
        managerComment = json.optString("manager_comment");
    }

    /**
     * Must read in exactly the order writeToParcel writes. Here description comes before status,
     * unlike the JSON constructor, and changing one side without the other shifts every later
     * field.
     */
    protected DaysOff(Parcel in) {
        id = in.readString();
        type = in.readString();
        fromDate = in.readString();
        toDate = in.readString();
        fromDate1 = in.readString();
        toDate1 = in.readString();
        description = in.readString();
        status = in.readString();
        managerComment = in.readString();
    }

    /**
     * Android's Parcelable contract requires this static CREATOR field; unparcelling uses it to
     * rebuild DaysOff objects and arrays of them.
     */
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
        dest.writeString(fromDate1);
        dest.writeString(toDate1);
        dest.writeString(description);
        dest.writeString(status);
        dest.writeString(managerComment);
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
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getFromDate1() {
        return fromDate1;
    }

    public String getToDate1() {
        return toDate1;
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
