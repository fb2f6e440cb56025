package com.CalviTia.Entities;

/**
 * One entry of a space's activity feed. feedMsg is the raw FeedMessage JSON text and newFeedMsg
 * the same message parsed. Ids are kept as text.
 */
public class Feed {

    private String feedID;
    private String userName;
    private String userID;
    private String firstName;
    private String lastName;
    private String feedMsg;
    private String creationDate;
    private String feedClass;
    private String feedSchool;
    private String feedType;
    private String feedObjectID;
    private FeedMessage newFeedMsg;

    /**
     * The parsed feed message. Inner, not static: it is created as feed.new FeedMessage(). score
     * and grade stay 0 when the message has none.
     */
    public class FeedMessage {

        private String username;
        private String action;
        private String date;
        private String objectName;
        private String text;
        private String type;
        private double score = 0;
        private double grade = 0;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getObjectName() {
            return objectName;
        }

        public void setObjectName(String objectName) {
            this.objectName = objectName;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public double getScore() {
            return score;
        }

        public void setScore(double score) {
            this.score = score;
        }

        public double getGrade() {
            return grade;
        }

        public void setGrade(double grade) {
            this.grade = grade;
        }

        @Override
        public String toString() {
            return "username: " + username + ", action: " + action + ", objectName: " + objectName
                    + ", type: " + type + ", score: " + score + ", grade: " + grade;
        }
    }

    public String getFeedID() {
        return feedID;
    }

    public void setFeedID(String feedID) {
        this.feedID = feedID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFeedMsg() {
        return feedMsg;
    }

    public void setFeedMsg(String feedMsg) {
        this.feedMsg = feedMsg;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setFeedClass(String feedClass) {
        this.feedClass = feedClass;
    }

    public void setFeedSchool(String feedSchool) {
        this.feedSchool = feedSchool;
    }

    public String getFeedType() {
        return feedType;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public String getFeedObjectID() {
        return feedObjectID;
    }

    public void setFeedObjectID(String feedObjectID) {
        this.feedObjectID = feedObjectID;
    }

    public FeedMessage getNewFeedMsg() {
        return newFeedMsg;
    }

    public void setNewFeedMsg(FeedMessage newFeedMsg) {
        this.newFeedMsg = newFeedMsg;
    }

    @Override
    public String toString() {
        return "feedID: " + feedID + ", userID: " + userID + ", feedType: " + feedType
                + ", feedObjectID: " + feedObjectID + ", creationDate: " + creationDate
                + ", newFeedMsg: " + newFeedMsg;
    }
}
