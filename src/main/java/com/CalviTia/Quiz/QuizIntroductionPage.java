/*
 * Shows a summary of one quiz before it starts and lets the user start it or leave it for later.
 * onCreate reads the intent extras, loads the quiz JSON through QuizManager by the contentID extra
 * and parses it into currentQuiz. It then finds the views, fills them and wires the buttons, in
 * that order, because the later steps use the view fields. Start opens QuizViewerActivity with the
 * same contentID, quizMode and localContentId. All three exits (Start, Later and Back) update the
 * content's new flag through Navigator before the page closes.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizIntroductionPage extends Activity {
	private TextView tvQuizTitle;
	private TextView tvTotalGrade;
	private TextView tvQuizTime;
	private TextView tvNoOfQuestions;
	private TextView tvSubmissionDeadline;
	ImageView imgMultipleSubmissions;
	private Button btnLater;
	private Button btnStart;
	
	private int quizMode;
	/**
	 * Key for loading the quiz JSON; distinct from localContentId, which comes from its own extra
	 * and feeds Navigator and isCreatedFromQuizTool.
	 */
	private String quizLocalContentId;
	private Context ctx;
	private Navigator nav;
	private String localContentId;

	private final Logger LOG= LoggerFactory.getLogger(QuizIntroductionPage.class);
	private String jsonFile;
	private QuizManager quizMngr;
	private CurrentQuiz currentQuiz;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		nav = Navigator.getInstance(ctx);
		quizMngr = new QuizManager(ctx);
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx);
		
		setContentView(R.layout.quiz_introduction_page);
		
		currentQuiz = new CurrentQuiz();
		quizLocalContentId = getIntent().getStringExtra("contentID");
		jsonFile = quizMngr.getQuizJSON(quizLocalContentId);
		// Defaults to 0 when the extra is absent and is passed on unchanged to the viewer.
		quizMode = getIntent().getIntExtra("quizMode", 0);
		localContentId = getIntent().getStringExtra("localContentId");
		
		try {
			// On a parse error, only the log records it, and the page is filled from the empty
			// CurrentQuiz created above.
			currentQuiz= CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(jsonFile));
		} catch (JSONException e) {
				LOG.error("Error parsing currentQuiz ", e);
		}
		
		initControls();
		loadDataToView();
		setClickListeners();
	}
	
	private void initControls() {
		tvQuizTitle = (TextView) findViewById(R.id.quiz_introduction_tvQuizTitle);
		tvTotalGrade = (TextView) findViewById(R.id.quiz_introduction_tvTotalGrade);
		tvQuizTime = (TextView) findViewById(R.id.quiz_introduction_tvQuizTime);
		tvNoOfQuestions = (TextView) findViewById(R.id.quiz_introduction_tvNoOfQuestions);
		tvSubmissionDeadline = (TextView) findViewById(R.id.quiz_introduction_tvSubmissionDeadline);
		imgMultipleSubmissions = (ImageView) findViewById(R.id.quiz_introduction_imgMultipleSubmission);
		btnLater = (Button) findViewById(R.id.quiz_introduction_btnLater);
		btnStart = (Button) findViewById(R.id.quiz_introduction_btnStart);
	}

	private void setClickListeners() {
		btnLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both "Later" and Back mark the content as still new ("true"); only Start marks
				// it "false". The update is skipped when localContentId is missing or empty.
				if(localContentId != null && !localContentId.isEmpty())
					nav.updateIsNewContentByLocalId(Integer.parseInt(localContentId), "true");
				finish();
			}
		});
		btnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent previewIntent = new Intent(ctx,QuizViewerActivity.class);
				previewIntent.putExtra("contentID",quizLocalContentId);
				previewIntent.putExtra("quizMode",quizMode);
				previewIntent.putExtra("localContentId", localContentId);
				startActivity(previewIntent);
				// A non-empty localContentId must hold a decimal integer, or parseInt throws
				// NumberFormatException here and in the other two exits.
				if(localContentId != null && !localContentId.isEmpty())
					nav.updateIsNewContentByLocalId(Integer.parseInt(localContentId), "false");
				// Finishing after startActivity removes this page, so Back from the viewer does
				// not return to it.
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if(localContentId != null && !localContentId.isEmpty())
			nav.updateIsNewContentByLocalId(Integer.parseInt(localContentId), "true");
		super.onBackPressed();
	}

	private void loadDataToView() {
		tvQuizTitle.setText(currentQuiz.getQuizName());
		tvTotalGrade.setText(currentQuiz.getTotalGrade()+"");
		LOG.debug("");
		// quizTime is read as minutes: e.g. 135 gives hours 2 and mins 15, shown as "02:15"; hours
		// has no cap, so 1500 gives "25:00".
		long mins = (currentQuiz.getQuizTime()%60);
		long hours = (currentQuiz.getQuizTime()/60);
		
		String result = String.format("%02d:%02d", hours,mins);
		tvQuizTime.setText(result);
		tvNoOfQuestions.setText(currentQuiz.getQuestions().size()+"");
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		// The deadline is read as epoch milliseconds and shown in the device's default time zone
		// as day-month-year with 24-hour time.
		String deadline = sdf.format(new Date(currentQuiz.getQuizDeadline()));
		tvSubmissionDeadline.setText(deadline);
		
		// The icon follows isCreatedFromQuizTool for localContentId: true shows the trials-allowed
		// drawable, false the not-allowed one.
		boolean multipleSubmission = quizMngr.isCreatedFromQuizTool(localContentId);
		if(multipleSubmission)
			imgMultipleSubmissions.setImageDrawable(getResources().getDrawable(R.drawable.quiz_trials_allowed));
		else 
			imgMultipleSubmissions.setImageDrawable(getResources().getDrawable(R.drawable.quiz_trials_not_allowed));
		
	}
}
