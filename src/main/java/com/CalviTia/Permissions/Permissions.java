package com.CalviTia.Permissions;

/**
 * Bit-flag constants. Each content flag must be a distinct power of two, so a set of permissions
 * is their OR. Declaration order does not matter: COPYCONTENT is bit 9 though listed before bit 7.
 * The next free content bit is 13.
 */
public class Permissions {

    public static long NONE = 0;

    // Bit of permissions

    public static long MANAGESHARING = (long) Math.pow(2, 0);// can share with other users and get their permissions (Owner)
    public static long MANAGEUSERPERMISSIONS = (long) Math.pow(2, 1);// can change user permissions (Owner)
    public static long UPLOADCONTENT = (long) Math.pow(2, 2);
    public static long VIEWCONTENT = (long) Math.pow(2, 3); // can view content
    public static long DOWNLOADCONTENT = (long) Math.pow(2, 4); // (Owner, Collaborator, Viewer, User)
    public static long MAKEPOSTONCONTENT = (long) Math.pow(2, 5); // (Owner, Collaborator, Viewer, User)
    public static long DELETECONTET = (long) Math.pow(2, 6); // can Delete file (Owner)
    public static long COPYCONTENT = (long) Math.pow(2, 9); // can copy file (Owner)
    public static long DELETEPOSTS = (long) Math.pow(2, 7); //can delete user's posts (Owner)
    public static long VIEWACHIEVEMENTS = (long) Math.pow(2, 8); // (Owner)
    public static long MANGESPACEINFO = (long) Math.pow(2, 10); // allow the user to change space info like name (Owner)
    public static long LEAVESPACE = (long) Math.pow(2, 11); //allow the user to leave the space (Owner, Collaborator, Viewer)
    public static long MAKEPUBLICPOSTONCONTENT = (long) Math.pow(2, 12);// (Owner, Collaborator, Viewer, User)



    //User Lock Bits
    public static long LOCKSOUND = (long) Math.pow(2, 1);//Lock sound
    public static long LOCKMESSAGING = (long) Math.pow(2, 2);//Lock text messaging
    public static long LOCKSESSIONCREATION = (long) Math.pow(2, 3);// disable the user from creating study sessions
    public static long LOCKSESSIONAUTOACCEPT = (long) Math.pow(2, 4);// disable autoaccept from that request
    public static long LOCKSPACECREATE = (long) Math.pow(2, 5);// disable the user from creating spaces
    public static long LOCKSPACESHARE = (long) Math.pow(2, 6);// disable the user from managing sharing of spaces
    public static long LOCKSIGNOUT = (long) Math.pow(2, 7);// disable signing out


    // Presets

    public static long OWNER = MANAGESHARING | MANAGEUSERPERMISSIONS | UPLOADCONTENT |
            COPYCONTENT | VIEWCONTENT | DOWNLOADCONTENT | MAKEPOSTONCONTENT | DELETECONTET |
            DELETEPOSTS | VIEWACHIEVEMENTS | MANGESPACEINFO | LEAVESPACE | MAKEPUBLICPOSTONCONTENT;

    /**
     * 8 + 16 + 32 + 2048 + 4096 = 6200.
     */
    public static long VIEWER = VIEWCONTENT | DOWNLOADCONTENT | MAKEPOSTONCONTENT
            | LEAVESPACE | MAKEPUBLICPOSTONCONTENT;

    /**
     * VIEWER plus UPLOADCONTENT, so 6204.
     */
    public static long COLLABORATOR = VIEWCONTENT | DOWNLOADCONTENT | MAKEPOSTONCONTENT|
            UPLOADCONTENT | LEAVESPACE | MAKEPUBLICPOSTONCONTENT;

    /**
     * VIEWER without LEAVESPACE, so 4152.
     */
    public static long USER = VIEWCONTENT | DOWNLOADCONTENT | MAKEPOSTONCONTENT |
            MAKEPUBLICPOSTONCONTENT;


}
