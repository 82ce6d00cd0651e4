/*
 * Read-only weekly and monthly work totals; the constructor sets nothing, so each getter returns
 * zero until the fields are filled otherwise.
 */
package com.dalvirel.model;

public class Statistics {
    private int shifts_this_week;
    private double hours_this_week;
    private double hours_this_month;

    /**
     * Package-private, so only code in this package can create one directly.
     */
    Statistics() {

    }

    public int getShiftsThisWeek() {
        return shifts_this_week;
    }

    public double getHoursThisWeek() {
        return hours_this_week;
    }

    public double getHoursThisMonth() {
        return hours_this_month;
    }
}
