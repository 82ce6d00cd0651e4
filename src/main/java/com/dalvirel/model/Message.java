/*
 * Builds a message in two stages. The constructor reads id, type and optional content from one
 * object, and setDetails later adds the title, content and staff list from another. The fields are
 * also marked for Gson.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public final static String TYPE_STAFF = "staff_selection";
    public final static String TYPE_SIMPLE = "simple_message";

    @Expose
    @SerializedName("message_id")
    public String id;
    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("staff_list")
    public ArrayList<TeamMate> staffList;

    @Expose
    @SerializedName("message_content")
    public String content;

    @Expose
    @SerializedName("message_title")
    public String title;


    public Message(JSONObject json) throws JSONException  {
        id = json.getString("message_id");
        // message_id and type are required and throw when missing. type is stored as given and is
        // not checked against TYPE_STAFF or TYPE_SIMPLE.
        type = json.getString("type");
        if (json.has("message_content"))
            content = json.getString("message_content");
    }

    public void setDetails(JSONObject json) throws JSONException {
        if (json.has("message_content"))
            content = json.getString("message_content");
        // Each call with staff_list builds a new list and replaces the earlier one, while an
        // absent key keeps the previous list. A bad entry throws out of setDetails and leaves
        // staffList holding only the entries read before it.
        if (json.has("staff_list")) {
            JSONArray array = json.getJSONArray("staff_list");
            staffList = new ArrayList<>();

            for (int i = 0; i <array.length(); ++i){
                JSONObject staffObject = array.getJSONObject(i);
                TeamMate mate = new TeamMate(staffObject);
                staffList.add(mate);
            }
        }
        if (json.has("message_title"))
            title = json.getString("message_title");
    }
}
