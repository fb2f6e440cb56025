/*
 * Activity shown as a dialog that a touch outside the window closes. Unless the launching intent
 * sets the showWelcomeScreen extra to true, it replaces the layout's title and body with an
 * upgrade prompt that shows the remaining trial days, and it reveals the button row. The upgrade
 * handler opens the activation dialog through IntentsController, and the later handler just
 * finishes this activity.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeFreeTrialDialog extends Activity {

    /**
     * Intent extra key. When the extra is absent it defaults to false, so the upgrade prompt is
     * shown.
     */
    public static final String EXTRAS_SHOW_WELCOME_SCREEN = "showWelcomeScreen";
    private final Logger LOG = LoggerFactory.getLogger(WelcomeFreeTrialDialog.class);
    private TextView txtTitle;
    private TextView txtBody;
    private RelativeLayout layoutButtons;
    private Context ctx;
    private boolean showWelcomeScreen;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_free_trial_layout);
        ctx = WelcomeFreeTrialDialog.this;
        showWelcomeScreen = getIntent().getBooleanExtra(EXTRAS_SHOW_WELCOME_SCREEN, false);

        // When the extra is true, nothing is filled in, and the title, body and buttons keep
        // whatever the layout itself defines.
        if (!showWelcomeScreen) {
            initRemainingDaysLayout();
        }

        setFinishOnTouchOutside(true);
    }

    /**
     * Initializes layout for getUpgrade license scrn.
     */
    private void initRemainingDaysLayout() {
        txtTitle = (TextView) findViewById(R.id.txtWelcomeTitle);
        txtBody = (TextView) findViewById(R.id.txtWelComeBody);
        // Makes any links in the body text clickable.
        txtBody.setMovementMethod(LinkMovementMethod.getInstance());
        layoutButtons = (RelativeLayout) findViewById(R.id.layout_buttons);
        txtTitle.setText(getString(R.string.upgradeMintLicense));
        // The upgrade_benefits string must contain a format specifier that accepts the value
        // returned by getTrialDaysLeft.
        txtBody.setText(String.format(getString(R.string.upgrade_benefits), BuddyPreferences.getTrialDaysLeft()));
        // The button row becomes visible only on this path.
        layoutButtons.setVisibility(View.VISIBLE);
    }


    /**
     * Called When upgrade button is clicked.
     *
     * @param v
     */
    public void onUpgradeNowClick(View v) {
        IntentsController.startMintActivity(ctx, new Intent(ctx, ActivateMintDialog.class));
    }


    /**
     * Called when later button is clicked.
     *
     * @param v
     */
    public void onLaterClick(View v) {
        finish();
    }
}
