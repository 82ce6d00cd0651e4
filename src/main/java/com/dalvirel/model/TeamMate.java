/*
 * Holds a teammate's name, avatar and contact details, filled either field by field, from an
 * org.json object, or by Gson through the serialized names on each field. It is Serializable so it
 * can be passed whole between components.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamMate implements Serializable {
    /**
     * A fixed ID keeps serialized instances readable across builds that change the class layout.
     */
    private static final long serialVersionUID = -5006917254372096480L;
    @SerializedName("first_name")
    @Expose
    public String firstName;
    @SerializedName("last_name")
    @Expose
    public String lastName;
    @SerializedName("avatar")
    @Expose
    public String avatar;
    @SerializedName("phone_number")
    @Expose
    public String phone;
    @SerializedName("email")
    @Expose
    public String email;
    /**
     * Optional in the JSONObject constructor and null when absent.
     */
    @SerializedName("ws_user_id")
    @Expose
    public String wsUserId;

    public TeamMate(String firstName, String lastName, String avatar, String phone, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatar = avatar;
        this.phone = phone;
        this.email = email;
    }

    /**
     * The five fields other than wsUserId are required; any missing one throws JSONException.
     */
    public TeamMate(JSONObject json) throws JSONException {
        this.firstName = json.getString("first_name");
        this.lastName = json.getString("last_name");
        this.avatar = json.getString("avatar");
        this.phone = json.getString("phone_number");
        this.email = json.getString("email");
        if (json.has("ws_user_id"))
            this.wsUserId = json.getString("ws_user_id");
    }

    /**
     * Java string joining turns a null part into the text "null", e.g. "Ann null".
     */
    public String fullName() {
        return this.firstName + " " + this.lastName;
    }

}
