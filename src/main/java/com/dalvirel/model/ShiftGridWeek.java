/*
 * Parses one week of a shift grid from a server JSON reply into nested lists: days, then groups,
 * each group's shifts, each shift's roles, and for each role the people assigned on each day. The
 * constructor does all the work in one pass and reads days_titles before shifts_list, because
 * every role's per-day map is keyed by the parsed day IDs. The with_roles flag picks between two
 * layouts of a shift's days_data: real roles with their own user lists, or one nameless role
 * holding the day's users. The nested types are plain holders filled only by that constructor.
 */
package com.dalvirel.model;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inner classes are non-static, so creating a Day, Group, Shift, Role or Person needs an enclosing
 * ShiftGridWeek instance, as the constructor has.
 */
public class ShiftGridWeek {
    /**
     * Order follows days_titles and sets the day keys that every Role.dayDataList is filled with.
     */
    public ArrayList<Day> dayList = new ArrayList<>();
    public ArrayList<Group> groupList = new ArrayList<>();
    /**
     * Empty string when the key is absent; stays null only if reading "data" itself throws.
     */
    public String weekComment;
    public String weekMessage;
    /**
     * False unless with_roles is present, and it must be read before any shift is parsed, since it
     * picks the days_data layout.
     */
    public boolean withRoles;

