/*
 * Reads a reply whose "data" value is the message array itself rather than an object wrapping it;
 * getMessages returns null when "data" is absent.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.Message;

import java.util.ArrayList;

public class MessageListResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private ArrayList<Message> messages;

    public ArrayList<Message> getMessages() {
        return messages;
    }
}
