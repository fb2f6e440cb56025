/*
 * Loads a percentage for one space, animates a progress bar up to it, and then shows a small
 * bubble above the bar with the same number. doInBackground either asks the server or reuses the
 * static InsideSpaceMainActivity.spacePercentage, and leaves the text in resultPercentage.
 * onPostExecute parses that text, writes it back to the static field and starts the
 * SmoothIncrement runnable on a Handler. The runnable moves the bar one unit per run, using track
 * and increase as shared counters, and at the target builds an AchievementsDialog placed from the
 * bar's screen location. Pressing back on that dialog may finish the activity or ask to close a
 * live XMPP session.
 */
package com.CalviTia.AsyncTasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Space;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetSpaceAchievmentTask extends AsyncTask<String, String, Boolean> {

	/**
	 * Stays empty unless a usable value is found, and onPostExecute does nothing while it is
	 * empty.
	 */
	String resultPercentage = "";
	Space space;
	TextView txtPercentage;
	ProgressBar spaceProgress;
	ServerRequests sr;
	Context ctx;
	final Logger LOG = LoggerFactory.getLogger(GetSpaceAchievmentTask.class);
	/**
	 * Counts the one-unit steps already applied to the bar; the animation stops when it equals
	 * increase.
	 */
	int track = 0;
	long mStartTime;
	Handler incrementor;
	/**
	 * Target percentage as a whole number, also used by AchievementsDialog for the bubble's
	 * position and text.
	 */
	int increase = 0;

	public GetSpaceAchievmentTask(Space space, TextView txtPercentage, ProgressBar spaceProgress, Context ctx) {
		LOG.info("Getting space achievment");
		this.space = space;
		this.txtPercentage = txtPercentage;
		this.spaceProgress = spaceProgress;
		this.ctx = ctx;
		sr = new ServerRequests(ctx);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			LOG.debug(String.format("currentSpace serverID: %s", space.getServerSpaceId()));
			// A cached 0 counts as no value, so a space whose real score is 0 is fetched again
			// every time.
			if(InsideSpaceMainActivity.spacePercentage == 0){
				String result = "";
				// Owners get the space-wide achievement figure and other users get their own total
				// score on the space. A permission string that is not numeric throws here, ends in
				// the catch below and leaves resultPercentage empty.
				if (Long.parseLong(space.getSpacePermission()) == Permissions.OWNER) {
					result = sr
							.getSpaceAchievements(
									BuddyPreferences.getUserID(),
									space.getServerSpaceId())
									.trim();
				} else {
					result = sr.getUserTotalScoresOnSpace(space.getServerSpaceId(),
							BuddyPreferences.getUserID());
				}
				if (result != null) {
					LOG.debug(String.format("space achievement result: %s", result));
				}
				// Null, empty, the literal "-1.0" and the connection timeout code as text are all
				// rejected, and each leaves resultPercentage empty.
				if (result != null && !result.equals("-1.0") && !result.isEmpty() && !result.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
					resultPercentage = result.trim();
				}
			}else{				
				resultPercentage = String.valueOf(InsideSpaceMainActivity.spacePercentage);
			}
		} catch (Exception e) {
			LOG.warn("getting space achievement failed", e);
		}
		// The return value is not used; the result travels through resultPercentage instead.
		return null;

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!resultPercentage.isEmpty()) {
			// Runs on the UI thread. intValue drops the fraction, so "42.9" shows as 42%, and
			// negative values are clamped to 0.
			Double d = Double.parseDouble(resultPercentage);
			if (d < 0)
				d = 0.0;
			if (txtPercentage != null) {
				txtPercentage.setText(String.valueOf(d.intValue()).concat("%"));
			}
			InsideSpaceMainActivity.spacePercentage = d.intValue();
			LOG.debug(String.format("Setting space achievement: %d",InsideSpaceMainActivity.spacePercentage));
			spaceProgress.setProgress(0);
			increase = d.intValue();
			// The handler is created in onPostExecute, so it is bound to the UI thread's looper
			// and the runnable can touch views.
			incrementor = new Handler();

			mStartTime = System.currentTimeMillis();
			incrementor.removeCallbacks(SmoothIncrement);
			// For a new task track is 0, so this adjustment is skipped and the animation counts up
			// from 0.
			if (track != 0) {
				track -= increase;
			}
			// The first step runs one second after the result arrives.
			incrementor.postDelayed(SmoothIncrement, 1000);
		}
	}
	private Runnable SmoothIncrement = new Runnable() {
		public void run() {
			long start = mStartTime;
			// mStartTime comes from the wall clock, but millis subtracts it from uptime, so start
			// + millis is just the current uptime and each next step is queued to run at once.
			long millis = SystemClock.uptimeMillis() - start;
			if (track != increase) {
				// Progress wraps from 100 back to 0, so a target above 100, say 130, fills the bar
				// once and then ends at 30.
				if (spaceProgress.getProgress() == 100) {
					spaceProgress.setProgress(0);
				}
				// Example: with increase 42 this branch runs 42 times, leaving the bar at 42
				// before the bubble appears.
				spaceProgress.incrementProgressBy(1);
				track++;
				incrementor.postAtTime(this, start + millis);
			} else {

				incrementor.removeCallbacks(this);
				int[] progressLocation = new int[2];
				spaceProgress.getLocationOnScreen(progressLocation);

				// The dialog gets the bar's top on screen as y and raises itself by the bubble
				// height from there.
				Dialog alert = new AchievementsDialog(ctx, progressLocation[1], android
                        .R.style.Theme_Holo_Light_Panel);
				Window window = alert.getWindow();
				// The window is not touch modal and watches outside touches, so the screen behind
				// stays usable and an outside tap can close the bubble.
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				alert.setCanceledOnTouchOutside(true);
				alert.setCancelable(true);

				try {
					// The bubble shows only if ctx is still alive and has the same class as the
					// activity AppAktvtyStatus reports as resumed. Activity.isDestroyed exists
					// only from API 17, so older platforms throw NoSuchMethodError, which is
					// caught below, and nothing is shown. A context that is not an Activity throws
					// ClassCastException and lands in the Exception branch.
					if(!((Activity) ctx).isFinishing() && !((Activity) ctx).isDestroyed()) {
						if(AppAktvtyStatus.resumedActivity.getClass().getName().equals(ctx.getClass().getName())) {
							if (alert.isShowing() == false) {
								alert.show();
							}
						}
					}
				} catch (NoSuchMethodError nx) {
                    LOG.debug(String.format("GetSpaceAchievmentTask - onPostExecute - Runnable SmoothIncrement - NoSuchMethodError"));
                    LOG.error(String.format("NoSuchMethodError Cause : " ) + nx.getCause());
                    LOG.error(String.format("NoSuchMethodError Message") + nx.getMessage());
                    LOG.error(String.format("NoSuchMethodError :") + nx);
                }catch(Exception x){
                    LOG.error(String.format("GetSpaceAchievmentTask - onPostExecute - Runnable SmoothIncrement - Exception"));
                    LOG.error(String.format("Exception Cause : "),x.getCause());
					LOG.error(String.format("Exception Message"),x.getMessage());
					LOG.error("NoSuchMethodError :" +x);
                }
					}

		}
	};
	/**
	 * Popup showing the percentage, placed just above the progress bar and across at the filled
	 * end of it.
	 */
	private class AchievementsDialog extends Dialog {

		protected AchievementsDialog(final Context context, int y, int theme) {

			super(context, theme);
			LayoutInflater mInflater = LayoutInflater.from(context);

			// Inflate the popup layout
			View titleLayout = mInflater.inflate(R.layout.achievement_small_green_popup, null);

			TextView txtPercentage = (TextView) titleLayout.findViewById(R.id.txtAchievementSmallPopup);
			LinearLayout achPopupLayout = (LinearLayout) titleLayout.findViewById(R.id.achPopupLayout);

			WindowManager.LayoutParams lp= getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			// x follows the filled share of the screen width: on a 1080-pixel screen at 50%, 540 -
			// 20 gives 520.
			lp.x = (int) (DeviceManager.getDeviceWidth(ctx) * (increase / 100.0)) - 20;


			LOG.debug(String.format("achPopupLayout.getHeight(): %f",ctx.getResources().getDimension(R.dimen.bubbleHeight)));

			lp.y = y-Math.round(ctx.getResources().getDimension(R.dimen.bubbleHeight));

			// Above 70% the bubble switches to its left background and moves further left: at 80%
			// on 1080 pixels, 864 - 140 gives 724.
			if(increase > 70) {
				achPopupLayout.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.achivementsbubble_left));
				lp.x = (int) (DeviceManager.getDeviceWidth(ctx) * (increase / 100.0)) - 140;
			}
			txtPercentage.setText(increase + "%");

			// Show the popup at the computed position
			setContentView(titleLayout, lp);

		}

		/**
		 * Any touch delivered to the dialog, outside touches included, dismisses it before the
		 * default handling runs.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Tap anywhere to close dialog.
			this.dismiss();
			return super.onTouchEvent(event);
		}

        /**
         * Holds the time of the last "close not allowed" toast, so repeated presses show at most
         * one toast every three seconds.
         */
        private long backButtonCalled = 0;

		@Override
		public void onBackPressed() {
			// super dismisses the bubble first. Then, with the session lock on, the press goes to
			// handleBackButton; otherwise the underlying activity finishes.
			super.onBackPressed();

			LOG.info("onBackPressed();onBackPressed();onBackPressed();");
			if (DeviceControl.isSession_AutoAccept_Locked()) {
				handleBackButton();

			} else {
				((Activity)ctx).finish();
			}
		}

		public synchronized void handleBackButton() {

			// ctx is the outer task's field, so this fallback also replaces it for every later
			// use.
			if (ctx == null) {
				ctx = AppAktvtyStatus.getMintAppContext();
			}
			LOG.debug("onBackPressed, currentlyInASession: " + XMPPService.currentlyInASession);

			// Outside a session, back just finishes the activity. In a session with no bound
			// service, nothing happens.
			if (!XMPPService.currentlyInASession) {
				LOG.debug("onBackPressed, finish()");
				((Activity)ctx).finish();

			} else if (ExecuteBind.mBoundXMPPService != null) {
				LOG.debug("onBackPressed, ExecuteBind.mBoundXMPPService != null");

				boolean mySession = false;
				// The user owns the session when the service has a MUC of its own; otherwise the
				// session belongs to someone else.
				if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
					mySession = true;
				} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
					mySession = false;
				}

				if (DeviceControl.isSession_AutoAccept_Locked() && !mySession) {
					LOG.debug("-B- You Can not close the session without the session Admin permission");
					// Example: presses at 0 ms and 2000 ms give one toast, and a press at 3500 ms
					// gives another.
					if(System.currentTimeMillis() > backButtonCalled + 3000) {
						backButtonCalled = System.currentTimeMillis();
						AlertBuilder.showLongToast(ctx, ctx.getString(R.string.sessionClose_NotAllowed));
					}
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx);
					alertBuilder.setTitle(ctx.getString(R.string.warning));
					alertBuilder.setMessage(ctx.getString(R.string.backCloseSession));

					// Confirming closes the session, with mode 1 for the user's own session and 2
					// for another's, checked again at click time.
					alertBuilder.setPositiveButton(ctx.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
										// Close Mysession
										new CloseSessionTask(1, ctx, true).execute();
									} else {
										// Close Othersession
										new CloseSessionTask(2, ctx, true).execute();
									}

								}
							});

					alertBuilder.setNegativeButton(ctx.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					// The prompt cannot be cancelled, so only OK or Cancel closes it, and Cancel
					// does nothing.
					alertBuilder.setCancelable(false);
					alertBuilder.show();
				}
			}
		}
	}



}
