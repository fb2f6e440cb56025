/*
 * Shows which topics a learner should revise after a quiz, then ends the quiz flow. onCreate
 * rebuilds the current quiz from the JSON stored in BuddyPreferences and right-aligns the page
 * when any question title is Arabic. It then fills a bulleted list with the distinct aims of
 * questions that were not given full marks. The Done button and Back both finish the page and
 * broadcast the "finishQuiz" action.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RevisionPage extends Activity {

	TextView txtRevisionTitle;
	TextView txtRevisionPoints;
	Button btnDone;
	CurrentQuiz currentQuiz;
	/**
	 * The activity itself serves as context, so the locale can be switched before the layout is
	 * inflated.
	 */
	private Context ctx = this;
	final Logger LOG = LoggerFactory.getLogger(RevisionPage.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx);
		setContentView(R.layout.quiz_revision_layout);
		
		txtRevisionPoints=(TextView)findViewById(R.id.txtRevisionPoints);
		txtRevisionTitle=(TextView)findViewById(R.id.txtRevisionTitle);
		btnDone=(Button)findViewById(R.id.btnDoneRevision);
		try {
			// On a parse failure the error is only logged and onCreate carries on.
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			LOG.error("Error parsing currentQuiz: ", e);
		}
		setViewLanguage();
		btnDone.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			 	// finish only schedules closing, so the broadcast below is still sent from this
			 	// activity.
			 	finish();
	        	Intent finishQuiz=new Intent();
	        	finishQuiz.setAction("finishQuiz");
	        	sendBroadcast(finishQuiz);
		}});
		updateRevisionPoints();
	}

	private void updateRevisionPoints() {

		String questionAims = "";
		ArrayList<String> dupAims = new ArrayList<String>();
		for (int i = 0; i < currentQuiz.getQuestions().size(); i++) {
			// A question counts when its user score differs from its grade and its trimmed aim is
			// neither empty nor the literal text "null".
			if (currentQuiz.getQuestions().get(i).getUserScore() != currentQuiz
					.getQuestions().get(i).getGrade()
					&& currentQuiz.getQuestions().get(i).getQuestionAim() != null
					&& !currentQuiz.getQuestions().get(i).getQuestionAim()
							.trim().equals("")
					&& !currentQuiz.getQuestions().get(i).getQuestionAim()
							.trim().equals("null")) {

				dupAims.add(currentQuiz.getQuestions().get(i).getQuestionAim()
						.trim());
			}
		}
		
		// The set drops repeats after trimming: aims " fractions", "fractions " and "decimals"
		// give two entries, in no fixed order.
		Set<String> setAims=new HashSet<String>(dupAims);
		LOG.debug(String.format("QuestionAim Set %s ", setAims.toString()));
		ArrayList<String> aims = new ArrayList<String>(setAims);
		for (int i = 0; i < aims.size(); i++) {
			
				// Each aim becomes a large bullet, the text and a line break.
				questionAims += "<font size=\"25\">&#8226;</font>  " + aims.get(i) + "<br/>";
			}
		
		// With no qualifying aims the list is set to empty text.
		txtRevisionPoints.setText(Html.fromHtml(questionAims));

	}

	private void setViewLanguage() {
		boolean isArabic = false;
		// The first Arabic question title is enough to switch the whole page.
		for (int i = 0; i < currentQuiz.getQuestions().size(); i++) {
			if (TextValidator.isArabic(currentQuiz.getQuestions().get(i)
					.getQuestionTitle().trim())) {
				isArabic = true;
				break;
			}
		}
		if (isArabic) {
			txtRevisionTitle.setText(getString(R.string.toBeRevisedArabic));
			// One params object goes to both views, right-aligning each with a 20-pixel right
			// margin.
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams.gravity = Gravity.RIGHT;
			lparams.rightMargin = 20;

			txtRevisionTitle.setLayoutParams(lparams);
			txtRevisionPoints.setLayoutParams(lparams);

		}
	}
	@Override
	public void onBackPressed() {
		
		finish();
    	// Matches the Done button, so leaving by Back also ends the quiz flow.
    	Intent finishQuiz=new Intent();
    	finishQuiz.setAction("finishQuiz");
    	sendBroadcast(finishQuiz);

	}

}
