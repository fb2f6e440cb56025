/*
 * Holds a time of day as hours and minutes, set once in the constructor with no range check.
 */
package com.CalviTia.Entities;

public class LockTimeEntity {

    private int hours;
    private int minutes;

    public LockTimeEntity(int hours, int minutes){
        this.hours = hours;
        this.minutes = minutes;

    }
}
