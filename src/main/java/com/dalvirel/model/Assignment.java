/*
 * Holds one shift assignment as Gson maps it from JSON, with every value kept as a string, rate
 * and tips included. Only fields marked @Expose take part when Gson is built to require that
 * annotation.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Assignment {

    @Expose
    @SerializedName("assignment_id")
    private String assignment_id;

    @Expose
    @SerializedName("shift_id")
    private String shift_id;

    @Expose
    @SerializedName("shift_formatted_date")
    private String shift_formatted_date;

    @Expose
    @SerializedName("shift_title")
    private String shift_title;

    @Expose
    @SerializedName("shift_comment")
    private String shift_comment;

    @Expose
    @SerializedName("rate")
    private String rate;

    @Expose
    @SerializedName("tips")
    private String tips;

    /**
     * Package-private and empty. Gson creates instances itself and fills the private fields by
     * reflection, so no code outside this package can construct one.
     */
    Assignment() {

    }

    public String getAssignmentId() {
        return assignment_id;
    }

    public String getShiftId() {
        return shift_id;
    }

    public String getShiftFormattedDate() {
        return shift_formatted_date;
    }

    public String getShiftTitle() {
        return shift_title;
    }

    public String getShiftComment() {
        return shift_comment;
    }

    public String getRate() {
        return rate;
    }

    public String getTips() {
        return tips;
    }
}
