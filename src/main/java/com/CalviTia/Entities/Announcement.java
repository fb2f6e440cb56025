package com.CalviTia.Entities;

/**
 * One announcement, of a space or of the school (spaceId "-1"). The creation time stamp is epoch
 * milliseconds as text; creationDate is the same time formatted for display.
 */
public class Announcement {

    private String localId;
    private String serverId;
    private String title;
    private String body;
    private String creationTimeStamp;
    private String creationDate;
    private String creatorId;
    private String creatorName;
    private String spaceId;
    private boolean read = false;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(String creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String toString() {
        return "localId: " + localId + ", serverId: " + serverId + ", title: " + title
                + ", creationTimeStamp: " + creationTimeStamp + ", creatorName: " + creatorName
                + ", spaceId: " + spaceId + ", read: " + read;
    }
}
