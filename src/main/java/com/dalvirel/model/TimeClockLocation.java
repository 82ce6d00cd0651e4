package com.dalvirel.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One of the workspace's time-clock places (an entry of the dashboard's "locations" or "wifis"):
 * a centre and a radius in metres around it. Read by Gson, passed to ClockActivity in a Parcel.
 */
public class TimeClockLocation implements Parcelable {

    @Expose
    @SerializedName("enabled")
    private boolean enabled;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lng")
    private double lng;

    /**
     * In metres.
     */
    @Expose
    @SerializedName("radius")
    private float radius;

    TimeClockLocation() {

    }

    /**
     * The read order must match writeToParcel: enabled, lat, lng, radius.
     */
    protected TimeClockLocation(Parcel in) {
        enabled = in.readInt() != 0;
        lat = in.readDouble();
        lng = in.readDouble();
        radius = in.readFloat();
    }

    public static final Creator<TimeClockLocation> CREATOR = new Creator<TimeClockLocation>() {
        @Override
        public TimeClockLocation createFromParcel(Parcel in) {
            return new TimeClockLocation(in);
        }

        @Override
        public TimeClockLocation[] newArray(int size) {
            return new TimeClockLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        dest.writeFloat(radius);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public float getRadius() {
        return radius;
    }
}
