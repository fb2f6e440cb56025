/*
 * Holds one user's profile and list-state values as plain mutable properties. It also provides
 * three shared static comparators for sorting lists of users: by user name, by first-then-last
 * name, or by numeric assignment status. Every comparator reads values through the getters, so
 * each value it compares must be set before a list is sorted.
 */
package com.CalviTia.Entities;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User {

    /**
     * TEACHER and STUDENT are numeric-string codes, while COLLABORATOR, VIEWER and OWNER are
     * words; nothing in this class checks any field against them.
     */
    public final static String TEACHER = "1";
    public final static String STUDENT = "2";
    public final static String COLLABORATOR = "collaborator";
    public final static String VIEWER = "viewer";
    public final static String OWNER = "owner";

    private String userName;
    private String userID;
    private String firstName;
    private String lastName;
    private String email;
    private String isShared;
    private String isChecked;
    private int groupId;
    private String assignmentStatus;
    private String userPermission;
    private Bitmap userImage;
    private Context ctx;
    private String school;
    private String userClass;
    private boolean isActive;
    private boolean isMarked;
    private int originalPos;

    final Logger LOG = LoggerFactory.getLogger(User.class);

    /**
     * String concatenation turns a null part into the text "null", so first name "Ana" with no
     * last name gives "Ana null".
     */
    public String getDisplayName() {
        return getFirstName() + " " + getLastName();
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

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIsShared() {
        return isShared;
    }

    public void setIsShared(String isShared) {
        this.isShared = isShared;
    }

    public String getUserPermission() {
        return userPermission;
    }

    public void setUserPermission(String userPermission) {
        this.userPermission = userPermission;
    }

    public String getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(String isChecked) {
        this.isChecked = isChecked;
    }

    public String getAssignmentStatus() {
        return assignmentStatus;
    }

    public void setAssignmentStatus(String assignmentStatus) {
        this.assignmentStatus = assignmentStatus;
    }

    public Bitmap getUserImage() {
        return userImage;
    }

    public void setUserImage(Bitmap userImage) {
        this.userImage = userImage;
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

    /**
     * Lower-cases both user names before comparing, so "bob" and "Bob" compare equal and keep
     * their relative order in a stable sort; a null user name throws NullPointerException.
     */
    public static Comparator<User> usersComparator = new Comparator<User>() {
        public int compare(User user1, User user2) {
            String userName1 = user1.getUserName().toLowerCase();
            String userName2 = user2.getUserName().toLowerCase();
            return userName1.compareTo(userName2);
        }
    };
    /**
     * Builds "first last" in lower case for each user, so equal first names are ordered by last
     * name; the space sorts before letters, so "an zu" comes before "ann lee".
     */
    public static Comparator<User> firstNameComparator = new Comparator<User>() {
        public int compare(User user1, User user2) {
            String firstName1 = user1.getFirstName().toLowerCase() + " " + user1.getLastName().toLowerCase();
            String firstName2 = user2.getFirstName().toLowerCase() + " " + user2.getLastName().toLowerCase();
            return firstName1.compareTo(firstName2);
        }
    };

    /**
     * Parses both trimmed statuses as integers and subtracts, so " 2" against "5" gives -3 and
     * lower statuses sort first; a null or non-numeric status throws.
     */
    public static Comparator<User> assignmentStatusComparator = new Comparator<User>() {
        public int compare(User user1, User user2) {
            return Integer.parseInt(user1.getAssignmentStatus().trim()) - Integer.parseInt(user2.getAssignmentStatus().trim());
        }
    };

    /**
     * Shows only the user name and ID; other fields are left out.
     */
    @Override
    public String toString() {
        return "User name: " + this.userName + " , userID: " + this.userID;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public void setMarked(boolean isMarked) {
        this.isMarked = isMarked;
    }

    public int getOriginalPos() {
        return originalPos;
    }

    public void setOriginalPos(int orignialPosition) {
        this.originalPos = orignialPosition;
    }
}
