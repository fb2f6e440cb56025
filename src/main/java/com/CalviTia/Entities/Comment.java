package com.CalviTia.Entities;

/**
 * One comment on an annotation. Ids are kept as text; the date is epoch milliseconds as text.
 */
public class Comment {

    private String commentID;
    private String annotationID;
    private String userID;
    private String commentText;
    private String commentDate;
    private String userName;

    public String getCommentID() {
        return commentID;
    }

    public void setCommentID(String commentID) {
        this.commentID = commentID;
    }

    public String getAnnotationID() {
        return annotationID;
    }

    public void setAnnotationID(String annotationID) {
        this.annotationID = annotationID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public void setCommentDate(String commentDate) {
        this.commentDate = commentDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "commentID: " + commentID + ", annotationID: " + annotationID + ", userID: " + userID
                + ", userName: " + userName + ", commentDate: " + commentDate;
    }
}
