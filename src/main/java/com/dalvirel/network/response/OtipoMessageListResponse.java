/*
 * Unwraps OtipoMessage items nested at data.messages_list; a missing "data" yields a new empty
 * list.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.OtipoMessage;

import java.util.ArrayList;

public class OtipoMessageListResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Data data;

    public ArrayList<OtipoMessage> getMessages() {
        if (data != null) {
            // Null when "data" arrives without "messages_list", so callers that iterate must still
            // check.
            return data.messages;
        }
        return new ArrayList<>();
    }

    private class Data {
        @Expose
        @SerializedName("messages_list")
        private ArrayList<OtipoMessage> messages;
    }

}
