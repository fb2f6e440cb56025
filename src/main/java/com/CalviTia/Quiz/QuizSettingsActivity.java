/*
 * Dialog-styled screen that edits the settings of the quiz being built and stores them as JSON in
 * BuddyPreferences. onCreate builds the views in initUI first, then reads the space id, the
 * content id and the showCancelBtn flag from the intent. Without that flag it loads the stored
 * settings into the views through updateSettings. onSettingsDoneClick checks the inputs in order,
 * merges them into the stored quiz and closes. Cancelling, or pressing back while the cancel
 * button is shown, sends a finishQuiz broadcast.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizSettingsActivity extends Activity {

	CurrentQuiz currentQuiz;
	NumberPicker npQuizTime, npPassingScore;
	TimePicker tPSubDeadline, timePickerStartDate;
	DatePicker dPSubDeadline, datePickerStartDate;
	EditText etQuizName;
	Button btnCancelQuiz;
	Switch switchDisplayResults,switchPublicResults, switchRandomQ, switchShowAnswer;
	boolean showCancelQuizBtn;
	private String localSpaceId;
	/**
	 * Starts empty and is set to empty again if the intent gives null, because quizNameExists
	 * receives it as it is.
	 */
	private String localContentId="";
	Context ctx;
	QuizManager quizManager;
	
	final Logger LOG = LoggerFactory.getLogger(QuizSettingsActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		quizManager = new QuizManager(ctx);
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx); // change locale setting
		
		// initUI must run before the extras are read, because the cancel button and the pickers it
		// looks up are used right after.
		initUI();
		
		//Get data from intent
		localSpaceId = getIntent().getExtras().getString("localSpaceId");
		// A missing flag reads as false, and false means the stored settings are loaded below.
		showCancelQuizBtn = getIntent().getExtras().getBoolean("showCancelBtn");
		localContentId = getIntent().getExtras().getString("localContentId");
		
		if(showCancelQuizBtn)
			btnCancelQuiz.setVisibility(View.VISIBLE);
		else{ // load settings from currentQuiz in BuddyPreferences
			// Without the cancel button, a tap outside the dialog does not close it; only its own
			// buttons or back do.
			setFinishOnTouchOutside(false);
			updateSettings();
			
		}
				
		
		}
	
	private void initUI(){
		
		final long timeZFileStart = System.currentTimeMillis();
		
		View view  = LayoutInflater.from(ctx).inflate(R.layout.quiz_settings_activity, null);
		
		
		// Lay the window out without screen limits and dim what is behind it:
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
		  lp.dimAmount=0.5f;
		  // FLAG_DIM_BEHIND is what makes the 0.5 dimAmount take effect, and the assignment
		  // replaces the window's existing flags rather than adding to them.
		  lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		
		 setContentView (view, lp);
		 // Adjust-pan moves the window so the focused field stays visible above the keyboard,
		 // without resizing the layout.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		  
		//init UI elements
		btnCancelQuiz = (Button) findViewById(R.id.btnCancelQuiz);
		etQuizName = (EditText) findViewById(R.id.etQuizName);
		npPassingScore = (NumberPicker) findViewById(R.id.npQuizPassingScore);
		npQuizTime = (NumberPicker) findViewById(R.id.npQuizTime);
		dPSubDeadline = (DatePicker) findViewById(R.id.dPSubDeadline);
		tPSubDeadline = (TimePicker) findViewById(R.id.tPSubDeadline);
		switchDisplayResults = (Switch) findViewById(R.id.switchDisplayResults);
		switchPublicResults = (Switch) findViewById(R.id.switchPublicResults);
		switchShowAnswer = (Switch) findViewById(R.id.switchShowModelAnswer);
		switchRandomQ = (Switch) findViewById(R.id.switchRandomQuestions);
		datePickerStartDate =(DatePicker) findViewById(R.id.date_picker_start_Date);
		timePickerStartDate =(TimePicker) findViewById(R.id.time_picker_start_Date);
		
		// Passing score ranges from 0 to 100 and starts at 50; zero is rejected later in
		// onSettingsDoneClick.
		npPassingScore.setMinValue(0);
		npPassingScore.setMaxValue(100);
		npPassingScore.setValue(50);
		
		// Quiz time runs from 0 to 480 with no explicit start value, and zero is rejected on save,
		// so the user has to pick a time.
		npQuizTime.setMinValue(0);
		npQuizTime.setMaxValue(480);
		
		// Set default deadline time from the current time
		Calendar c = Calendar.getInstance();
		int HOUR =c.get(Calendar.HOUR_OF_DAY);
		// Minutes past 59 roll into the hour. For example, 14:55 gives minute 65, which is set as
		// 15:05. Past midnight the date moves too.
		int MINUTE =c.get(Calendar.MINUTE)+10;// at least 10 minutes after current perhaps more (if the user needs)
		// Under 60, the current hour plus ten minutes is set and the date picker keeps its default
		// date; for example, 14:20 gives 14:30.
		if(MINUTE<60){
			tPSubDeadline.setCurrentHour(HOUR);
			tPSubDeadline.setCurrentMinute(MINUTE);
		}else{
			c.add(Calendar.MINUTE, 10);
			dPSubDeadline.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			tPSubDeadline.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
			tPSubDeadline.setCurrentMinute(c.get(Calendar.MINUTE));
		}
	}
	
	private void updateSettings(){
		
		// set current quiz from BuddyPrefs
		String currentQuizStr = BuddyPreferences.getCurrentQuiz();
		try {
			// If parsing fails, the error is logged, nothing below is set, and the views keep the
			// defaults from initUI.
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(currentQuizStr));
			
			etQuizName.setText(currentQuiz.getQuizName());
			// The stored time is turned into an int through its string form before it is given to
			// the picker.
			npQuizTime.setValue(Integer.parseInt(String.valueOf(currentQuiz.getQuizTime())));
			npPassingScore.setValue(currentQuiz.getQuizPassingScore());
			switchDisplayResults.setChecked(currentQuiz.isDisplayResults());
			switchPublicResults.setChecked(currentQuiz.isAreResultsPublic());
			switchRandomQ.setChecked(currentQuiz.isRandomizeQuestions());
			switchShowAnswer.setChecked(currentQuiz.isViewModelAnswers());		
			
			// set deadline
	  		Calendar cal = Calendar.getInstance();
	  		// The deadline and the start date are stored as epoch milliseconds and split into
	  		// picker fields in the device's time zone.
	  		cal.setTimeInMillis(currentQuiz.getQuizDeadline());
	  		dPSubDeadline.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	  		tPSubDeadline.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
	  		tPSubDeadline.setCurrentMinute(cal.get(Calendar.MINUTE));
			
	  		// set start date
	  		Calendar startDateCalendar = Calendar.getInstance();
	  		startDateCalendar.setTimeInMillis(currentQuiz.getQuizStartDate());
	  		datePickerStartDate.updateDate(startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH));
	  		timePickerStartDate.setCurrentHour(startDateCalendar.get(Calendar.HOUR_OF_DAY));
	  		timePickerStartDate.setCurrentMinute(startDateCalendar.get(Calendar.MINUTE));
			
		} catch (JSONException e) {
			LOG.error("Error parsing currentQuiz json ", e);
		}
		
	}
	 /**
	  * Bound from the layout; finish only marks the activity to close, so the broadcast below is
	  * still sent.
	  */
	 public void onCancelQuizClick(View v) {
		
		 //close current activity
		 finish();	
		 
		 Intent finishQuiz = new Intent();
		 finishQuiz.setAction("finishQuiz");
		 // Receivers registered for the finishQuiz action are notified that the user cancelled
		 // from this screen.
		 sendBroadcast(finishQuiz);
		 
		}
	 
	 /**
	  * The checks run in this order and stop at the first failure with a toast: a non-blank name,
	  * a non-zero time, a non-zero passing score, a name not already used in this space, a
	  * deadline that quizManager accepts, and a deadline after the start.
	  */
	 public void onSettingsDoneClick(View v) {
		 
		 // validate input
		 if(etQuizName.getText().toString().trim().isEmpty()){
			 AlertBuilder.showToast(ctx, getString(R.string.enterQuizName));
		 }else if(npQuizTime.getValue()==0){
			 AlertBuilder.showToast(ctx, getString(R.string.enterQuizTime));
		 }else if(npPassingScore.getValue()==0){
			 AlertBuilder.showToast(ctx, getString(R.string.enterQuizPassingScore));
		 }else{
			 //check if quiz name already exists
			 if(localContentId ==null) localContentId="";
			 if(quizManager.quizNameExists(etQuizName.getText().toString().trim(), localSpaceId, localContentId)){
				 AlertBuilder.showToast(ctx, getString(R.string.quizNameAlreadyExists)+" "+etQuizName.getText().toString().trim()+" "+ getString(R.string.inThisSpace));
			 }else if(!quizManager.IsValidSubmissionDeadline(getQuizDeadLineDate())){	// validate Quiz deadline
				 AlertBuilder.showToast(ctx, getString(R.string.invalidSubDeadline));
			 }else if(getQuizDeadLineDate()<=getQuizStartDate()){// validate quiz start date
				 AlertBuilder.showToast(ctx, getString(R.string.startDateGreaterThanDeadline));
			 }else{
				 String currentQuizStr = BuddyPreferences.getCurrentQuiz();
				 // An empty preference means no quiz is stored yet, so a new object is filled in;
				 // otherwise the stored one is updated, and fields this screen does not edit keep
				 // their values.
				 if(currentQuizStr.isEmpty()){
					 currentQuiz = new CurrentQuiz();
				 }else{
					 try {
						 currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(currentQuizStr));
					 } catch (JSONException e) {
						 LOG.error("Error parsing currentQuiz json ", e);
					 }
				 }
				 
	
				 // save settings			
				 currentQuiz.setQuizName(etQuizName.getText().toString().trim());
				 currentQuiz.setQuizDeadline(getQuizDeadLineDate());
				 currentQuiz.setQuizStartDate(getQuizStartDate());
				 currentQuiz.setQuizTime(npQuizTime.getValue());
				 currentQuiz.setQuizPassingScore(npPassingScore.getValue());
				 // Weight is not shown on this screen and is always saved as 50.
				 currentQuiz.setQuizWeight(50);
				 currentQuiz.setAreResultsPublic(switchPublicResults.isChecked());
				 currentQuiz.setDisplayResults(switchDisplayResults.isChecked());
				 currentQuiz.setRandomizeQuestions(switchRandomQ.isChecked());
				 currentQuiz.setViewModelAnswers(switchShowAnswer.isChecked());
				 
				 //Update CurrentQuiz object in BuddyPrefrences
				 BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());			
				 
				 //close current activity
				 finish();		
					
			 }
			 
		 }
		 
	 }
	 
	 // get Deadline date as timestamp from the date and time pickers
	 private long getQuizDeadLineDate(){
		 
		 // DatePicker and Calendar both count months from zero, so the month is passed on without
		 // an offset.
		 int day = dPSubDeadline.getDayOfMonth();
		 int month = dPSubDeadline.getMonth();
		 int year = dPSubDeadline.getYear();
		 
		 int hourOfDay = tPSubDeadline.getCurrentHour();
		 int minute = tPSubDeadline.getCurrentMinute();
		 
		 Calendar calendar = Calendar.getInstance();
		 // Seconds and milliseconds are zeroed.
		 calendar.set(year, month, day,hourOfDay, minute,0);
		 calendar.set(Calendar.MILLISECOND, 0);
		 
		 LOG.debug("submission date and time: " + calendar.getTime().toString());
		 // The result is epoch milliseconds in the device's time zone, the form updateSettings
		 // reads back into the pickers.
		 long timeStamp = calendar.getTimeInMillis();
		
		 
		 return timeStamp;
	 }
	 
	  /**get start date in timestamp
	   * @return start date as timestamp
	   */
	  private long getQuizStartDate(){
			
			 // Built the same way as the deadline, but from the start date and time pickers.
			 int day = datePickerStartDate.getDayOfMonth();
			 int month = datePickerStartDate.getMonth();
			 int year = datePickerStartDate.getYear();
			 
			 int hourOfDay = timePickerStartDate.getCurrentHour();
			 int minute = timePickerStartDate.getCurrentMinute();
			 
			 Calendar calendar = Calendar.getInstance();
			 // Seconds and milliseconds are zeroed.
			 calendar.set(year, month, day,hourOfDay, minute,0);
			 calendar.set(Calendar.MILLISECOND, 0);
			 LOG.debug("submission date and time: " + calendar.getTime().toString());
			 
			long timeStamp = calendar.getTimeInMillis();
			
			 
			 return timeStamp;
		 }
	 
	 @Override
		public void onBackPressed() {
		 	// The default handling finishes the activity; the broadcast follows only when the
		 	// screen was opened with the cancel button, matching onCancelQuizClick.
		 	super.onBackPressed();
		 	if(showCancelQuizBtn){
		 		Intent finishQuiz = new Intent();
		 		finishQuiz.setAction("finishQuiz");
		 		sendBroadcast(finishQuiz);
		 	}
		}
		
	 
}
