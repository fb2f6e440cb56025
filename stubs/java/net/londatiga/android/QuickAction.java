/*
 * Stand-in for the QuickAction popup library (net.londatiga.android.QuickAction), which no registry
 * serves here: a row of action items in a PopupWindow, built in code from plain views. A tap on an
 * item calls the item-click listener and closes the popup; closing it any other way (outside
 * touch, dismiss()) calls the dismiss listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final PopupWindow window;
    private final LinearLayout track;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;
    private boolean didAction;

    public QuickAction(Context context) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackgroundColor(Color.DKGRAY);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!didAction && dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    public void addActionItem(ActionItem action) {
        final int pos = track.getChildCount();
        final int actionId = action.getActionId();

        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        ImageView item = new ImageView(context);
        item.setImageDrawable(action.getIcon());
        item.setPadding(padding, padding, padding, padding);
        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, actionId);
                }
                didAction = true;
                dismiss();
            }
        });
        track.addView(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Shows the popup with its top left corner at location {x, y} over the anchor's window.
     */
    public void show(View anchor, int[] location) {
        didAction = false;
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    public void dismiss() {
        window.dismiss();
    }
}
