/*
 * Unwraps the teammate list nested at data.users; a missing "data" yields a new empty list.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.TeamMate;

import java.util.ArrayList;

public class GetTeammatesResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public ArrayList<TeamMate> getTeamMates() {
        if (data != null) {
            // Returns null rather than an empty list when "data" exists but has no "users" key.
            return data.teamMates;
        }
        return new ArrayList<>();
    }

    private class Data {
        @Expose
        @SerializedName("users")
        private ArrayList<TeamMate> teamMates;
    }
}
