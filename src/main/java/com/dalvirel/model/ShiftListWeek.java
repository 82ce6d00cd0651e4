/*
 * Builds a week of shifts for a list view from one week object of a server reply. The constructor
 * reads the week's dates and texts, then each day in week_days and each shift in that day's
 * day_shifts, linking shifts to their day and days to their week so either can reach its parent.
 * Any missing required key throws JSONException to the caller rather than being caught here.
 */
package com.dalvirel.model;

import com.dalvirel.etc.Helper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftListWeek {
    public Date startDate;
    public String title;
    public String message;
    public String comment;
    public ArrayList<Day> dayList;
    /**
     * Starts expanded; nothing in this class changes it.
     */
    public boolean isExpanded = true;

    public ShiftListWeek(JSONObject weekObject) throws JSONException {
        this.dayList = new ArrayList<>();

        // week_start and week_title are required, so their absence throws.
        this.startDate = Helper.datetimeFromString(weekObject.getString("week_start"));
        this.title = weekObject.getString("week_title");
        // Unlike the message and comment of ShiftGridWeek, these stay null rather than empty when
        // absent.
        if (weekObject.has("week_message"))
            this.message = weekObject.getString("week_message");
        if (weekObject.has("week_comment"))
            this.comment = weekObject.getString("week_comment");

        if (weekObject.has("week_days")) {

            JSONArray daysArray = weekObject.getJSONArray("week_days");
            for (int j = 0; j < daysArray.length(); j++) {
                JSONObject dayObject = daysArray.getJSONObject(j);

                Day day = new Day();
                // Back-references let a shift reach its day and week without searching.
                day.week = this;
                day.title = dayObject.getString("day_title");
                // Defaults to the title; a shift's shift_formatted_date may replace it below.
                day.formattedDate = day.title;
                if (dayObject.has("day_comment"))
                    day.comment = dayObject.getString("day_comment");
                else
                    day.comment = null;
                this.dayList.add(day);

                // Required for every day, so a day without day_shifts throws.
                JSONArray shiftsArray = dayObject.getJSONArray("day_shifts");
                for (int k = 0; k < shiftsArray.length(); k++) {
                    JSONObject shiftObject = shiftsArray.getJSONObject(k);
                    ShiftListWeek.Shift shift = new ShiftListWeek.Shift();
                    shift.day = day;
                    shift.title = shiftObject.getString("shift_title");
                    // org.json's getInt also accepts a numeric string such as "12"; other text
                    // throws.
                    shift.shiftId = shiftObject.getInt("shift_id");
                    shift.dateStr = shiftObject.getString("shift_date");
                    if (shiftObject.has("shift_comment"))
                        shift.comment = shiftObject.getString("shift_comment");
                    else
                        shift.comment = null;

                    // Stored on the day but read per shift, so the last shift with the key
                    // decides. A day without it keeps its day_title.
                    if (shiftObject.has("shift_formatted_date"))
                        day.formattedDate = shiftObject.getString("shift_formatted_date");

                    day.shiftList.add(shift);
                }
            }
        }
    }
    public class Shift {
        public ShiftListWeek.Day day;
        public String title;
        public String comment;
        public int shiftId;
        public String dateStr;
    }

    public class Day {
        public String title;
        public String comment;
        public String formattedDate;
        public ShiftListWeek week;
        public ArrayList<ShiftListWeek.Shift> shiftList = new ArrayList<>();
    }
}
