/*
 * Unwraps the environment list nested at data.workspaces, returning a new empty list when "data"
 * is missing.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.Environment;

import java.util.ArrayList;

public class EnvironmentResponse extends BaseResponse {
    @Expose
    @SerializedName("data")
    private Data data;

    public ArrayList<Environment> getEnvironments() {
        if (data == null) {
            return new ArrayList<>();
        }
        // If "data" arrives without a "workspaces" key, this still returns null, so callers that
        // iterate must check.
        return data.environments;
    }

    private class Data {
        @Expose
        @SerializedName("workspaces")
        private ArrayList<Environment> environments;
    }
}
