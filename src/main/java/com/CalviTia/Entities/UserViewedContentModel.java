package com.CalviTia.Entities;

/**
 * One record of a user viewing a content, sent with Gson. Times are epoch milliseconds and the
 * duration is end minus start. The field names are the JSON keys.
 */
public class UserViewedContentModel {

    private int UserId;
    private long ContentId;
    private long SpaceId;
    private long StartTime;
    private long EndTime;
    private long Duration;
    private long TimeZone;

    public void setUserId(int userId) {
        UserId = userId;
    }

    public void setContentId(long contentId) {
        ContentId = contentId;
    }

    public void setSpaceId(long spaceId) {
        SpaceId = spaceId;
    }

    public void setStartTime(long startTime) {
        StartTime = startTime;
    }

    public void setEndTime(long endTime) {
        EndTime = endTime;
    }

    public void setDuration(long duration) {
        Duration = duration;
    }

    public void setTimeZone(long timeZone) {
        TimeZone = timeZone;
    }
}
