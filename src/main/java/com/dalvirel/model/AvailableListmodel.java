/*
 * Plain holder for one row of an exchange list: a shift's title, day and date, an exchange shift's
 * id and date, and an int check state. Each field starts as null or 0 and changes only through its
 * setter.
 */
package com.dalvirel.model;

public class AvailableListmodel {

    private String shiftTitle,exchangeShiftId;

    public String getExchangeShiftId() {
        return exchangeShiftId;
    }

    public void setExchangeShiftId(String exchangeShiftId) {
        this.exchangeShiftId = exchangeShiftId;
    }

    public String getExchangeShiftDate() {
        return exchangeShiftDate;
    }

    public void setExchangeShiftDate(String exchangeShiftDate) {
        this.exchangeShiftDate = exchangeShiftDate;
    }

    private String exchangeShiftDate;

    public String getShiftTitle() {
        return shiftTitle;
    }

    public void setShiftTitle(String shiftTitle) {
        this.shiftTitle = shiftTitle;
    }

    public String getShiftDay() {
        return shiftDay;
    }

    public void setShiftDay(String shiftDay) {
        this.shiftDay = shiftDay;
    }

    public String getShiftDate() {
        return shiftDate;
    }

    public void setShiftDate(String shiftDate) {
        this.shiftDate = shiftDate;
    }

    private String shiftDay,shiftDate;

    /**
     * Returns an int rather than a boolean. Callers compare whatever number they stored through
     * setChecked, and a new object reads 0.
     */
    public int isChecked() {
        return isChecked;
    }

    public void setChecked(int checked) {
        isChecked = checked;
    }

    private int isChecked;
}
