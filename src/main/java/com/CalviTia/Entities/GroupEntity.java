package com.CalviTia.Entities;

import java.util.ArrayList;

/**
 * A group a space can be shared with, and its members.
 */
public class GroupEntity {

    private String groupID;
    private String groupName;
    private String isShared;
    private ArrayList<User> userDTOList;

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public void setUserDTOList(ArrayList<User> userDTOList) {
        this.userDTOList = userDTOList;
    }

    @Override
    public String toString() {
        return "groupID: " + groupID + ", groupName: " + groupName + ", isShared: " + isShared;
    }
}
