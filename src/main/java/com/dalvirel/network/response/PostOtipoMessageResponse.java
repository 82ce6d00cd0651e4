/*
 * Unwraps the single OtipoMessage nested at data.message, returning null when either level is
 * missing, so callers must check the result.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.OtipoMessage;

public class PostOtipoMessageResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public OtipoMessage getMessage() {
        if (data != null) {
            return data.message;
        }
        return null;
    }

    private class Data {
        @Expose
        @SerializedName("message")
        private OtipoMessage message;
    }

}
