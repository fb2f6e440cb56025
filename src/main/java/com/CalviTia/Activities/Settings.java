/*
 * Settings screen that turns button taps into actions: opening profile, password, tutorial, about
 * and log screens, picking a language, showing licence details and handling the device-admin
 * button. Several actions are refused with a toast while device-control mode or a sign-out lock is
 * on. The device-admin button either asks the system to activate the admin receiver or opens a
 * password dialog whose master or group admin password leads to Wi-Fi settings. The licence dialog
 * is filled first from stored preferences and filled again when a background server request
 * returns. The shared openSettingsDialog field is cleared by its own buttons and by onPause.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.UserAccountManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AES;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Button handlers take a View because they are called by the framework with the tapped view; each
 * one reads state from BuddyPreferences and DeviceControl at tap time, so nothing here caches that
 * state.
 */
public class Settings extends Activity {

	final Logger LOG = LoggerFactory.getLogger(Settings.class);

	/**
	 * Set in onCreate and reassigned by updateMintAdminButton, so every handler and listener uses
	 * whatever context that method last returned.
	 */
	Context ctx;

	ServerRequests sr;

	/**
	 * Looked up again on every updateMintAdminButton call rather than once in onCreate.
	 */
	private Button activateMintAdminButton;

	FileManager fileMngr;
	Navigator nav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity_layout);

		ctx = this;

		nav = Navigator.getInstance(ctx);
		// Navigator is fetched before FileManager because FileManager.getInstance takes it as an
		// argument.
		fileMngr = FileManager.getInstance(nav, ctx);

		LOG.trace("Settings started");

		sr = new ServerRequests(ctx);
		
		AppAktvtyStatus.updateMintAdminStatus();

		TextView txtDone = (TextView) findViewById(R.id.txtDone);
		txtDone.setText(getString(R.string.ok));

		// A touch outside the window finishes the screen, the same end result as onDoneClick
		// except that removeTransparentLayerHead is not called.
		setFinishOnTouchOutside(true);
		// Sets the admin button's label and visibility before the first frame; onResume runs it
		// again.
		updateMintAdminButton();

	}

	@Override
	protected void onResume() {
		// Runs before super.onResume so the button reflects admin and time-lock state that may
		// have changed while another screen was open.
		updateMintAdminButton();
		super.onResume();
		// Returning here, including from the Wi-Fi settings opened after an admin password, clears
		// the admin-present flag and the admin label that openDeviceSettings set.
		DeviceControl.setDeviceAdminPresent(false);
		BuddyPreferences.setDevice_admin_present("");
	}

	public void onEditProfileClick(View v) {

		// Editing the profile is refused with a toast while device-control mode is on.
		if (!DeviceControl.isDeviceControlMode()) {
			IntentsController.startMintActivity(ctx, new Intent(ctx, EditProfileNewActivity.class));
		} else {

			AlertBuilder.showToast(ctx, getString(R.string.dc_EditProfile));
		}

	}

	public void onSignOutClick(View v) {

		UserAccountManager uamanager = new UserAccountManager(ctx);
		uamanager.checkPassword(true);

	}

	public void onChangePasswordClick(View v) {

		// All three conditions must be off for the dialog to open; any one of the sign-out lock,
		// the stored device-control status or the live device-control mode shows a toast instead.
		if (!BuddyPreferences.isLock_SignOut() && !BuddyPreferences.isDeviceControlStatus() && !DeviceControl.isDeviceControlMode()) {

			IntentsController.startMintActivity(ctx, new Intent(ctx, ChangePasswordDialog.class));

		} else {

			AlertBuilder.showToast(ctx, getString(R.string.dc_ChangePassword));
		}
	}

	public void onDoneClick(View v) {

		AppAktvtyStatus.removeTransparentLayerHead();
		finish();
	}

	public void onSystemLogsClick(View v) {

		// Logging is reconfigured before the log dialog opens, so from then on all loggers write
		// to the log file at TRACE level.
		configureLogbackDirectly();

		IntentsController.startMintActivity(ctx, new Intent(ctx, SystemLogsDialog.class));

	}

	public void onLanguageClick(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(getString(R.string.languageAlertTitle));

		// Item order must match the switch indices below: 0 English, 1 Turkish, 2 Arabic.
		String[] items = { getString(R.string.english), getString(R.string.turkish), getString(R.string.arabic) };

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:

					// Locale.ENGLISH converts to the string "en", matching the two-letter codes
					// used for the other items.
					BuddyPreferences.setLocale(String.valueOf(Locale.ENGLISH));

					LOG.debug("Setting local : English");

					break;

				case 1:

					BuddyPreferences.setLocale("tr");

					LOG.debug("Setting local : Turkish");

					break;

				case 2:

					BuddyPreferences.setLocale("ar");

					LOG.debug("Setting local : arabic");

					break;

				}

				// Only the stored preference changes here, so the toast asks for a restart to
				// apply the language.
				AlertBuilder.showLongToast(ctx, getString(R.string.pleaseRestartApp));

			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		alert.setCanceledOnTouchOutside(true);

	}

	public void onAboutBuddyClick(View v) {

		IntentsController.startMintActivity(ctx, new Intent(ctx, AboutBuddy.class));

	}

	public void onTutorialClick(View v) {
		// Sends an analytics event with a null value before opening the tutorial.
		EasyTracker.getInstance(ctx).send(MapBuilder.createEvent("Open Tutorial", "Open Tutorial", "open tutorial from profile", null).build());
		Intent i = new Intent(ctx, TutorialActivity.class);
		// Passing false for firstTime tells TutorialActivity it was opened from settings rather
		// than on first launch.
		i.putExtra("firstTime", false);
		IntentsController.startMintActivity(ctx, i);

	}

	public void onPinCodeClick(View v) {
		Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_pincode);

		LOG.info("Getting licence info from server");
		// Runs in the background; its onPostExecute calls initLicenceInfoDialog again on the same
		// dialog once the server replies.
		new GetUserLicenseInfo(dialog).execute();

		// Fills the dialog at once from stored values, so the user sees cached licence data until
		// the request completes.
		initLicenceInfoDialog(dialog);

		dialog.show();
	}

	private void initLicenceInfoDialog(Dialog dialog) {

		TextView textPincode = (TextView) dialog.findViewById(R.id.txtPinCode);
		TextView textLicense = (TextView) dialog.findViewById(R.id.txtLicenseType);
		TextView textExpiresOn = (TextView) dialog.findViewById(R.id.txtExpiresOn);

		Button btnUpgradeNow = (Button) dialog.findViewById(R.id.btnUpgradeNow);

		// Each field is overwritten only when its stored value is non-empty, so the layout's
		// default text remains otherwise.
		if ((BuddyPreferences.getPinCode() != null) && (!BuddyPreferences.getPinCode().isEmpty())) {
			textPincode.setText(BuddyPreferences.getPinCode());
		}

		if ((BuddyPreferences.getLicenseType() != null) && (!BuddyPreferences.getLicenseType().isEmpty())) {
			textLicense.setText(BuddyPreferences.getLicenseType());
		}

		if ((BuddyPreferences.getExpiresOn() != null) && (!BuddyPreferences.getExpiresOn().isEmpty())) {
			textExpiresOn.setText(BuddyPreferences.getExpiresOn());

		}

		// Enables the upgrade button for a free licence or when trial days left is 10 or fewer;
		// with 11 days on a paid licence it stays as laid out. Nothing here ever disables it
		// again, so the second call can only enable it.
		if ((BuddyPreferences.getLicenseType().equals("free")) || (BuddyPreferences.getTrialDaysLeft() <= 10)) {
			btnUpgradeNow.setEnabled(true);
			btnUpgradeNow.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_btn));
			btnUpgradeNow.setTextColor(android.graphics.Color.WHITE);
		}

		btnUpgradeNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				IntentsController.startMintActivity(ctx, new Intent(ctx, ActivateMintDialog.class));
				// Settings closes after starting the activation dialog.
				finish();

			}

		});
	}

	/**
	 * Requests MintAdmin activation, or opens device settings when it is already active
	 */
	public void onActivateMintAdmin(View v) {

		// Either the stored admin flag or the receiver's own check being false is enough to
		// request activation again.
		if (!BuddyPreferences.isDevice_admin() || !AdminReceiver.isUserAdmin()) {

			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, AdminReceiver.getComponentName(ctx));

			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, ctx.getString(R.string.admin_Device_Explanation));

			// The system shows its own device-admin confirmation screen with the explanation text;
			// request code 1 is also used for the Wi-Fi settings launch.
			startActivityForResult(intent, 1);

		} else {
			// When admin is already active, the password dialog opens only in device-control mode;
			// otherwise the tap does nothing.
			if (DeviceControl.isDeviceControlMode()) {

				openDeviceSettings();
			}
		}

	}

	/*
	 * Write Logback configuration in Mint Dir
	 */
	private void configureLogbackDirectly() {
		// reset the default context (which may already have been initialized)
		// since we want to reconfigure it

		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

		// reset removes every appender and setting already attached to the shared context, so
		// earlier logging outputs stop receiving events.
		context.reset();

		FileAppender<ILoggingEvent> fileApp = new FileAppender<ILoggingEvent>();
		fileApp.setAppend(true);
		fileApp.setContext(context);

		// The file name is appended directly to the stored path, so that path needs its own
		// trailing separator.
		fileApp.setFile(BuddyPreferences.getLogFilePath() + "Logback.txt");
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		// Each line is the logger name shortened to about 35 characters, a dash, the message and a
		// newline.
		encoder.setPattern("%logger{35} - %msg%n");
		encoder.setContext(context);

		// The encoder is started before the appender, which needs a started encoder to write.
		encoder.start();
		fileApp.setEncoder(encoder);
		fileApp.start();
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		rootLogger.setLevel(Level.TRACE);
		rootLogger.addAppender(fileApp);

		// Prints the context's internal status messages to the console so configuration errors
		// become visible.
		StatusPrinter.print(context);

	}

	/**
	 * Shared by openDeviceSettings, its button listeners and onPause; null means no password
	 * dialog is open.
	 */
	AlertDialog openSettingsDialog = null;

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing on pause keeps the dialog from outliving the visible screen, and the finally
		// block sets the field to null so the next open builds a fresh dialog.
		try {
			if (openSettingsDialog != null && openSettingsDialog.isShowing())
				openSettingsDialog.dismiss();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			openSettingsDialog = null;
		}
	}

	public void openDeviceSettings() {

		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		View v = ((Activity) ctx).getLayoutInflater().inflate(R.layout.signout_enter_pw, null);

		Button btnConfirm = (Button) v.findViewById(R.id.btnSignoutPasswordOk);

		Button btnCancel = (Button) v.findViewById(R.id.btnSignoutPasswordCancel);

		final EditText etPassword = (EditText) v.findViewById(R.id.etSignOutPassword);

		// The dialog is stored in the field before the listeners are attached so they and onPause
		// can dismiss it.
		openSettingsDialog = alert.create();
		openSettingsDialog.setView(v);
		openSettingsDialog.setTitle(ctx.getString(R.string.enter_password));

		openSettingsDialog.setCanceledOnTouchOutside(true);

		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Surrounding spaces are trimmed, so a whitespace-only entry counts as empty and
				// shows the enter-password toast.
				if (!etPassword.getText().toString().trim().isEmpty()) {

					String pass = etPassword.getText().toString().trim();

					// Accept the user, master admin or group admin password
					if (etPassword.getText().toString().trim().equals(BuddyPreferences.getPassword())
							|| AES.eString(pass).equals(BuddyPreferences.getMasterPassword())
							|| etPassword.getText().toString().trim().equals(BuddyPreferences.getGroupAdminPassword())) {

						// hiding keyboard
						InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

						// The user password is checked first, so if it equals the group admin
						// password this branch wins and Wi-Fi settings never open.
						if (etPassword.getText().toString().trim().equals(BuddyPreferences.getPassword())) {

							// The user password on its own only closes the dialog with an
							// admins-only message in these modes; otherwise the dialog stays open
							// and nothing happens.
							if (DeviceControl.isDeviceControlMode() || BuddyPreferences.isLock_SignOut()) {

								imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

								try {
									if (openSettingsDialog != null && openSettingsDialog.isShowing())
										openSettingsDialog.dismiss();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									openSettingsDialog = null;
								}

								AlertBuilder.showToast(ctx, ctx.getString(R.string.admin_adminsOnlyOption));

							}

						} else {

							// hiding keyboard
							imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

							String password = etPassword.getText().toString().trim();

							// dismiss open settings dialog
							try {
								if (openSettingsDialog != null && openSettingsDialog.isShowing())
									openSettingsDialog.dismiss();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								openSettingsDialog = null;
							}

							/**
							 * Compute encrypt password when user use "Master Admin Password"
							 */

							if (AES.eString(password).equals(BuddyPreferences.getMasterPassword())) {

								// Master is tested before group admin, so an entry matching both
								// is logged and labelled as Master Admin.
								LOG.warn("====== Master Admin Unlock =======");
								LOG.error("Master Admin will open Device Settings During time Lock");
								LOG.info("deviceCalendar : " + MintTimeManager.deviceCalendar.getTime());
								LOG.info("InternetCalendar : " + MintTimeUtils.getInternetCalendar().getTime());
								LOG.info("mintCloud Calendar : " + MintTimeUtils.getMintCloudCalendar().getTime());
								LOG.info("user Calendar : " + MintTimeUtils.getUserCalendar().getTime());

								BuddyPreferences.setDevice_admin_present("Master Admin");

							} else if (etPassword.getText().toString().trim().equals(BuddyPreferences.getGroupAdminPassword())) {

								LOG.warn("====== Group Admin Unlock =======");
								LOG.warn("Group Admin will open Device Settings During time Lock");
								LOG.info("deviceCalendar : " + MintTimeManager.deviceCalendar.getTime());
								LOG.info("InternetCalendar : " + MintTimeUtils.getInternetCalendar().getTime());
								LOG.info("mintCloud Calendar : " + MintTimeUtils.getMintCloudCalendar().getTime());
								LOG.info("user Calendar : " + MintTimeUtils.getUserCalendar().getTime());

								BuddyPreferences.setDevice_admin_present("Group Admin");

							}

							// This flag and the label above are cleared again in onResume once the
							// user comes back to this screen.
							DeviceControl.setDeviceAdminPresent(true);

							try {

								Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
								// Any failure to start the settings screen is only logged; the
								// dialog is already dismissed at this point.
								startActivityForResult(intent, 1);

							} catch (ActivityNotFoundException e) {

								LOG.warn("Exception : " + e);

							} catch (Exception e) {

								LOG.warn("Exception : " + e);
							}
						}

					} else {
						// Reached when the entry matches none of the three passwords.
						AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidPw));
					}

				} else {
					AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseEnterPw));

				}

			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel uses the same dismiss-and-clear sequence as onPause.
				try {
					if (openSettingsDialog != null && openSettingsDialog.isShowing())
						openSettingsDialog.dismiss();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					openSettingsDialog = null;
				}
			}
		});
		// Shown only after both listeners are set, so a button pressed right away always has a
		// handler.
		openSettingsDialog.show();

	}

	/***
	 * This Function to load MintAdmin Button ACTIVATION / Device Settings
	 ***/
	public void updateMintAdminButton() {

		// The button is looked up through the returned context cast to Activity, so that context
		// must be an Activity showing this layout.
		ctx = AppAktvtyStatus.verifyContext(this);
		activateMintAdminButton = (Button) ((Activity) ctx).findViewById(R.id.activateMintAdmin);

		/** Check if MintAdmin ACTIVATED or Open during TimeLock **/
		if (AdminReceiver.isUserAdmin() || !BuddyPreferences.isTimeLock_User()) {

			// Reached when admin is active or the user is not time-locked; if neither holds, the
			// button keeps its current label and visibility.
			if (DeviceControl.isDeviceControlMode()) {

				LOG.debug("========= WILL Show Device Settings BUTTON =========");

				// The label is fixed English text, not a string resource, so it does not follow
				// the chosen language.
				activateMintAdminButton.setText("Device Settings");
				if (activateMintAdminButton.getVisibility() == View.INVISIBLE) {
					activateMintAdminButton.setVisibility(View.VISIBLE);
				}

			} else {

				// INVISIBLE rather than GONE keeps the button's space in the layout.
				LOG.debug("========= WILL Hide Admin ACTIVATION BUTTON =========");

				if (activateMintAdminButton.getVisibility() == View.VISIBLE) {
					activateMintAdminButton.setVisibility(View.INVISIBLE);
				}
			}

		}

	}

	private class GetUserLicenseInfo extends AsyncTask<String, String, String> {

		/**
		 * Created with the context current when the task is constructed.
		 */
		ServerRequests serverReq = new ServerRequests(ctx);
		Dialog dialog;

		public GetUserLicenseInfo(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			// Returns null without a request when the server check fails; onPostExecute then
			// leaves the dialog as it is.
			if (serverReq.isAlive()) {
				result = serverReq.getUserLicenseInfo(BuddyPreferences.getUserID());
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Also skips the literal text "null", which the server call may return instead of a
			// real null.
			if ((result != null) && (!result.equals("null"))) {

				try {
					JSONObject jobj = new JSONObject(result);

					BuddyPreferences.setPinCode(jobj.getString("PinCode"));
					BuddyPreferences.setLicenseType(jobj.getString("LicenseType"));
					BuddyPreferences.setExpiresOn(jobj.getString("ValidUntil"));
					// Setters run in order, so if a later key such as Timestamp is missing, the
					// earlier values are already saved when the JSONException is thrown.
					BuddyPreferences.setTrialDaysLeft(jobj.getInt("DayesLeft"));
					BuddyPreferences.setTrialTimeStamp(jobj.getLong("Timestamp"));
					BuddyPreferences.setPlayStoreVersionCode(jobj.getInt("AndroidVersionCode"));

					// Refills the dialog with the fresh values; it runs on the UI thread, after
					// the first fill done in onPinCodeClick.
					initLicenceInfoDialog(dialog);

				} catch (JSONException e) {

					// On a parse failure the dialog keeps the values from the first fill plus any
					// setters that ran before the error.
					LOG.warn("failed to get license info; ", e);

				}
			}

		}
	}
}
