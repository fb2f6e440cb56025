package com.CalviTia.Quiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the result of the current quiz stored in BuddyPreferences. Leaving by Done without
 * revision, or by Back, broadcasts "finishQuiz".
 */
public class QuizResultsPage extends Activity {

	final Logger LOG = LoggerFactory.getLogger(QuizResultsPage.class);
	TextView txtResultsTitle, txtResultsSecondTitle, txtQuestionsNo, txtCorrect,txtInCorrect, txtToBeGraded, txtTotalResult;
	Button btnDone;
	Context ctx;
	QuizManager quizManager;
	CurrentQuiz currentQuiz;
	int correctCount;
	int toBeGraded;
	double totalGrade;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// The locale is switched before setContentView so the layout's strings use it.
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx); // change locale setting
		setContentView(R.layout.quiz_resuslts_page_layout);
		quizManager = new QuizManager(ctx);
		initUI();
		
		// get current quiz
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			LOG.error("Error parsing currentQuiz: ",e);
		}
		
		// get user total grade 
		totalGrade =  quizManager.getUserTotalGradeInQuiz(currentQuiz);
		//formatting 2 decimals number
		DecimalFormat twoDForm = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		// With Locale.ENGLISH the decimal separator is always '.', so Double.valueOf can parse the
		// text. For example, 7.456 becomes "7.46" and then 7.46.
		twoDForm.applyPattern("#.##");
		double decimalGrade = Double.valueOf(twoDForm.format(totalGrade));
		
		//set total grade
		txtTotalResult.setText(decimalGrade + "/" + currentQuiz.getTotalGrade());
		updateResultsMessage();
		updateQuestionNumbers();
		
		
	
	}

	/**initializes user interface*/
	public void initUI(){
		txtResultsTitle = (TextView) findViewById(R.id.txtResultsTitle);
		txtResultsSecondTitle = (TextView) findViewById(R.id.txtResultsSecondTitle);
		txtQuestionsNo = (TextView) findViewById(R.id.txtQuestionsNo);
		txtCorrect = (TextView) findViewById(R.id.txtCorrectQuestionsNo);
		txtInCorrect = (TextView) findViewById(R.id.txtWrongQuestionsNo);
		txtToBeGraded = (TextView) findViewById(R.id.txtToBeGradedQuestionsNo);
		txtTotalResult = (TextView) findViewById(R.id.txtQuizTotalResult);
		btnDone = (Button) findViewById(R.id.btnDoneResults);
		
		
	}
		
	private void updateResultsMessage(){
		
		// A grade of 0 always fails, even with a passing score of 0. Otherwise the threshold is
		// totalGrade × score / 100, for example 20 × 50 / 100 = 10.0.
		boolean passed=false;
		
		// set the quiz either passed/failed
		if(totalGrade==0) passed= false;
		else if (totalGrade >= (currentQuiz.getTotalGrade()*currentQuiz.getQuizPassingScore()/100.0)) passed = true;
		
		// get ungraded questions number (essay, or complete questions not graded automatically)
		int noOfUngradedQuestions=0;
		// Essays (type 5) and complete questions (type 6) that are not auto-graded need manual
		// grading. The cast assumes every type 6 is a CompleteQuestion.
		for (int i = 0; i<currentQuiz.getQuestions().size(); i++)    
		{
			if(currentQuiz.getQuestions().get(i).getType() == 5 || 
			(currentQuiz.getQuestions().get(i).getType() == 6 && !((CompleteQuestion)currentQuiz.getQuestions().get(i)).isAutomaticallyGraded()))
			{
				noOfUngradedQuestions = noOfUngradedQuestions + 1;
			}	
		}
		
		// update results for user
		if(noOfUngradedQuestions==0){
			// Pass or fail is shown only when every question is graded. Otherwise a "waiting"
			// message replaces it.
			if (passed){
				txtResultsTitle.setText(getString(R.string.youPassed));
				txtResultsSecondTitle.setText(getString(R.string.congrats));
			}else{
				txtResultsTitle.setText(getString(R.string.youFailed));
				txtResultsSecondTitle.setText(getString(R.string.hardLuck));
			}
		}
		else //waiting essay questions grade
		{
			txtResultsTitle.setText(getString(R.string.quizFinished));
			txtResultsSecondTitle.setText(getString(R.string.waitingForFullGrades));
		}
		
	
	}
	
	
	private void updateQuestionNumbers(){
		
		// update question numbers
		txtQuestionsNo.setText(""+currentQuiz.getQuestions().size());
		txtToBeGraded.setText("0");
		correctCount=0;
		toBeGraded=0;
		// compute number of correct/toBeGraded questions
		for (int i = 0; i<currentQuiz.getQuestions().size(); i++)    
		{
			// A question counts as correct only when its score equals the full grade exactly.
			// Partial credit counts as wrong.
			if(currentQuiz.getQuestions().get(i).getUserScore()==currentQuiz.getQuestions().get(i).getGrade()){
				correctCount++;
			}
			if(currentQuiz.getQuestions().get(i).getType() == 5 || 
					(currentQuiz.getQuestions().get(i).getType() == 6 && !((CompleteQuestion)currentQuiz.getQuestions().get(i)).isAutomaticallyGraded()))
			{
				toBeGraded++;
			}	
		}	
		
		txtCorrect.setText(""+correctCount);
		// Wrong = total − correct − awaiting grading. For example, 10 − 6 − 2 = 4.
		txtInCorrect.setText(String.valueOf((currentQuiz.getQuestions().size() - correctCount - toBeGraded)));
		txtToBeGraded.setText(""+toBeGraded);
		
		//check if there is a link to revise the quiz
		//display next button only if there are wrong answers
		if((correctCount+ toBeGraded< currentQuiz.getQuestions().size())&&(!currentQuiz.getQuestions().get(0).getQuestionAim().equals(""))){
			// The "next" label means a revision step follows. It requires some wrong answer and a
			// non-empty aim on the first question.
			btnDone.setText(getString(R.string.next));
		}else{
			btnDone.setText(getString(R.string.done));
		}
	}
	
		
	 /**
	  * Opens RevisionPage when some answer is wrong and any question has an aim. Otherwise it
	  * broadcasts "finishQuiz". The page closes either way.
	  */
	 public void onDoneClick(View v) {
		 
		 // check if the quiz contains aims for revision
		 boolean containsAims =false;
		 for (int i = 0; i<currentQuiz.getQuestions().size(); i++)    
		 {
			 // The literal string "null" is treated the same as a missing aim.
			 if(currentQuiz.getQuestions().get(i).getQuestionAim()!=null &&
				!currentQuiz.getQuestions().get(i).getQuestionAim().equals("") && 
				!currentQuiz.getQuestions().get(i).getQuestionAim().equals("null") )
			 {
				 containsAims=true;
				 break;
			 }		 
		 }
		 
		//goto revision page if exists
		if((correctCount+ toBeGraded<currentQuiz.getQuestions().size())&&containsAims){
			
			Intent i = new Intent(this, RevisionPage.class);
			startActivity(i);
			
		} else { // the quiz finished
			
			Intent finishQuiz = new Intent();
			finishQuiz.setAction("finishQuiz");
			// The action string must match the one receivers register for.
			sendBroadcast(finishQuiz);
					
		}
		
		//close current activity
		finish();
	 }
	 
	 @Override
		public void onBackPressed() {
		 // Back always ends the quiz flow and skips revision.
		 super.onBackPressed();
         Intent finishQuiz = new Intent();
         finishQuiz.setAction("finishQuiz");
         sendBroadcast(finishQuiz);

	 }
	 
}
