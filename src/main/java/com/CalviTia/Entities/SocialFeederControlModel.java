/*
 * Holds two flags, whether the user is a student and whether the item is an assignment, plus an
 * int status. All start as false or 0 until set.
 */
package com.CalviTia.Entities;

public class SocialFeederControlModel {


    private boolean isStudent;

    private boolean isAssignment;

    private int status;


    public boolean isStudent() {
        return isStudent;
    }

    public void setIsStudent(boolean mIsStudent) {
        this.isStudent = mIsStudent;
    }

    public boolean isAssignment() {
        return isAssignment;
    }

    public void setIsAssignment(boolean mIsAssignment) {
        this.isAssignment = mIsAssignment;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int mStatus) {
        this.status = mStatus;
    }
}
