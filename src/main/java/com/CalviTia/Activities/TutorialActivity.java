/*
 * Shows a nine-step tutorial where each step pairs a drawable with a tip string and lights one of
 * nine bullet icons, with the shared index currentBullet choosing what is displayed. The user
 * moves forward with the Next button or a left fling and back with a right fling, and these paths
 * go through SwipeLeft, SwipeRight or onTutorialNextClick and then handleBullets. Tip text is
 * English or Arabic, first picked from the stored locale and then from a language dropdown.
 * Leaving by skip, back or finishing the last tip runs exitTutorial, which opens DummyActivity
 * first when the activity was started with the firstTime extra.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TutorialActivity extends Activity {
	ImageView imgTipBody;
	/**
	 * Zero-based index of the shown tip, kept within 0 to drawablesArr.size() - 1 by the
	 * navigation methods.
	 */
	int currentBullet;
	/**
	 * Parallel to tipsTextArr, and its size bounds navigation, so both lists must hold the same
	 * number of entries.
	 */
	ArrayList<Drawable> drawablesArr;
	/**
	 * Gates both swipe methods and becomes true in showTutorial.
	 */
	boolean tutorialShown = false;
	ImageView bullet0, bullet1, bullet2, bullet3, bullet4, bullet5, bullet6,
			bullet7, bullet8;
	Button btnShowTutorial;
	boolean firstTime;
	TextView txtTip;
	Context ctx;
	LinearLayout tutorialLayout, languageLayout;
	AutoCompleteTextView autoLanguage;
	String[] languages;
	private int currentLang;
	ArrayList<String> tipsTextArr;
	private final static int ARABIC = 1;
	private final static int ENGLISH = 2;
	final Logger LOG = LoggerFactory.getLogger(TutorialActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// Defaults to false when the launching intent has no firstTime extra, so exitTutorial then
		// just finishes.
		firstTime = getIntent().getBooleanExtra("firstTime", false);
		setContentView(R.layout.tutorial_activity_layout);
		// Must be loaded before initUI, because the dropdown adapter built there reads this array.
		languages = getResources().getStringArray(R.array.languages);
		initUI();
		initDrawables();
		currentBullet = 0;
		// The language must be set before showTutorial, because initTipsText picks the string set
		// from currentLang.
		if (BuddyPreferences.getLocale().equalsIgnoreCase("ar")) {
			currentLang = ARABIC;
		} else {
			currentLang = ENGLISH;
		}
		showTutorial();
	}

	private void initDrawables() {
		drawablesArr = new ArrayList<Drawable>();
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_1));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_2));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_3));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_4));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_5));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_6));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_7));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_8));
		drawablesArr.add(getResources().getDrawable(R.drawable.tip_9));

	}

	/**
	 * Rebuilt on each showTutorial call, so a language picked in the dropdown takes effect only on
	 * the next showTutorial.
	 */
	private void initTipsText() {
		tipsTextArr = new ArrayList<String>();
		if (currentLang == ENGLISH) {
			tipsTextArr.add(getString(R.string.tiptext1));
			tipsTextArr.add(getString(R.string.tiptext2));
			tipsTextArr.add(getString(R.string.tiptext3));
			tipsTextArr.add(getString(R.string.tiptext4));
			tipsTextArr.add(getString(R.string.tiptext5));
			tipsTextArr.add(getString(R.string.tiptext6));
			tipsTextArr.add(getString(R.string.tiptext7));
			tipsTextArr.add(getString(R.string.tiptext8));
			tipsTextArr.add(getString(R.string.tiptext9));
		} else {
			tipsTextArr.add(getString(R.string.tiptext1Ar));
			tipsTextArr.add(getString(R.string.tiptext2Ar));
			tipsTextArr.add(getString(R.string.tiptext3Ar));
			tipsTextArr.add(getString(R.string.tiptext4Ar));
			tipsTextArr.add(getString(R.string.tiptext5Ar));
			tipsTextArr.add(getString(R.string.tiptext6Ar));
			tipsTextArr.add(getString(R.string.tiptext7Ar));
			tipsTextArr.add(getString(R.string.tiptext8Ar));
			tipsTextArr.add(getString(R.string.tiptext9Ar));
		}
	}

	private void initUI() {
		imgTipBody = (ImageView) findViewById(R.id.imgTipBody);
		// Each field is one lower than its view id, so field bulletN holds view bullet(N+1),
		// matching zero-based currentBullet.
		bullet0 = (ImageView) findViewById(R.id.bullet1);
		bullet1 = (ImageView) findViewById(R.id.bullet2);
		bullet2 = (ImageView) findViewById(R.id.bullet3);
		bullet3 = (ImageView) findViewById(R.id.bullet4);
		bullet4 = (ImageView) findViewById(R.id.bullet5);
		bullet5 = (ImageView) findViewById(R.id.bullet6);
		bullet6 = (ImageView) findViewById(R.id.bullet7);
		bullet7 = (ImageView) findViewById(R.id.bullet8);
		bullet8 = (ImageView) findViewById(R.id.bullet9);

		txtTip = (TextView) findViewById(R.id.imgTipBodyText);
		tutorialLayout = (LinearLayout) findViewById(R.id.tutorialLayout);
		languageLayout = (LinearLayout) findViewById(R.id.languageLayout);
		btnShowTutorial = (Button) findViewById(R.id.btnShowTutorialFirstPg);
		autoLanguage = (AutoCompleteTextView) findViewById(R.id.tutorialLanguageAutoTxt);
		// Not focusable, so the field cannot be typed into and acts only as a dropdown picker.
		autoLanguage.setFocusable(false);

		ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,
				com.CalviTia.buddy.R.layout.simple_text_view, languages);
		autoLanguage.setAdapter(genderAdapter);

		autoLanguage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// On each touch this hides the keyboard, builds a fresh adapter over the full
				// languages array and opens the list. Returning false lets the view's normal touch
				// handling go on.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(autoLanguage.getWindowToken(), 0);
				autoLanguage.setFocusable(false);
				ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
						ctx, com.CalviTia.buddy.R.layout.simple_text_view,
						languages);
				autoLanguage.setAdapter(genderAdapter);

				autoLanguage.showDropDown();
				return false;
			}
		});

		autoLanguage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// Assumes the languages array lists Arabic at position 0 and English at 1. Any
				// other position leaves the language unchanged.
				switch (pos) {
				case 0:
					btnShowTutorial.setText(R.string.tutorialAr);
					currentLang = ARABIC;
					break;
				case 1:
					btnShowTutorial.setText(R.string.tutorial);
					currentLang = ENGLISH;
					break;

				default:
					break;
				}
			}
		});
		// Starts with the English label shown, whatever locale set currentLang.
		autoLanguage.setText(R.string.english);

		languageLayout.setVisibility(View.GONE);
		tutorialLayout.setVisibility(View.VISIBLE);
	}

	public void onSkipTutorialClick(View v) {
		// The label uses the zero-based index, so skipping while the third tip shows sends "Page:
		// 2".
		EasyTracker
				.getInstance(ctx)
				.send(MapBuilder
						.createEvent("Skip Tutorial", "Skip Tutorial",
								"Page: " + currentBullet, null).build());
		exitTutorial();
	}

	public void onTutorialNextClick(View v) {
		// With nine drawables the last index is 8, and Next there exits instead of moving on.
		// handleBullets still runs afterwards because finish() does not return early.
		if (currentBullet != drawablesArr.size() - 1) {
			currentBullet++;
			imgTipBody.setImageDrawable(drawablesArr.get(currentBullet));
			txtTip.setText(tipsTextArr.get(currentBullet));
		} else {
			exitTutorial();
		}
		handleBullets();
	}

	/**
	 * Handles back press Event and pass it to exitTuorial()
	 */

	@Override
	public void onBackPressed() {
		exitTutorial();
	}

	/**
	 * Either finishes tutorial activity normally if it's not opened on first
	 * sign in Or perform as complete registration by opening dummy activity
	 */

	private void exitTutorial() {
		if (firstTime) {
			Intent intent = new Intent(ctx, DummyActivity.class);
			// NO_HISTORY keeps the started activity out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("email", BuddyPreferences.getUserEmail());
			intent.putExtra("password", BuddyPreferences.getPassword());
			// This intent carries the stored email and password as extras and is handed to
			// IntentsController rather than started directly.
			IntentsController.startMintActivity(ctx, intent);
		}
		finish();
	}

	/**
	 * Handle Swipe gesture by detecting the possible swipe directions and
	 * passing them to respective method which displays relative tip.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// The threshold is in pixels of horizontal travel only. For example, a fling from
			// x=300 to x=200 moves 100 > 50 and counts as a left swipe. A fling moving 30 either
			// way or only vertically does nothing, but it still returns true.
			float sensitvity = 50;
			if ((e1.getX() - e2.getX()) > sensitvity) {
				SwipeLeft();
			} else if ((e2.getX() - e1.getX()) > sensitvity) {
				SwipeRight();
			}

			return true;
		}

	};

	GestureDetector gestureDetector = new GestureDetector(
			simpleOnGestureListener);

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The event reaches child views first so buttons and the dropdown keep working. Then the
		// detector's result is returned as the dispatch result.
		super.dispatchTouchEvent(event);

		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * when user swipes left current bullet increases and next tip is shown to
	 * user.
	 */
	private void SwipeLeft() {
		if (tutorialShown) {
			// A left swipe on the last tip exits, the same as Next.
			if (currentBullet != drawablesArr.size() - 1) {
				currentBullet++;
				imgTipBody.setImageDrawable(drawablesArr.get(currentBullet));
				txtTip.setText(tipsTextArr.get(currentBullet));
			} else {
				exitTutorial();
			}
			handleBullets();
		}

	}

	/**
	 * when user swipes Right current bullet decreases and previous tip is shown
	 * to user.
	 */
	private void SwipeRight() {
		if (tutorialShown) {
			// A right swipe on the first tip changes nothing, but the bullets are still redrawn.
			if (currentBullet != 0) {
				currentBullet--;
				imgTipBody.setImageDrawable(drawablesArr.get(currentBullet));
				txtTip.setText(tipsTextArr.get(currentBullet));
			}
			handleBullets();
		}
	}

	/**
	 * enables disables bullets images depending on clicked or swiped bullet
	 */
	private void handleBullets() {
		// All nine bullets are reset before one is activated, so exactly one is active for indexes
		// 0 to 8 and none for any other value.
		bullet0.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet1.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet2.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet3.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet4.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet5.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet6.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet7.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));
		bullet8.setImageDrawable(getResources().getDrawable(
				R.drawable.tips_inactive_bullet));

		switch (currentBullet) {
		case 0:
			bullet0.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 1:
			bullet1.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 2:
			bullet2.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 3:
			bullet3.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 4:
			bullet4.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 5:
			bullet5.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 6:
			bullet6.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 7:
			bullet7.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;
		case 8:
			bullet8.setImageDrawable(getResources().getDrawable(
					R.drawable.tips_active_bullet));
			break;

		default:
			break;
		}

	}

	public void onShowTutorialClick(View v) {

		showTutorial();
	}

	/**
	 * makes first screen invisible and makes tutorial layout visible, then
	 * shows the current tip text when the language is Arabic
	 */
	private void showTutorial() {
		initTipsText();
		tutorialShown = true;
		languageLayout.setVisibility(View.GONE);
		tutorialLayout.setVisibility(View.VISIBLE);
		if (currentLang == ARABIC) {
			// For English the tip text is not set here, so the text view keeps its layout content
			// until the first page change.
			txtTip.setText(tipsTextArr.get(currentBullet));
		}
	}

}
