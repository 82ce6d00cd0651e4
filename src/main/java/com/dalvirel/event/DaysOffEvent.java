/*
 * Event object pairing a DaysOff value with an isNew flag; the no-argument constructor leaves
 * isNew false and daysOff null.
 */
package com.dalvirel.event;

import com.dalvirel.model.DaysOff;

public class DaysOffEvent {

    boolean isNew;
    DaysOff daysOff;

    public DaysOffEvent() {
    }

    public DaysOffEvent(boolean isNew, DaysOff daysOff) {
        this.isNew = isNew;
        this.daysOff = daysOff;
    }

    public boolean isNew() {
        return isNew;
    }

    public DaysOff getDaysOff() {
        return daysOff;
    }

}
