/*
 * Asks the server to send a password reset email for the address the user types. onBtnResetPwClick
 * validates the field, and only a valid address starts ForgetPasswordTask. The task shows a
 * progress dialog, calls the server in the background, and turns the numeric reply into an alert.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordActivity extends Activity {

	final Logger LOG = LoggerFactory.getLogger(ResetPasswordActivity.class);
	EditText etEmail;
	Context ctx;
	ServerRequests serverReq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_activity_new);
		ctx = this;
		etEmail = (EditText) findViewById(R.id.etResetEmail);
		this.serverReq = new ServerRequests(ctx);
	}

	public void onBtnResetPwClick(View v) {
		// The checks run in order: the field must not be empty, must have no Arabic letters once
		// trimmed, and must pass the email format check. Each failure shows its own error alert.
		if (!etEmail.getText().toString().isEmpty()) {
			if (!TextValidator.containsArabic(etEmail.getText().toString()
					.trim())) {
				if (TextValidator.checkEmail(etEmail.getText().toString())) {
					new ForgetPasswordTask(etEmail.getText().toString())
							.execute();
				} else {
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.createAccountInvalidEmail), ctx);
				}
			} else {
				AlertBuilder.displayAlert(getString(R.string.error),
						getString(R.string.emailArabicLettersError), ctx);
			}
		} else {
			AlertBuilder.displayAlert(getString(R.string.error),
					getString(R.string.emailFieldRequired), ctx);
		}
	}

	public class ForgetPasswordTask extends AsyncTask<String, String, String> {

		String email;
		ProgressDialog progressDialog;

		public ForgetPasswordTask(String email) {
			this.email = email;
			// The dialog is shown when the task is constructed, before execute runs. The arguments
			// make it indeterminate and not cancelable, and onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(ctx,
					ResetPasswordActivity.this.getString(R.string.loading),
					ResetPasswordActivity.this.getString(R.string.pleaseWait),
					true, false);
			LOG.info("Resetting password");
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays null when serverReq.isAlive() returns false. onPostExecute treats that case,
			// like the literal text "null", as having no connection.
			String result = null;
			if (serverReq.isAlive())
				result = serverReq.resetPassword(email);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null && !result.equals("null")) {
				// Code 3 means the email is not registered, 2 means the email was sent, and 20
				// means the request timed out. Any other number shows no alert.
				switch (Integer.parseInt(result.trim())) {
				case 3:
					AlertBuilder.displayAlert(
							getString(R.string.error),
							getString(R.string.emailNotRegistered), ctx);

					break;
				case 2:
					AlertBuilder.displayAlert(getString(R.string.done),
							getString(R.string.emailSent) + " " + email,
							ResetPasswordActivity.this);
					break;
				case 20:
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.requestTimedOut), ctx);
					LOG.warn("Reset pw failed(request timed out)");
					break;
				}
			} else {
				AlertBuilder.displayAlert(getString(R.string.error),
						getString(R.string.mustBeOnlineToResetPassword), ctx);
				LOG.warn("Reset pw failed(no internet connection)");
			}

		}
	}

}
