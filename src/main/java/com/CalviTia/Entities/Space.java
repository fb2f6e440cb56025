/*
 * Holds the state of one space as plain fields with getters and setters. Static members shared by
 * all spaces add integer codes for modes and subject types, a process-wide download-cancel flag
 * and two comparators for sorting lists of spaces. A space is built either empty or from the long
 * argument list of the second constructor, which also puts it in normal mode and unchecked. Only
 * getSpaceTimeStamp does real work: it strips line breaks. The newest-first comparator depends on
 * that getter returning a decimal number.
 */
package com.CalviTia.Entities;

import java.util.Comparator;

/**
 * a model class that represents a single Space
 *
 */
public class Space {
    // modes of a space

    public static final int NORMAL_MODE = 0;
    /**
     * Together with NORMAL_MODE these are the values spaceMode is meant to hold. NORMAL_MODE is 0,
     * which is also the int default, so a space from either constructor starts in normal mode.
     */
    public static final int EDIT_MODE = 1;
    public static final int SYNCING = 2;

    /**
     * Neither constructor applies this label, so spaceLabel stays null until setSpaceLabel or the
     * long constructor gives it a value.
     */
    public static final String DEFAULT_LABEL = "General";

    /**
     * Static and mutable, so one flag is shared by every Space in the process rather than kept per
     * space; this class itself never reads or writes it.
     */
    public static boolean cancelDownload = false;

    /**
     * Sorts newest first because it compares s2 against s1, so the larger timestamp comes first.
     * Both timestamps go through getSpaceTimeStamp and Long.valueOf, so each must clean to a
     * decimal long; otherwise the sort throws NumberFormatException, or NullPointerException when
     * a timestamp is unset. Example: for timestamps "100" and "250", compare(the 100 space, the
     * 250 space) is positive, so the 250 space is placed ahead.
     */
    public static Comparator<Space> spaceComparator = new Comparator<Space>() {
        public int compare(Space s1, Space s2) {
            return Long.valueOf(s2.getSpaceTimeStamp()).compareTo(Long.valueOf(s1.getSpaceTimeStamp()));
        }
    };

    /**
     * Orders by name, ignoring case, by lowercasing both names with the default locale before
     * comparing, and a null name throws NullPointerException. Example: plain compareTo puts "Beta"
     * before "alpha" because uppercase letters sort lower, but here they become "beta" and
     * "alpha", so "alpha" comes first.
     */
    public static Comparator<Space> alphabeticComparator = new Comparator<Space>() {
        public int compare(Space s1, Space s2) {
            return (s1.getName().toLowerCase()).compareTo(s2.getName().toLowerCase());
        }
    };

    // Spaces types
    public static final int GENERIC = 0;
    /**
     * Subject type codes 0 to 15 are stored in spaceType as plain ints, so setSpaceType and the
     * constructor accept any value without checking this range.
     */
    public static final int Math = 1;
    public static final int SCIENCE = 2;
    public static final int Social = 3;
    public static final int Historical = 4;
    public static final int Arabic = 5;
    public static final int English = 6;
    public static final int French = 7;
    public static final int Deutsch = 8;
    public static final int Spanish = 9;
    public static final int Physics = 10;
    public static final int Literature = 11;
    public static final int Technology = 12;
    public static final int Art = 13;
    public static final int Religion = 14;
    public static final int Chemistry = 15;

    /**
     * Two separate identities: localSpaceId is set only through its setter and stays 0 otherwise,
     * while serverSpaceId is filled by the long constructor's spaceId argument.
     */
    private int localSpaceId;
    private String serverSpaceId;
    private String name;
    private String size;
    private String localParentSpaceId;
    private String parentId;
    /**
     * Raw text that getSpaceTimeStamp cleans on read, so callers and the comparator should read it
     * through the getter rather than this field.
     */
    private String spaceTimeStamp;
    private String spaceUUID;
    private String downloadAutomatically;
    private String spacePermission;

