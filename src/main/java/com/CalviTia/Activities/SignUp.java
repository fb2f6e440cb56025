/*
 * Collects an organization name, a pin code and a teacher or student choice, then sends a sign-up
 * request in the background and reacts to the numeric result. The teacher and student handlers
 * store the group type in BuddyPreferences and set groupTypeChosen, and onSignUpClick starts
 * SignUpTask only once both are in place. SignUpTask first checks the server and the inputs
 * locally, turning local failures into the codes 12 to 14 so that they follow the same string
 * result path as the server reply. onPostExecute parses that string as an integer and switches on
 * it. On success it saves the pin code and opens CreateProfileActivity.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUp extends Activity {

	final Logger LOG = LoggerFactory.getLogger(SignUp.class);

	EditText etPinCode, etOrgName;
	Button btnSignUp, btnTeacher, btnStudent;
	Context ctx;

	DeviceUuidFactory duf;
	BuddyPreferences prefs;
	/**
	 * Starts false on each new instance, so a group type already stored in preferences is not
	 * enough: the user must tap one of the two buttons on this screen.
	 */
	boolean groupTypeChosen;

	// Failure codes
	private static final int NO_INTERNET = 12;
	/**
	 * doInBackground returns these local codes as strings. They differ from the server codes
	 * handled in onPostExecute (2, 4 and 20), so a local failure takes its own branch.
	 */
	private static final int EMPTY_FIELDS = 13;
	private static final int CONTAINS_ARABIC = 14;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_sign_up);

		ctx = this;
		duf = new DeviceUuidFactory(ctx);
		prefs = new BuddyPreferences(ctx);

		LOG.info("Signing up");

		etOrgName = (EditText) findViewById(R.id.etOrgName);
		etPinCode = (EditText) findViewById(R.id.etPinCode);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		btnTeacher = (Button) findViewById(R.id.btnTeacher);
		btnStudent = (Button) findViewById(R.id.btnStudent);

		TextView t2 = (TextView) findViewById(R.id.txtTerms);
		t2.setMovementMethod(LinkMovementMethod.getInstance());

	}

	public void onSignUpClick(View v) {
		// Both checks must pass: a stored, non-blank group type and a tap made in this instance.
		if (BuddyPreferences.getGroupType().trim().isEmpty()
				|| groupTypeChosen == false)
		{
			AlertBuilder.displayAlert(getString(R.string.error),
					getString(R.string.mustChooseGroupType), ctx);
		} else {
			// A new task is created on each click because an AsyncTask instance can be executed
			// only once.
			new SignUpTask().execute();
		}
	}

	

	public void onTeacherClick(View v) {
		groupTypeChosen = true;
		// Disabling the chosen button stops it being tapped again, and the other button is
		// re-enabled so the user can switch.
		btnTeacher.setEnabled(false);
		btnStudent.setEnabled(true);

		btnTeacher
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.teacher_pressed));
		btnStudent
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.student_unpressed));

		// Teacher is stored as "1" and student as "2". The value is kept in preferences, not in
		// this activity.
		BuddyPreferences.setGroupType("1");
	}

	public void onStudentClick(View v) {
		groupTypeChosen = true;

		btnTeacher.setEnabled(true);
		btnStudent.setEnabled(false);

		btnTeacher
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.teacher_unpressed));
		btnStudent
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.student_pressed));

		BuddyPreferences.setGroupType("2");
	}
	
	public class  SignUpTask extends AsyncTask<String, String, String> {

		/**
		 * Initialized when the task is constructed on the UI thread in onSignUpClick, so the
		 * non-cancelable spinner appears before execute starts the background work.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.loading), getString(R.string.pleaseWait),
				true, false);

		
		@Override
		protected String doInBackground(String... arg0) {
			ServerRequests sr = new ServerRequests(ctx);
			String result = null;

			// The checks run in order: server reachability, then empty fields, then Arabic text.
			// For example, empty fields with an unreachable server yield 12, not 13.
			if (sr.isAlive()) {
				if (!etOrgName.getText().toString().trim().isEmpty()
						&& !etPinCode.getText().toString().trim().isEmpty()) {
					// Each field is checked separately, and both failures map to the same
					// CONTAINS_ARABIC code.
					if (!TextValidator.containsArabic(etOrgName.getText()
							.toString().trim())) {
						if (!TextValidator.containsArabic(etPinCode.getText()
								.toString().trim())) {
							String deviceID = duf.getDeviceUuid();

							result = sr.signUpWithPinCode(etPinCode.getText()
									.toString().trim(), deviceID, etOrgName
									.getText().toString().trim());
						} else {
							result = String.valueOf(CONTAINS_ARABIC);
						}
					} else {
						result = String.valueOf(CONTAINS_ARABIC);
					}
				} else {
					result = String.valueOf(EMPTY_FIELDS);
				}
			} else {
				result = String.valueOf(NO_INTERNET);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();

			// A null, blank or literal "null" result shows the generic error and never reaches the
			// integer parse below.
			if (result == null || result.trim().equals("null") || result.trim().isEmpty()) {
				AlertBuilder.displayAlert(getString(R.string.error),
						getString(R.string.sorryErrorOccurred), ctx);
				LOG.warn("Sign Up request failed");
			} else {
				// The reply is trimmed before parsing, so " 4 " selects case 4.
				switch (Integer.parseInt(result.trim())) {
				// sign up succeeded
				case 2: {
					// The pin code is saved from the field text only after the request succeeds.
					BuddyPreferences.setPinCode(etPinCode.getText().toString()
							.trim());
					Intent intent = new Intent(ctx, CreateProfileActivity.class);
					IntentsController.startMintActivity(
							ctx, intent);
					// Finishing removes sign-up from the back stack, so Back from profile creation
					// does not return here.
					finish();
					break;
				}

				case 4: {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.deviceAlreadyReg), ctx);
					LOG.warn("sign up failed(device already registered)");
					break;
				}
				case NO_INTERNET: {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.noInternet), ctx);
					LOG.warn("sign up failed(no internet connection)");
					break;
				}
				case EMPTY_FIELDS: {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.signUpFieldsRequired), ctx);
					break;
				}
				case CONTAINS_ARABIC: {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.signUpEnglishOnly), ctx);
					break;
				}
				case 20: {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.requestTimedOut), ctx);
					LOG.warn("Sign Up request failed(request timed out)");
					break;
				}
				// Any other numeric result, for example 3, is treated as invalid credentials.
				default: {
					LOG.warn("Sign Up request failed(invalid credentials)");
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.signUpInvalid), ctx);
					break;
				}
				}
			}

		}

	}

}
