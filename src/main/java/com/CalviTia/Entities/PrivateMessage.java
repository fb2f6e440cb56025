package com.CalviTia.Entities;

/**
 * One private message of a thread. The time stamp is epoch milliseconds, 0 while unknown.
 */
public class PrivateMessage {

    private String message;
    private String senderName;
    private String threadId;
    private int senderId;
    /**
     * 1 sent, 2 failed, 3 pending.
     */
    private int status;
    private long messageTimeStamp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getMessageTimeStamp() {
        return messageTimeStamp;
    }

    public void setMessageTimeStamp(long messageTimeStamp) {
        this.messageTimeStamp = messageTimeStamp;
    }

    @Override
    public String toString() {
        return "threadId: " + threadId + ", sender: " + senderId + " " + senderName + ", status: "
                + status + ", messageTimeStamp: " + messageTimeStamp;
    }
}
