/*
 * Reads a dashboard reply whose "data" object maps onto DashboardInfo, which is returned as is and
 * is null when the key is absent.
 */
package com.dalvirel.network.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dalvirel.model.DashboardInfo;

public class DashboardInfoResponse extends BaseResponse {

    @Expose
    @SerializedName("data")
    private DashboardInfo data;

    public DashboardInfo getDashboardInfo() {
        return data;
    }
}
