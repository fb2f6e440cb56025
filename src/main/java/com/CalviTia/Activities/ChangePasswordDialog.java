/*
 * Validates an old, new and confirm password against local rules and the password stored in
 * preferences, then asks the server to change it. onSavePwClick runs a chain of nested checks and
 * shows the alert for the first one that fails. Only when all pass does it start
 * ChangePasswordTask. The task calls the server in the background, and on success stores the new
 * password in preferences and closes the dialog. Other server answers, or none, end in an error
 * alert.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordDialog extends Activity {
final Logger LOG = LoggerFactory.getLogger(ChangePasswordDialog.class);
	
	Context ctx;
	ServerRequests serverReq;
	
	EditText etOldPw;
	EditText etNewPw;
	EditText etConfirmPw;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_dialog);
		
		ctx = this;
		serverReq = new ServerRequests(ctx);
		
		etOldPw = (EditText)findViewById(R.id.etOldPassword);
		etNewPw = (EditText)findViewById(R.id.etNewPassword);
		etConfirmPw = (EditText)findViewById(R.id.etConfirmPassword);
		
		setFinishOnTouchOutside(true);//finish the activity if the user touches outside of the window
	}
	
	/**
	 * Checks run in a fixed order: all filled, no Arabic text, new and confirm at least 6 chars,
	 * new equals confirm, no spaces, new differs from stored password, old equals stored password,
	 * new differs from username. Example: new and confirm both "abc" pass the first two checks and
	 * stop at the six-char alert. Since any space is rejected before the comparisons, their trim()
	 * calls never change the value.
	 */
	public void onSavePwClick(View v){
		if(!etOldPw.getText().toString().isEmpty() && !etNewPw.getText().toString().isEmpty() && !etConfirmPw.getText().toString().isEmpty()){
			//english only check for all
			if(!TextValidator.containsArabic(etOldPw.getText().toString().trim()) && !TextValidator.containsArabic(etNewPw.getText().toString().trim()) && !TextValidator.containsArabic(etConfirmPw.getText().toString().trim())){
				//check min length of the new and confirm
				if(etNewPw.getText().toString().length() >= 6 && etConfirmPw.getText().toString().length() >= 6){
					//check new and confirm are the same
					if(etNewPw.getText().toString().equals(etConfirmPw.getText().toString())){
						//no spaces allowed check in oldpass, newpass and confirm pass
						if(!etOldPw.getText().toString().contains(" ") && !etNewPw.getText().toString().contains(" ") && !etConfirmPw.getText().toString().contains(" ")){
							//new password not the same as old password
							if(!etNewPw.getText().toString().trim().equals(BuddyPreferences.getPassword())){
								//old password matches current pass in preferences
								if(etOldPw.getText().toString().trim().equals(BuddyPreferences.getPassword())){
									//new pass not same as username
									if(!etNewPw.getText().toString().trim().equals(BuddyPreferences.getUserName())){
										//all validations are done, now change the password
										new ChangePasswordTask(etOldPw.getText().toString(), etNewPw.getText().toString()).execute();
									}else{
										// Reached only when every earlier check passed but the new
										// password equals the stored username.
										AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.createAccountPwUnNotSame), ctx);
									}
								}else{
									// The old password is checked against the copy in preferences,
									// before any server call.
									AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.wrongOldPassword), ctx);
								}
							}else{
								// New password equals the stored one, so no request is sent.
								AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.oldNewPassSame), ctx);
							}
						}else{
							AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.createAccountNoSpaces), ctx);
						}
					}else{
						// New and confirm both have at least six characters but differ.
						AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.createAccountPwNoMatch), ctx);
					}
				}else{
					// Length is measured on the untrimmed text; this branch is also taken when
					// only one of new or confirm is shorter than six.
					AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.createAccountPwSixChars), ctx);
				}
			}else{
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.passEnglishOnly), ctx);
			}
		}else{
			// Any of the three fields is empty; this is the first check in the chain.
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.oldNewConfirmPassRequired), ctx);
		}
	}
	
	public void onCancelPwClick(View v){
		finish();
	}
	
	public class ChangePasswordTask extends AsyncTask<String, String, String>{
		String oldPassword;
		String newPassword;
		
		ProgressDialog pd;
		
		public ChangePasswordTask(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
			
			LOG.info("Changing password");
			// Indeterminate and not cancelable; onPostExecute dismisses it on every path.
			pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait),true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			String done = null;
			
			// With no reachable server the result stays null, which onPostExecute reports as
			// must-be-online.
			if(serverReq.isAlive()){
				done = serverReq.changePassword(BuddyPreferences.getUserID(), oldPassword, newPassword);
			}
			
			return done;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			pd.dismiss();
			
			// The literal text "null" is treated the same as a null result.
			if(result != null && !result.equals("null")){
				// On "2" the trimmed new password is saved to preferences, so later old-password
				// checks in onSavePwClick compare against it.
				if(result.trim().equals("2")){
					LOG.info("change password done");
					BuddyPreferences.setPassword(etNewPw.getText().toString().trim());
					Toast.makeText(ctx, getString(R.string.changePasswordDone), Toast.LENGTH_SHORT).show();
					finish();
				}
				else if(result.trim().equals("20")){
					// "20" gets its own timed-out alert; every other value falls through to the
					// generic error.
					AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.requestTimedOut), ctx);
					LOG.warn("request timed out");
				}
				else{
					AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred), ctx);
					// The dialog stays open on failure so the user can retry.
					LOG.warn("change password failed");
				}
			}
			else{
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.mustBeOnlineToChangePassword), ctx);
				LOG.warn("change password failed (no internet connection)");
			}
		}
	}
}
