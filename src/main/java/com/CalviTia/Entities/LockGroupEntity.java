/*
 * Describes a lock group: its string id and int group id, its name, an admin password, one flag
 * per weekday and three times of day. The class declares setters only and no getters.
 */
package com.CalviTia.Entities;

public class LockGroupEntity {

    private String id;
    private int groupId;
    private String groupName;
    private String adminPassword;


    /**
     * One flag per weekday. Each is false until its setter is called, and the class itself does
     * not interpret them.
     */
    private boolean San;
    private boolean Sat;
    private boolean Fri;
    private boolean Thr;
    private boolean Wed;
    private boolean Tue;
    private boolean Mon;


    /**
     * Each time holds an hour and minute pair. All three stay null until they are set.
     */
    private LockTimeEntity lockTime;
    private LockTimeEntity relaseTime;
    private LockTimeEntity updateTime;

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public void setFri(boolean fri) {
        Fri = fri;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setLockTime(LockTimeEntity lockTime) {
        this.lockTime = lockTime;
    }

    public void setMon(boolean mon) {
        Mon = mon;
    }

    public void setRelaseTime(LockTimeEntity relaseTime) {
        this.relaseTime = relaseTime;
    }

    public void setSan(boolean san) {
        San = san;
    }

    public void setSat(boolean sat) {
        Sat = sat;
    }

    public void setThr(boolean thr) {
        Thr = thr;
    }

    public void setTue(boolean tue) {
        Tue = tue;
    }

    public void setUpdateTime(LockTimeEntity updateTime) {
        this.updateTime = updateTime;
    }

    public void setWed(boolean wed) {
        Wed = wed;
    }
}
