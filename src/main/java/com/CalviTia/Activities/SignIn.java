/*
 * Sign-in screen that checks the entered credentials and passes them to DummyActivity. onCreate
 * starts the background services through ExecuteBind if any of three is not flagged as started.
 * When relaunched with a "wrongEmail" extra, it fills in that email and shows the alert chosen by
 * the "alert" code. Other buttons open password reset, sign-up or profile creation. A static field
 * holds the live instance and is cleared when that instance is destroyed.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.CalviTia.Managers.UserAccountManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.KeyboardManager;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignIn extends Activity {
	final Logger LOG = LoggerFactory.getLogger(SignIn.class);
	EditText etPassword, etEmail;
	Button btnSignIn;
	Context ctx;
	BuddyPreferences prefs;
	ServerRequests serverReq;
	/**
	 * Failure code from the relaunch intent; 0 when absent, which shows no alert.
	 */
	int alert;
	/**
	 * Static handle to the current instance; onDestroy clears it only when it still points at that
	 * instance.
	 */
	public static Activity signInActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sign_in);
		signInActivity = this;
		ctx = this;

		prefs = new BuddyPreferences(ctx);
		LOG.trace("SignInActivity Started");

		serverReq = new ServerRequests(ctx);

		LOG.debug(String.format("BlockingQueueService Service started: %b", BlockingQueueService.serviceStarted));
		LOG.debug(String.format("UploadDownloadQueue serviceStarted: %b ", UploadDownloadQueue.serviceStarted));
		LOG.debug(String.format("XMPPService serviceStarted: %b ", XMPPService.serviceStarted));
		// The services are bound again if any one of the three flags is false, not only when all
		// are.
		if (!BlockingQueueService.serviceStarted || !UploadDownloadQueue.serviceStarted
				|| !XMPPService.serviceStarted) {
			ExecuteBind eb = new ExecuteBind(ctx);
			eb.execute(true, true, true);
		}

		etPassword = (EditText) findViewById(R.id.etSignInPassword);
		etEmail = (EditText) findViewById(R.id.etSignInEmail);
		btnSignIn = (Button) findViewById(R.id.btnSignIn);

		String wrongUn = getIntent().getStringExtra("wrongEmail");
		alert = getIntent().getIntExtra("alert", 0);
		// Alerts appear only on a relaunch carrying wrongEmail. Codes 1 to 5 map to messages, and
		// any other code shows nothing; for example, alert=3 shows the request-timed-out message.
		if (wrongUn != null) {
			etEmail.setText(wrongUn);
			switch (alert) {
			case 1:
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.invalidEmailOrPw), ctx);
				LOG.warn("invalid email or pw");
				break;
			case 2:
				AlertBuilder.displayAlert("Error", getResources().getString(R.string.noInternet), ctx);
				LOG.warn("sign in failed " + getResources().getString(R.string.noInternet));
				break;
			case 3:
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.requestTimedOut), ctx);
				LOG.warn("request timed out");
				break;
			case 4:
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noInternet), ctx);
				LOG.warn("no internet connection");
				break;
			case 5:
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.licenseExpired), ctx);
				LOG.warn("license expired");
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Skips the reset when a newer SignIn has already replaced the reference, so the newer
		// instance's handle is not lost.
		if (signInActivity == this) {
			signInActivity = null;
		}
		super.onDestroy();
	}

	public void onBtnSignInClick(View v) {

		String email = etEmail.getText().toString();
		// Both fields must be non-blank after trimming before any other check runs.
		if (email.trim().isEmpty() || etPassword.getText().toString().trim().isEmpty()) {
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.emailAndPwReq), ctx);
		} else if (TextValidator.containsArabic(email.trim())
				|| TextValidator.containsArabic(etPassword.getText().toString().trim())) {
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.signInOnlyEnglish), ctx);
		} else {
			if (!BuddyPreferences.getUserEmail().trim().isEmpty()
					&& (!email.toLowerCase().trim().equals(BuddyPreferences.getUserEmail().toLowerCase().trim()) && !email
							.toLowerCase().trim().equals(BuddyPreferences.getUserName().toLowerCase().trim()))) {
				// delete the stored user account if the signing-in user is different
				// from the user on the phone database
				UserAccountManager userMngr = new UserAccountManager(ctx);
				userMngr.deleteUserAccount();
			}

			Intent intent = new Intent(ctx, DummyActivity.class);
			// NO_HISTORY keeps DummyActivity off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra("email", email.trim());
			intent.putExtra("password", etPassword.getText().toString().trim());
			IntentsController.startMintActivity(ctx, intent);
			KeyboardManager.hideKeyboard(ctx);
			// SignIn finishes after handing off, so a failed sign-in must relaunch it with the
			// wrongEmail and alert extras.
			finish();
		}
	}

	public void onForgetPasswordClick(View v) {
		Intent i = new Intent(ctx, ResetPasswordActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		IntentsController.startMintActivity(ctx, i);
	}

	public void onSignUpClick(View v) {
		Intent i = new Intent(this, SignUp.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		IntentsController.startMintActivity(ctx, i);
	}

	public void onFreeTrialClicked(View v) {
		Intent intent = new Intent(ctx, CreateProfileActivity.class);
		// Marks the profile as a free-trial user for CreateProfileActivity.
		intent.putExtra("freeUser", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		IntentsController.startMintActivity(ctx, intent);
	}

	private class FreeTrial extends AsyncTask<String, String, String> {
		/**
		 * The dialog is shown as soon as the task is constructed, through this field initializer,
		 * and is dismissed in onPostExecute.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait),
				true, false);
		boolean isOffline = false;

		public FreeTrial() {
		}

		@Override
		protected String doInBackground(String... params) {
			// A null return means the server was unreachable, and onPostExecute shows the
			// no-internet alert.
			if (serverReq.isAlive()) {
				isOffline = false;
				return serverReq.signUpForFreeTrial(BuddyPreferences.getUuID());
			} else {
				isOffline = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();

			if (result != null) {
				try {
					JSONObject resJson = new JSONObject(result);
					// ErrorCode 2 saves the returned pincode and opens profile creation, while 3
					// and 5 show alerts and any other code does nothing. A missing key throws a
					// JSONException, which is only printed.
					switch (resJson.getInt("ErrorCode")) {
					case 2:
						BuddyPreferences.setPinCode(resJson.getString("Pincode"));

						Intent intent = new Intent(ctx, CreateProfileActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						IntentsController.startMintActivity(ctx, intent);
						break;
					case 3:
						AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.creatingTrialFailed),
								ctx);
						break;
					case 5:
						AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.trialCreatedOnDevice),
								ctx);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noInternet), ctx);
			}
		}
	}

}
