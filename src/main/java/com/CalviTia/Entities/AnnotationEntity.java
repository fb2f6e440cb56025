package com.CalviTia.Entities;

import java.util.Comparator;

/**
 * One annotation row, as stored in the local annotation table and sent to the server. Every field
 * is text, including ids, page numbers and the epoch-millisecond date.
 */
public class AnnotationEntity {

    /**
     * Local row id; null until the row is stored.
     */
    private String id;
    private String userID;
    /**
     * The subject ("Line", "HighLight", "Bookmark", ...). Starts as "" so page drawing can call
     * equals on it.
     */
    private String type = "";
    private String pageNum;
    private String text;
    /**
     * The local content id.
     */
    private String contentID;
    /**
     * The drawing parameters as a JSON string.
     */
    private String parameters;
    private String description;
    /**
     * Epoch milliseconds as text.
     */
    private String date;
    private String serverID;
    private String userName;
    /**
     * "Public" or "Private".
     */
    private String privacy;
    /**
     * "drawn" or "undrawn". Starts as "undrawn": rows that never set it (bookmarks, downloaded
     * rows) are not drawn yet.
     */
    private String visiblityStatus = "undrawn";
    private String userImage;

    /**
     * Sorts newest first by the date as a number. A date that is not a number sorts as 0, after
     * every dated row.
     */
    public static Comparator<AnnotationEntity> annotsComparator = new Comparator<AnnotationEntity>() {
        public int compare(AnnotationEntity annot1, AnnotationEntity annot2) {
            return Long.valueOf(dateOf(annot2)).compareTo(Long.valueOf(dateOf(annot1)));
        }
    };

    private static long dateOf(AnnotationEntity annot) {
        try {
            return Long.parseLong(annot.getDate().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContentID() {
        return contentID;
    }

    public void setContentID(String contentID) {
        this.contentID = contentID;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }

    public String getVisiblityStatus() {
        return visiblityStatus;
    }

    public void setVisiblityStatus(String visiblityStatus) {
        this.visiblityStatus = visiblityStatus;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    @Override
    public String toString() {
        return "id: " + id + ", serverID: " + serverID + ", type: " + type + ", page: " + pageNum
                + ", contentID: " + contentID + ", userID: " + userID + ", date: " + date
                + ", privacy: " + privacy + ", visiblityStatus: " + visiblityStatus;
    }
}
