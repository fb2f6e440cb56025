/*
 * Stand-in for the QuickAction popup library (net.londatiga.android.ActionItem), which no registry
 * serves here: one icon of a QuickAction popup, with the id handed to its click listener.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    private final int actionId;
    private final Drawable icon;

    public ActionItem(int actionId, Drawable icon) {
        this.actionId = actionId;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public Drawable getIcon() {
        return icon;
    }
}
