package com.CalviTia.Entities;

import java.util.Comparator;

/**
 * A user or a group found in a space's community or a search. Type 0 is a user, 1 a group. Two
 * entities are equal only when they are the same object.
 */
public class CommunityEntity {

    private int id;
    private String name;
    private int type;
    private boolean shared;
    private String userClass;
    private String membersNo;
    private String school;
    private String userName;
    private boolean online;

    /**
     * Sorts by user name ignoring case; a null user name sorts as "".
     */
    public static Comparator<CommunityEntity> usernameComparator = new Comparator<CommunityEntity>() {
        public int compare(CommunityEntity entity1, CommunityEntity entity2) {
            String userName1 = entity1.getUserName() == null ? "" : entity1.getUserName();
            String userName2 = entity2.getUserName() == null ? "" : entity2.getUserName();
            return userName1.compareToIgnoreCase(userName2);
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getUserClass() {
        return userClass;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    public String getMembersNo() {
        return membersNo;
    }

    public void setMembersNo(String membersNo) {
        this.membersNo = membersNo;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public String toString() {
        return "id: " + id + ", name: " + name + ", userName: " + userName + ", type: " + type
                + ", shared: " + shared + ", online: " + online;
    }
}
