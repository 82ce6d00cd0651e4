/*
 * Gson fills the status fields a server reply carries under "success", "error_code" and
 * "error_message"; each response subclass adds its own "data" payload.
 */
package com.dalvirel.network.response;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("error_code")
    private int errCode;

    @Expose
    @SerializedName("error_message")
    private String errMessage;

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        // Falls back to "Error!" when the message is null or empty, so callers always get text to
        // show.
        return (!TextUtils.isEmpty(errMessage)) ? errMessage : "Error!";
    }

    public int getErrorCode() {
        return errCode;
    }
}
