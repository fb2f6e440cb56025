/*
 * Records whether the device is locked, which kind of lock applies, and the id and name of whoever
 * set it. It also provides a toString for logging.
 */
package com.CalviTia.Entities;

public class LockStatus {

    /**
     * Values for lockType. A new instance has lockType 0, which equals LOCKED_FROM_GROUP until it
     * is set.
     */
    public static final int LOCKED_FROM_PARENT = 1;
    public static final int LOCKED_FROM_GROUP  = 0;

    private boolean isLocked;
    private int  lockType;
    private String lockerId;
    private String   lockerName;



    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public String getLockerId() {
        return lockerId;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public String getLockerName() {
        return lockerName;
    }

    public void setLockerName(String lockerName) {
        this.lockerName = lockerName;
    }


    /**
     * Produces text such as "isLocked true, lockType 1, lockerId 5, lockerName null"; null strings
     * print as null.
     */
    @Override
    public String toString(){
        return String.format("isLocked %s, lockType %d, lockerId %s, lockerName %s",
                String.valueOf(isLocked), lockType, lockerId, lockerName);
    }
}
