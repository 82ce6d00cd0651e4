/*
 * Reads a reply whose "data" object maps straight onto Profile; getProfile returns null when
 * "data" is absent.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.Profile;

public class ProfileResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
