package com.CalviTia.Entities;

/**
 * One private-message thread between its creator and one user. Dates are epoch milliseconds.
 * childId is the child a parent's thread is about, 0 when none.
 */
public class MessageThread {

    private String threadId;
    private int creatorId;
    private String creatorName;
    private String creatorGroup;
    private int userId;
    private String userName;
    private String userGroup;
    private int childId;
    private long creationDate;
    private long lastActivityDate;
    private boolean seen;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorGroup() {
        return creatorGroup;
    }

    public void setCreatorGroup(String creatorGroup) {
        this.creatorGroup = creatorGroup;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(String userGroup) {
        this.userGroup = userGroup;
    }

    public int getChildId() {
        return childId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getLastActivityDate() {
        return lastActivityDate;
    }

    public void setLastActivityDate(long lastActivityDate) {
        this.lastActivityDate = lastActivityDate;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @Override
    public String toString() {
        return "threadId: " + threadId + ", creator: " + creatorId + " " + creatorName + ", user: "
                + userId + " " + userName + ", childId: " + childId + ", lastActivityDate: "
                + lastActivityDate + ", seen: " + seen;
    }
}
