package com.CalviTia.Entities;

/**
 * One member of a space's community with the member's role and achievement there. The
 * achievement is a percentage as text, for example "87.5".
 */
public class UserAchievements {

    private String userID;
    private String userName;
    private String firstName;
    private String lastName;
    private String userAchievement;
    /**
     * "OWNER", "COLLABORATOR" or "VIEWER", in any case.
     */
    private String role;
    private String school;
    private String userClass;

    /**
     * Joins first and last name with one space, as User does.
     */
    public String getDisplayName() {
        return getFirstName() + " " + getLastName();
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUserAchievement() {
        return userAchievement;
    }

    public void setUserAchievement(String userAchievement) {
        this.userAchievement = userAchievement;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getUserClass() {
        return userClass;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    @Override
    public String toString() {
        return "userID: " + userID + ", userName: " + userName + ", role: " + role
                + ", userAchievement: " + userAchievement;
    }
}
