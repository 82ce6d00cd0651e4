package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the signed-in user's profile ("data" of /mobile/mobile_get_profile/). The keys
 * are the same names Api.postProfile sends back.
 */
public class Profile {
    @Expose
    @SerializedName("first_name")
    public String firstName;
    @Expose
    @SerializedName("last_name")
    public String lastName;
    @Expose
    @SerializedName("username")
    public String userName;
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("avatar")
    public String avatar;

    /**
     * Set only locally, when the user types a new password; null means unchanged. Never read from
     * the server.
     */
    public transient String password;
}
