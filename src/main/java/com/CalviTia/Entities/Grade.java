package com.CalviTia.Entities;

/**
 * A group (class) of the school, as the server lists them: its id and name. Not a quiz grade.
 */
public class Grade {

    private int groupId;
    private String groupName;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Override
    public String toString() {
        return "groupId: " + groupId + ", groupName: " + groupName;
    }
}
