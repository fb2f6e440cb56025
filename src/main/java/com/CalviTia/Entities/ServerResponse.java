/*
 * Holds a server reply's error code, timestamp, object id and space content id, all as strings.
 */
package com.CalviTia.Entities;

public class ServerResponse {


    private String errorCode;
    private String timeStamp;
    private String objectId;
    private String SpaceContentId;


    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Removes every carriage return and line feed and writes the cleaned value back, so "123\r\n"
     * becomes "123". Unlike Content, an empty stamp stays empty. A null stamp throws
     * NullPointerException.
     */
    public String getTimeStamp() {

        if (timeStamp.contains("\r")|| timeStamp.contains("\n")) {

            timeStamp = timeStamp.replaceAll("(\\r|\\n)", "");
        }

        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSpaceContentId() {
        return SpaceContentId;
    }

    public void setSpaceContentId(String spaceContentId) {
        SpaceContentId = spaceContentId;
    }
}
