/*
 * Takes a license activation code, sends it to the server through UpgradeLicense, and shows the
 * outcome in a colored response line. While the task runs, a progress bar shows and both buttons
 * are disabled; onPostExecute restores them and colors the response green for SUCCESS, red for any
 * other non-empty reply, and grey when there is no reply. After success, the dialog closes itself
 * after two seconds and starts MainActivity. The link text opens WebViewActivateMint unless device
 * control is active.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivateMintDialog extends Activity {

	private final Logger LOG = LoggerFactory.getLogger(ActivateMintDialog.class);

	/**
	 * Server reply codes; this class compares only against SUCCESS, and every other non-empty
	 * reply is shown as a failure.
	 */
	public static final String NOTVALIDCODE = "NOTVALIDCODE";
	public static final String NOLICENSEFOUND = "NOLICENSEFOUND";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAIL = "FAIL";
	public static final String GENERALERROR = "GENERALERROR";
	public static final String ALREADYCHARGED = "ALREADYCHARGED";

	private Context ctx;
	private TextView txtResponse,txtGetMint_link;
	private Button btnDone, btnCancel;
	private EditText etActivationCode;
	private ProgressBar progressLicenseActivation;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activate_mint_dialog);
		ctx = this;
		initUI();
		setFinishOnTouchOutside( true );
	}

	private void initUI() 
	{
		etActivationCode = (EditText) findViewById(R.id.etActivationCode);
		txtResponse = (TextView) findViewById(R.id.txtActivationResponse);
		txtGetMint_link =(TextView) findViewById(R.id.txtGetMint_link);
		 txtGetMint_link.setMovementMethod(LinkMovementMethod.getInstance());
		 // Returning true consumes every touch, so the text's own link handling never runs and
		 // navigation happens only here, on ACTION_DOWN.
		 txtGetMint_link.setOnTouchListener(new View.OnTouchListener() {

		        @Override
		        public boolean onTouch(View v, MotionEvent event)
		        {
		            if(event.getAction()==MotionEvent.ACTION_DOWN)
		            {
		            	if(BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode())
		            		Toast.makeText(ActivateMintDialog.this, getString(R.string.cannot_upgrade), Toast.LENGTH_SHORT).show();
		            	else
		            	{
		            		Intent intent = new Intent(ActivateMintDialog.this, WebViewActivateMint.class);
		            		startActivity(intent);
		            	}
		               
		            }
		            return true;
		        }
		    });
		progressLicenseActivation = (ProgressBar) findViewById(R.id.progressLicenseActivation);
		btnDone = (Button) findViewById(R.id.btnDoneActivation);
		btnCancel = (Button) findViewById(R.id.btnCancelActivation);
	}

	public void onDoneActivationClick(View v)
	{	
		// The code is trimmed before both the empty check and the request, so whitespace alone
		// counts as missing.
		if(etActivationCode.getText().toString().trim().isEmpty())
			AlertBuilder.showToast(ctx, getString(R.string.activ_code_required));
		else
			new UpgradeLicense(etActivationCode.getText().toString().trim()).execute();
	}

	public void onCancelActivationClick(View v)
	{
		finish();
	}

	private class UpgradeLicense extends AsyncTask<String, String, String>
	{
		private String code;
		private ServerRequests serverReq = new ServerRequests(ctx);

		/**
		 * Runs on the UI thread before execute; disabling both buttons stops a second submission
		 * or closing mid-request.
		 */
		public UpgradeLicense(String code)
		{
			this.code = code;
			progressLicenseActivation.setVisibility(View.VISIBLE);
			txtResponse.setVisibility(View.INVISIBLE);
			btnDone.setEnabled(false);
			btnCancel.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// A null result stands for an unreachable server and leads to the grey no-internet
			// message.
			if(serverReq.isAlive())
				return serverReq.upgradeLicense(code);
			else
				return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressLicenseActivation.setVisibility(View.GONE);
			txtResponse.setVisibility(View.VISIBLE);
			btnDone.setEnabled(true);
			btnCancel.setEnabled(true);
			// The literal string "null" and a blank reply are treated the same as no reply at all.
			if(result != null && !result.equals("null") && !result.trim().isEmpty())
			{
				if(result.trim().equals(SUCCESS))
				{
					txtResponse.setText(getString(R.string.licenseActivationSuceeded));
					txtResponse.setBackgroundColor(Color.parseColor("#65c32c"));
					// The handler is created on the UI thread, so the delayed run finishes this
					// dialog and starts MainActivity as single-top on that thread, two seconds
					// after the success message appears.
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 
							ActivateMintDialog.this.finish();
							Intent intent = new Intent(ctx, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							IntentsController.startMintActivity(ctx, intent);
						} 
					}, 2000); 
				}
				else
				{
					txtResponse.setText(getString(R.string.licenseActivationFailed));
					txtResponse.setBackgroundColor(Color.parseColor("#ce0000"));
				}
			}
			else
			{
				txtResponse.setText(getString(R.string.noInternetPlsCheck));
				txtResponse.setBackgroundColor(Color.parseColor("#95a6b6"));
			}
		}
	}


	
}