    private boolean isFavorite = false;
    private String spaceLabel;
    private String spaceOwner;
    private boolean isShared = false;
    private String spaceOwnerUsername;
    private String imageURL;
    private String objective;
    /**
     * Neither constructor sets spaceStatus, so it is 0 until setSpaceStatus is called.
     */
    private int spaceStatus;
    private int spaceType;
    private boolean isNewSpace;
    /**
     * Selection flag that is false by default and reset to false by the long constructor.
     */
    private boolean ischecked = false;

    /**
     * Per-kind notification counts, each starting at 0; the accessors only assign, so callers own
     * any increment, reset or bound.
     */
    private int commentsNotificationNumber = 0;
    private int contentsNotificationNumber = 0;
    private int quizNotificationNumber = 0;
    private int announcementsNotificationNumber = 0;
    /**
     * Push notifications and content download are both on by default for every new object.
     */
    private boolean enablePushNotif = true;
    private boolean downloadContent = true;


    //This value temporarily stores the value of the mode of the space thats being returned/edited .. so If the Space was chosen for edit
    // like delete,move .. the value is (EDIT)
    private int spaceMode;


    /**
     * Sets downloadContent to true, the same as its field initializer. Every other field keeps its
     * initializer or Java default, so name and spaceTimeStamp are null, and the comparators and
     * getSpaceTimeStamp throw NullPointerException until those are set.
     */
    public Space() {
        downloadContent = true;
    }

