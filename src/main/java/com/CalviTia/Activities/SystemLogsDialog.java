/*
 * Dialog-style screen where the user can describe a problem and email it with the Logback.txt log
 * attached, or open that log in a viewer. SendLogFile shows a progress dialog in its constructor.
 * In the background it builds a report from the user's text and stored profile fields, makes sure
 * the log file exists, and sends the mail through MailSender. onPostExecute dismisses the dialog
 * and shows a toast. The progress dialog pd is shared between the task and onPause: both dismiss
 * it if it is showing and then set it to null.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.MailSender;
import com.CalviTia.buddy.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemLogsDialog extends Activity {

	final Logger LOG = LoggerFactory.getLogger(SystemLogsDialog.class);

	ProgressDialog pd;

	EditText etUserMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_logs_dialog);

		etUserMessage = (EditText) findViewById(R.id.etUserProblem);

		// Touching outside the dialog window closes the activity.
		setFinishOnTouchOutside(true);
	}

	public void onSendLogClick(View v) {
		// The thread-pool executor lets this task run without waiting behind other AsyncTasks
		// queued on the default serial executor.
		new SendLogFile(etUserMessage.getText().toString()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void onOpenLogClick(View v) {

		// The path is built by plain concatenation, so getLogFilePath must end with a separator.
		// For example, "/x/logs/" gives "/x/logs/Logback.txt".
		File logFile = new File(BuddyPreferences.getLogFilePath() + "Logback.txt");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(logFile));
		intent.setDataAndType(Uri.fromFile(logFile), "text/plain");

		IntentsController.startMintActivity(SystemLogsDialog.this,
				intent);
	}

	/**
	 * Creates the file only if it is missing. A creation failure is logged, not thrown, so sending
	 * continues, and an attachment error is then caught in doInBackground.
	 */
	private void createLogFile() {
		File logFile = new File(
				BuddyPreferences.getLogFilePath() + "Logback.txt");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();

				LOG.error("Log file doesnot exist, creating logBack.txt");
			} catch (Exception e) {
				LOG.error("failed to create log file: ", e);
			}
		} else {
			LOG.info("Log file exists");
		}

	}

	public class SendLogFile extends AsyncTask<String, String, Boolean> {

		String userMessage;

		public SendLogFile(String userMessage) {
			// Runs on the UI thread because the task is built in onSendLogClick. The dialog is
			// stored in the outer field so onPause can dismiss it.
			pd = ProgressDialog.show(SystemLogsDialog.this,
					getString(R.string.sending),
					getString(R.string.report_message_dialoge), true, false);
			this.userMessage = userMessage;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			String fileName = BuddyPreferences.getLogFilePath() + "Logback.txt";
			String msg;

			// Ensures the file exists before it is attached below.
			createLogFile();

			msg = "User Problem: " + userMessage + "\n" + " --------------------"
					+ "\n" + "Network: " + BuddyPreferences.getUserSchool()
					+ "\nUsername: " + BuddyPreferences.getUserName()
					+ "\nUser ID: " + BuddyPreferences.getUserID()
					+ "\nemail:  " + BuddyPreferences.getUserEmail()
					+ "\nDevice model: " + DeviceManager.getDeviceName()
					+ "\nMint version: " + getString(R.string.mintVersion);

			LOG.error(msg);

			// Stays true unless send returns false or any step in the try block throws.
			boolean success = true;
			MailSender m = new MailSender("reporter@mail.example",
					"YOUR_MAIL_PASSWORD");

			String[] toArr = { "support@mail.example" };

			m.setTo(toArr);
			m.setFrom("reporter@mail.example");
			m.setSubject("Reported problem from user: "
					+ BuddyPreferences.getUserName());

			m.setBody(msg);
			try {

				// Attaching inside the try block turns any attachment failure into a false result
				// instead of a crash.
				m.addAttachment(fileName);
				if (!m.send()) {
					success = false;
				}
			} catch (Exception e) {
				LOG.warn("Could not send email", e);
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Log.d("SystemLogsDialog",
					String.format("SendLogFile ended with result %s",
							String.valueOf(result)));

			// Guarded because onPause may already have dismissed the dialog and set pd to null, or
			// the window may be gone. pd is set to null in every case.
			try {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			} catch (IllegalArgumentException e) {
				// Just catch illegal argument exception
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();

			} finally {
				pd = null;
			}

			// The activity closes only on success, so after a failure the user can retry with the
			// typed message still in place.
			if (result) {
				AlertBuilder.showLongToast(SystemLogsDialog.this,
						getString(R.string.emailSentSuccessfully));
				finish();
			} else {
				AlertBuilder.showLongToast(SystemLogsDialog.this,
						getString(R.string.emailNotSent));
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Dismissing and dropping the dialog here means a later onPostExecute finds null and skips
		// the dismissal.
		try {
			if (pd != null) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
			}
		} catch (IllegalArgumentException e) {
			// Just catch illegal argument exception
			LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
		} catch (Exception e2) {
			LOG.error("ProgressDialog pd - Exception " + e2);
		} finally {
			pd = null;
		}
	}
}
