/*
 * Reads a login reply whose "data" object carries one token under "_token" and another under
 * "otp_token".
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private Token token;

    public String getToken() {
        // Both getters return "" when "data" is absent but return null when it is present without
        // the matching key.
        return token != null ? token.token : "";
    }

    public String getOtpToken() {
        return token != null ? token.otpToken : "";
    }

    private class Token {
        @Expose
        @SerializedName("_token")
        private String token;

        @Expose
        @SerializedName("otp_token")
        private String otpToken;
    }
}