    /**
     * A JSONException anywhere is caught and logged, leaving the object with whatever was parsed
     * before the failing key; no error reaches the caller.
     */
    public ShiftGridWeek(JSONObject response) {
        try {
            JSONObject data = response.getJSONObject("data");

            if (data.has("week_comment")) {
                this.weekComment = data.getString("week_comment");
            } else {
                this.weekComment = "";
            }

            if (data.has("week_message")) {
                this.weekMessage = data.getString("week_message");
            } else {
                this.weekMessage = "";
            }

            if(data.has("with_roles")) {
                this.withRoles = data.getBoolean("with_roles");
            }

            // Days must be loaded first: the shift loops below walk dayList to build each role's
            // per-day lists, so an absent days_titles leaves every dayDataList empty.
            if (data.has("days_titles")) {
                JSONArray daysTitles = data.getJSONArray("days_titles");

                for (int i=0; i<daysTitles.length(); i++) {
                    JSONObject dayObject = daysTitles.getJSONObject(i);
                    Day day = new Day();
                    day.id = dayObject.getString("day_id");
                    day.title = dayObject.getString("day_title");
                    day.subtitle = dayObject.getString("day_subtitle");

                    dayList.add(day);
                }
            }

            if (data.has("shifts_list")) {
                JSONArray shiftListArray = data.getJSONArray("shifts_list");

                for (int i=0; i<shiftListArray.length(); i++) {
                    JSONObject groupObject = shiftListArray.getJSONObject(i);

                    Group group = new Group();
                    // setTitle turns an empty or literal "null" title into null.
                    group.setTitle(groupObject.getString("title"));
                    // A colour string that cannot be parsed becomes light grey instead of failing
                    // the parse.
                    group.setColor(groupObject.getString("color"));

                    // The group joins the list before its shifts are read, so a later JSON error
                    // leaves it in place with only part of its shifts.
                    this.groupList.add(group);

                    if (groupObject.has("shifts")) {
                        JSONArray shiftsArray = groupObject.getJSONArray("shifts");
                        for (int j = 0; j < shiftsArray.length(); j++) {
                            JSONObject shiftObject = shiftsArray.getJSONObject(j);
                            Shift shift = new Shift();
                            shift.id = shiftObject.getString("shift_id");
                            shift.title = shiftObject.getString("shift_title");
                            shift.subtitle = shiftObject.getString("shift_subtitle");

                            group.shiftList.add(shift);

                            // Role layout: shift_roles lists the roles, and days_data.<day
                            // id>.roles.<role id> holds that role's users for the day; both keys
                            // are required once withRoles is true.
                            if (withRoles) {
                                JSONArray rolesArray = shiftObject.getJSONArray("shift_roles");

                                for (int k = 0; k < rolesArray.length(); k++) {
                                    JSONObject roleObject = rolesArray.getJSONObject(k);
                                    Role role = new Role();
                                    role.id = roleObject.getString("role_id");
                                    role.title = roleObject.getString("role_name");

                                    shift.roleList.add(role);

                                    // Fetched again for each role; it is the same days_data object
                                    // every time.
                                    JSONObject daysDataObject = shiftObject.getJSONObject("days_data");

                                    for (int n = 0; n < this.dayList.size(); n++) {
                                        Day thisDay = this.dayList.get(n);

                                        // Every listed day gets an entry, empty when days_data has
                                        // nothing for it, so a lookup by a known day ID never
                                        // returns null.
                                        ArrayList<ShiftGridWeek.Person> personList = new ArrayList<>();
                                        role.dayDataList.put(thisDay.id, personList);

                                        if (daysDataObject.has(thisDay.id)) {
                                            JSONObject dayObject = daysDataObject.getJSONObject(thisDay.id);
                                            JSONObject rolesNamesObject = dayObject.getJSONObject("roles");

                                            if (rolesNamesObject.has(role.id)) {
                                                JSONArray usersArray = rolesNamesObject.getJSONArray(role.id);
                                                int usersArraySize = usersArray.length();
                                                // Keeps the largest day's user count, e.g. days with
                                                // 2, 0 and 4 users give 4.
                                                role.maxPersonCount = Math.max(role.maxPersonCount, usersArraySize);

                                                for (int m = 0; m < usersArraySize; m++) {
                                                    JSONObject userObject = usersArray.getJSONObject(m);
                                                    ShiftGridWeek.Person person = new ShiftGridWeek.Person();
                                                    person.avatar = userObject.getString("avatar");
                                                    person.name = userObject.getString("full_name");
                                                    // Taken from the day object, not the user, so
                                                    // everyone on that day shares the same value.
                                                    person.shiftTitleForDay = dayObject.getString("shift_title_for_day");
                                                    personList.add(person);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without roles one nameless role stands for the whole shift, so
                                // callers can treat both layouts as shift → roles → days → people.
                                Role role = new Role();
                                role.id = null;
                                role.title = null;

                                shift.roleList.add(role);

                                JSONObject daysDataObject = shiftObject.getJSONObject("days_data");

                                for (int n = 0; n < this.dayList.size(); n++) {
                                    Day thisDay = this.dayList.get(n);

                                    ArrayList<ShiftGridWeek.Person> personList = new ArrayList<>();
                                    role.dayDataList.put(thisDay.id, personList);

                                    if (daysDataObject.has(thisDay.id)) {
                                        JSONObject dayObject = daysDataObject.getJSONObject(thisDay.id);
                                        // Here users sits directly under the day object and is
                                        // required whenever the day key is present.
                                        JSONArray usersArray = dayObject.getJSONArray("users");
                                        int usersArraySize = usersArray.length();
                                        role.maxPersonCount = Math.max(role.maxPersonCount, usersArraySize);

                                        for (int m = 0; m < usersArraySize; m++) {
                                            JSONObject userObject = usersArray.getJSONObject(m);
                                            ShiftGridWeek.Person person = new ShiftGridWeek.Person();
                                            person.avatar = userObject.getString("avatar");
                                            person.name = userObject.getString("full_name");
                                            person.shiftTitleForDay = dayObject.getString("shift_title_for_day");
                                            personList.add(person);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Logging is the only handling; the partly filled object is still returned to the
            // caller.
            Log.e("json", e.getLocalizedMessage());
        }
    }

    public class Day {
        public String id;
        public String title;
        public String subtitle;
    }

    public class Group {
        public String title;
        public int color;
        public ArrayList<ShiftGridWeek.Shift> shiftList = new ArrayList<>();

        /**
         * Null, empty and the literal text "null" all store null, so "null" from the server never
         * shows as a title.
         */
        public void setTitle(String value) {
            if (value != null && value.length() > 0 && !value.equals("null")) {
                this.title = value;
            } else {
                this.title = null;
            }
        }

        /**
         * Color.parseColor throws on text it cannot read; any exception here yields Color.LTGRAY,
         * e.g. "#FF0000" parses to red while "" falls back to grey.
         */
        public void setColor(String strColor) {
            try {
                this.color = Color.parseColor(strColor);
            } catch (Exception e) {
                this.color = Color.LTGRAY;
            }
        }
    }

    public class Shift {
        public String id;
        public String title;
        public String subtitle;

        public ArrayList<Role> roleList = new ArrayList<>();
    }

    /**
     * One row of people under a shift, either a named role or the single nameless role used when
     * the week has no roles.
     */
    public class Role {
        public String id;
        public String title;

        /**
         * Keyed by Day.id; each value is the people for that day, possibly empty.
         */
        public HashMap<String, ArrayList<ShiftGridWeek.Person>> dayDataList = new HashMap<>();
        /**
         * Largest list size in dayDataList; 0 when no day has users.
         */
        public int maxPersonCount = 0;
    }

    public class Person {
        public String avatar;
        public String name;
        public String shiftTitleForDay;
    }
}
