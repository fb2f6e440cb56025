/*
 * Tests bits of a long permission mask against the flags in Permissions: each check ANDs one flag
 * with the user's mask and returns true when the result is nonzero.
 */
package com.CalviTia.Permissions;

public class PermissionsHelper {

    public static boolean canDownloadContent(long userPermission) {
        // DOWNLOADCONTENT is 16; the VIEWER preset contains that bit, so the check is true, while
        // NONE (0) gives false.
        return (Permissions.DOWNLOADCONTENT & userPermission) != Permissions.NONE;
    }

    public static boolean canDeletePosts(long userPermission) {
        return (Permissions.DELETEPOSTS & userPermission) != Permissions.NONE;
    }


    public static boolean canDeleteContent(long userPermission) {
        return (Permissions.DELETECONTET & userPermission) != Permissions.NONE;
    }


    public static boolean canMakePostOnContent(long userPermission) {
        return (Permissions.MAKEPOSTONCONTENT & userPermission) != Permissions.NONE;
    }


    public static boolean canManageSharing(long userPermission) {
        return (Permissions.MANAGESHARING & userPermission) != Permissions.NONE;
    }


    public static boolean canManageUsersPermisions(long userPermission) {
        return (Permissions.MANAGEUSERPERMISSIONS & userPermission) != Permissions.NONE;
    }


    public static boolean canUploadContent(long userPermission) {
        return (Permissions.UPLOADCONTENT & userPermission) != Permissions.NONE;
    }


    public static boolean canViewAchivements(long userPermission) {
        return (Permissions.VIEWACHIEVEMENTS & userPermission) != Permissions.NONE;
    }


    public static boolean canViewContent(long userPermission) {
        return (Permissions.VIEWCONTENT & userPermission) != Permissions.NONE;
    }

    /**
     * True when the two masks share at least one bit, not all of them: asking with VIEWCONTENT |
     * UPLOADCONTENT against VIEWER, which has no upload bit, still yields true because the view
     * bit (8) matches.
     */
    public static boolean canDoAction(long permissionSet, long userPermission) {
        return (permissionSet & userPermission) != Permissions.NONE;
    }
}