    public Space(String spaceId, String name, String size, String parentId,
                 String spaceTimeStamp, String spaceUUID, String downloadAutomatically,
                 String spacePermission, boolean isFavorite, String spaceLabel, String spaceOwner, boolean isShared
            , String spaceOwnerUsername, String imageURL, String objective, int spaceType, boolean isNewSpace, boolean downloadContent) {
        super();
        // The spaceId argument is stored as serverSpaceId. localSpaceId, localParentSpaceId,
        // spaceStatus and the notification counters are not touched here and keep their defaults.
        this.serverSpaceId = spaceId;
        this.name = name;
        this.size = size;
        this.parentId = parentId;
        this.spaceTimeStamp = spaceTimeStamp;
        this.spaceUUID = spaceUUID;
        this.downloadAutomatically = downloadAutomatically;
        this.spacePermission = spacePermission;
        // Favorite, label and owner go through setters that only assign, so the result is the same
        // as writing the fields directly.
        this.setFavorite(isFavorite);
        this.setSpaceLabel(spaceLabel);
        this.setSpaceOwner(spaceOwner);
        this.isShared = isShared;
        this.spaceOwnerUsername = spaceOwnerUsername;
        this.imageURL = imageURL;
        this.objective = objective;
        // Every space built this way starts in NORMAL_MODE and unchecked.
        this.spaceMode = NORMAL_MODE;
        this.setIschecked(false);
        this.spaceType = spaceType;
        this.isNewSpace = isNewSpace;
        this.downloadContent = downloadContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getSpaceTimeStamp() {
        // Removes carriage returns and line feeds and writes the result back into the field, so
        // later reads and toString see it without them; the contains checks skip the regex when
        // there is nothing to remove. The returned value is also trimmed, but the trim is not
        // stored. Example: "123\r\n " becomes "123 " in the field and "123" is returned. A null
        // timestamp throws NullPointerException here.
        if (spaceTimeStamp.contains("\r") || spaceTimeStamp.contains("\n")) {
            spaceTimeStamp = spaceTimeStamp.replaceAll("(\\r|\\n)", "");
        }
        return spaceTimeStamp.trim();
    }

    public void setSpaceTimeStamp(String spaceTimeStamp) {
        this.spaceTimeStamp = spaceTimeStamp;
    }

    public String getSpaceUUID() {
        return spaceUUID;
    }

    public void setSpaceUUID(String spaceUUID) {
        this.spaceUUID = spaceUUID;
    }

    @Override
    public String toString() {


        // Reads spaceTimeStamp straight from the field, so the output may still show line breaks
        // if getSpaceTimeStamp has not run. Mode, status, image, objective, checked flag and
        // counters are left out.
        String space = "serverSpaceId:" + this.getServerSpaceId() + ", localSpacecID: "
                + this.getLocalSpaceId() + ", name: " + name + ", size: " + size
                + ", parentId:" + parentId + "," + "timeStamp: " + spaceTimeStamp + ", spaceUUID: "
                + spaceUUID + ", downloadAuto: " + downloadAutomatically
                + ", permission: " + spacePermission + ", isFavorite: " + isFavorite
                + ", label: " + spaceLabel + ", spaceOwner: " + spaceOwner + ", isShared: " + isShared
                + ", spaceOwnerUsername: " + spaceOwnerUsername + ", type: " + spaceType + " , isNew: " + isNewSpace;

        return space;
    }

    public int getLocalSpaceId() {
        return localSpaceId;
    }

    public void setLocalSpaceId(int localSpaceId) {
        this.localSpaceId = localSpaceId;
    }

    public String getServerSpaceId() {
        return serverSpaceId;
    }

    public void setServerSpaceId(String serverSpaceId) {
        this.serverSpaceId = serverSpaceId;
    }

    public String getLocalParentSpaceId() {
        return localParentSpaceId;
    }

    public void setLocalParentSpaceId(String localParentSpaceId) {
        this.localParentSpaceId = localParentSpaceId;
    }

    public String getSpacePermission() {
        return spacePermission;
    }

    public void setSpacePermission(String spacePermission) {
        this.spacePermission = spacePermission;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getSpaceLabel() {
        return spaceLabel;
    }

    public void setSpaceLabel(String spaceLabel) {
        this.spaceLabel = spaceLabel;
    }

    public String getSpaceOwner() {
        return spaceOwner;
    }

    public void setSpaceOwner(String spaceOwner) {
        this.spaceOwner = spaceOwner;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public String getSpaceOwnerUsername() {
        return spaceOwnerUsername;
    }

    public void setSpaceOwnerUsername(String spaceOwnerUsername) {
        this.spaceOwnerUsername = spaceOwnerUsername;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public int getSpaceMode() {
        return spaceMode;
    }

    /**
     * Takes any int; nothing here limits it to NORMAL_MODE, EDIT_MODE or SYNCING.
     */
    public void setSpaceMode(int spaceMode) {
        this.spaceMode = spaceMode;
    }

    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    public boolean isNewSpace() {
        return isNewSpace;
    }

    public void setNewSpace(boolean isNewSpace) {
        this.isNewSpace = isNewSpace;
    }

    public int getSpaceStatus() {
        return spaceStatus;
    }

    public void setSpaceStatus(int spaceStatus) {
        this.spaceStatus = spaceStatus;
    }

    public String getDownloadAutomatically() {
        return downloadAutomatically;
    }

    /**
     * This flag is text, not a boolean, and is stored as given; it is separate from the boolean
     * downloadContent field.
     */
    public void setDownloadAutomatically(String downloadAutomatically) {
        this.downloadAutomatically = downloadAutomatically;
    }

    public int getCommentsNotificationNumber() {
        return commentsNotificationNumber;
    }

    public void setCommentsNotificationNumber(int commentsNotificationNumber) {
        this.commentsNotificationNumber = commentsNotificationNumber;
    }

    public int getContentsNotificationNumber() {
        return contentsNotificationNumber;
    }

    public void setContentsNotificationNumber(int contentsNotificationNumber) {
        this.contentsNotificationNumber = contentsNotificationNumber;
    }

    public int getQuizNotificationNumber() {
        return quizNotificationNumber;
    }

    public void setQuizNotificationNumber(int quizNotificationNumber) {
        this.quizNotificationNumber = quizNotificationNumber;
    }

    public boolean isEnablePushNotif() {
        return enablePushNotif;
    }

    public void setEnablePushNotif(boolean enablePushNotif) {
        this.enablePushNotif = enablePushNotif;
    }

    public boolean isDownloadContent() {
        return downloadContent;
    }

    public void setDownloadContent(boolean downloadContent) {
        this.downloadContent = downloadContent;
    }

    public int getAnnouncementsNotificationNumber() {
        return announcementsNotificationNumber;
    }

    public void setAnnouncementsNotificationNumber(int announcementsNotificationNumber) {
        this.announcementsNotificationNumber = announcementsNotificationNumber;
    }
}
