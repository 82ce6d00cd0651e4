/*
 * Holds a shift's title and id read from JSON, and formats a start-to-end time range from its two
 * Date fields.
 */
package com.dalvirel.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ClockShift {
    String title;
    String shiftId;
    String startTime;
    String endTime;
    String role;
    Date startDate;
    Date endDate;
    SimpleDateFormat simpleDateFormat;

    public ClockShift() {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
    }

    public ClockShift(JSONObject jsonObject) {
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss");
        // If "title" is missing, the catch also skips "shift_id", so both stay null. A missing
        // "shift_id" alone leaves the title set.
        try {
            title = jsonObject.getString("title");
            shiftId = jsonObject.getString("shift_id");
        }catch(Exception ex){

        }
    }

    public String getShiftId() {
        return shiftId;
    }

    public String getTitle() {
        return title;
    }
    /**
     * Gives two-digit 24-hour times, e.g. 9:05 to 17:30 becomes "09:05 - 17:30".
     */
    public String getTimeRangeAsString() {
        return String.format("%02d:%02d - %02d:%02d", startDate.getHours(),startDate.getMinutes(), endDate.getHours(), endDate.getMinutes());
    }
}
