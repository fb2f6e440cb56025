/*
 * Describes one session command as ints: a command code, an object id, a page, an annotation id
 * and a multi-annotation flag.
 */
package com.CalviTia.Entities;

public class SessionMessage {


    /**
     * String action names for downloading a file and refreshing space content. Nothing in this
     * class links them to the int command codes.
     */
    public static final String SESSION_ACTION_DOWNLOAD_FILE = "downFile";

    public static final String SESSION_ACTION_REFRESH_SPACE_CONTENT = "refreshSpace";


    /**
     * Command codes 1 to 7 for the command field. setCommand accepts any int, and a new message
     * has command 0, which matches none of them.
     */
    public static final int OPEN_FILE = 1;
    public static final int CLOSE_FILE = 2;
    public static final int GO_TO_PAGE =3;
    public static final int DRAW_ANNOT =4;
    public static final int DELETE_ANNOT=5;
    public static final int DOWNLOAD_FILE=6;
    public static final int REFRESH_SPACE_CONTENT=7;
    private int command;
    private int objectId;
    private int page;
    private int annotId;
    /**
     * Explicitly 0, which is also the int default. The flag is stored as an int, not a boolean.
     */
    private int enableMultiAnnotaion=0;

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getAnnotId() {
        return annotId;
    }

    public void setAnnotId(int annotId) {
        this.annotId = annotId;
    }

    public int getEnableMultiAnnotaion() {
        return enableMultiAnnotaion;
    }

    public void setEnableMultiAnnotaion(int enableMultiAnnotaion) {
        this.enableMultiAnnotaion = enableMultiAnnotaion;
    }
}
