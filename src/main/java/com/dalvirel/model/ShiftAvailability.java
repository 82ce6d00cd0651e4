/*
 * Represents one row of an availability list, which is either a group header or a shift. Each of
 * the two factory methods fills a different set of fields. makeGroup sets only type, title and
 * color. makeShift sets the shift fields and derives the available flag from the availability
 * code.
 */
package com.dalvirel.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftAvailability {
    public final static int TYPE_GROUP = 0;
    public final static int TYPE_SHIFT = 1;

    public int type;
    public String title;
    public String color;
    public String shiftId;
    public String availableString;
    public boolean available;
    public boolean isLockByManager;
    public int recurrence;
    public boolean isMoreEmployeesRequired;

    public final static String AVAILABILITY_CAN = "Av";
    public final static String AVAILABILITY_WANT = "DA";
    public final static String AVAILABILITY_PREFER_NOT = "PNW";
    public final static String AVAILABILITY_NOT = "DB";

    public static ShiftAvailability makeGroup(JSONObject json) throws JSONException {
        ShiftAvailability result = new ShiftAvailability();
        result.type = TYPE_GROUP;
        result.title = json.getString("title");
        result.color = json.getString("color");
        // A JSON null arrives from getString as the text "null". It is turned back into a real
        // null here, so a header without a title has title null.
        if (result.title.equals("null"))
            result.title = null;
        return result;
    }

    public static ShiftAvailability makeShift(JSONObject json) throws JSONException {
        ShiftAvailability result = new ShiftAvailability();
        result.type = TYPE_SHIFT;
        result.shiftId = json.getString("shift_id");
        result.title = json.getString("shift_title");
        result.availableString = json.getString("available_new");
        // The comparison ignores case, so "av", "DA" and "Pnw" give true. AVAILABILITY_NOT or any
        // other text gives false, and availableString keeps the original text.
        result.available =
                result.availableString.toLowerCase().equals(AVAILABILITY_CAN.toLowerCase())
                        || result.availableString.toLowerCase().equals(AVAILABILITY_WANT.toLowerCase())
                        || result.availableString.toLowerCase().equals(AVAILABILITY_PREFER_NOT.toLowerCase());
        result.isLockByManager = json.getBoolean("is_blocked_by_manager");
        // recurrence is required here and throws when missing, while DayAvailability falls back to
        // 0.
        result.recurrence = json.getInt("recurrence");

        try {
            // Optional: a missing or non-boolean value means false.
            result.isMoreEmployeesRequired = json.getBoolean("more_employees_required");
        } catch (JSONException e) {
            result.isMoreEmployeesRequired = false;
        }

        return result;
    }
}
