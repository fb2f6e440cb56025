/*
 * Writes the launcher icon badge count through Badge records when the device supports badging. If
 * no record exists it creates one, and otherwise it updates the existing one. The last value
 * written is kept in currentCount. clearMintBadgeCount writes a count of zero and then replaces
 * the three GCMIntentService notification lists with new empty ones.
 */
package com.CalviTia.Badging;

import android.content.Context;

import com.CalviTia.buddy.GCMIntentService;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadgeManager {
    private final static Logger LOG = LoggerFactory.getLogger(BadgeManager.class);

    /**
     * Last count passed to setBadgeCount while badging was supported; it keeps its old value when
     * Badge.isBadgingSupported returns false.
     */
    public static int currentCount = 0;

    public static void setBadgeCount(Context context, int badgecount) {
        LOG.trace(String.format("addBadgeCount started with count: %d", badgecount));

        if (Badge.isBadgingSupported(context)) {
            LOG.info("Badging is supported");

            Badge existingBadge = Badge.getBadge(context);

            // Both branches set the package, the launcher activity class and the count. A missing
            // record is created with save, and an existing one is changed with update.
            if (existingBadge == null) {
                LOG.info("creating new badge");
                Badge newBadge = new Badge();
                newBadge.mPackage = context.getPackageName();
                newBadge.mClass = context.getString(R.string.launcher_activity);
                newBadge.mBadgeCount = badgecount;
                newBadge.save(context);
                LOG.error("package name: " + newBadge.mPackage);
                LOG.error("class name: " + newBadge.mClass);
            } else {
                existingBadge.mPackage = context.getPackageName();
                existingBadge.mClass = context.getString(R.string.launcher_activity);
                existingBadge.mBadgeCount = badgecount;
                existingBadge.update(context);
                LOG.info("updating existing badge");
            }
            currentCount = badgecount;
        }
    }

    /**
     * Zeroes the count on an existing record without touching its package or class; with no record
     * it only logs an error.
     */
    private static void clearBadgeCount(Context context) {
        if (Badge.isBadgingSupported(context)) {
            Badge badge = Badge.getBadge(context);
            if (badge != null) {
                LOG.info("clearing badge count");
                badge.mBadgeCount = 0;
                badge.update(context);
            } else {
                LOG.error("you don't have a badge record with the BadgeProvider, Thus you shouldn't even have a badge count on your icon");
            }
        }
    }

    /***
     * Resets the badge count to zero and clears the pending notification lists.
     */
    public static void clearMintBadgeCount(Context ctx) {

        BadgeManager.setBadgeCount(ctx, 0);

        // New empty lists replace the pending lists rather than clearing them in place, so any
        // reference held elsewhere keeps its old contents.
        GCMIntentService.notificationsGenAnnouncements = new ArrayList<>();
        GCMIntentService.notificationsSpaces = new ArrayList<>();
        GCMIntentService.notificationsPM = new ArrayList<>();

    }

}
