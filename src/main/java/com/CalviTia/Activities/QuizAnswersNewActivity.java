/*
 * Shows one student's answers to a quiz in a dimmed, dialog-style window and lets the grader score
 * the questions that need manual grading. onCreate reads the student name, score and ids from the
 * launching Intent and starts GetQuizAnswers. That task fetches the answers off the UI thread,
 * puts manual-grading questions first in sortedQuestions and then binds the list. The same
 * Question objects go to the adapter and are later read by onSubmitGradesClick, which checks and
 * totals the scores and starts SubmitGrades. SubmitGrades posts the grades, broadcasts
 * "refreshQuizUsers" and closes the window.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Adapters.QuestionsAdapter;
import com.CalviTia.Entities.Question;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Wrappers.QuestionWrapper;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizAnswersNewActivity extends Activity {

	final Logger LOG = LoggerFactory.getLogger(QuizAnswersNewActivity.class);

	String quizID;
	String userID;
	Context ctx;
	Button submitGradesBtn, btnCancel;
	ServerRequests serverReq;
	private ListView questionsList;
	QuestionsAdapter adapter;
	/**
	 * Filled only by GetQuizAnswers, with manual-grading questions first and the rest after; the
	 * adapter shows this list and submission reads it.
	 */
	List<Question> sortedQuestions;
	ProgressBar quizAnswersProgressBar;
	TextView txtUserName, txtUserScore,txtFullGrade;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		View v = LayoutInflater.from(ctx).inflate(
				R.layout.quiz_questions_answers_layout, null);
		WindowManager.LayoutParams layoutParams = this.getWindow()
				.getAttributes();
		// FLAG_DIM_BEHIND is what makes dimAmount take effect, so the screen underneath stays
		// visible at half brightness.
		layoutParams.dimAmount = 0.5f;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		setContentView(v, layoutParams);
		// Touching outside the window closes it without saving anything.
		setFinishOnTouchOutside(true);
		serverReq = new ServerRequests(ctx);
		sortedQuestions = new ArrayList<Question>();
		questionsList = (ListView) findViewById(R.id.listview_QuizAnswers);
		submitGradesBtn = (Button) findViewById(R.id.submitGradesBtn);
		btnCancel = (Button)findViewById(R.id.quizAnswersCancelBtn);
		txtUserName = (TextView)findViewById(R.id.txtQuizAnswersUserName);
		txtUserScore = (TextView)findViewById(R.id.txtQuizAnswersUserScore);
		txtFullGrade = (TextView)findViewById(R.id.txtQuizAnswersFullGrade);
		String studentName = getIntent().getStringExtra(
				"studentName");
		String quizFullGrade = getIntent().getStringExtra("fullGrade");
		String userScore = getIntent().getStringExtra("userScore");
		LOG.debug(String.format("userScre %s", userScore));
		// Throws if the extra is missing or not numeric; a value such as "7" is shown as "7.0".
		Double userScoreDouble = Double.parseDouble(userScore);
		userID = getIntent().getStringExtra("userID");
		quizID = getIntent().getStringExtra("quizID");
		txtUserName.setText(studentName);
		txtFullGrade.setText("/" + quizFullGrade);
		txtUserScore.setText(String.valueOf(userScoreDouble));
		quizAnswersProgressBar = (ProgressBar) findViewById(R.id.progress_bar_quizAnswers);
		// Started last so every view that onPostExecute touches is already assigned.
		new GetQuizAnswers().execute();
	}

	/**
	 * The button only reads Save when GetQuizAnswers found a question needing manual grading;
	 * otherwise the same button just closes the window.
	 */
	public void onSubmitGradesClick(View v) {
		if (((Button) v).getText().equals(getString(R.string.save))) {
			double totalScore = 0;
			int ungradedQues = 0;
			for (int i = 0; i < sortedQuestions.size(); i++) {
				// A blank score counts as ungraded, not as zero, so a single blank blocks
				// submission.
				if (sortedQuestions.get(i).getUserScore().trim().isEmpty()) {
					ungradedQues++;
				} else {
					// The entered score is checked against the question's grade, parsed as an
					// integer; for example 6.5 against "5" shows a toast and aborts the whole
					// submit, so nothing is sent.
					if (Double.parseDouble(sortedQuestions.get(i)
							.getUserScore().trim()) > Integer
								.parseInt(sortedQuestions.get(i)
										.getQuestionGrade().trim())) { 
						AlertBuilder.showToast(ctx, getString(R.string.questionGradeGreaterThanTotal));
						return;
					}

					if (Double.parseDouble(sortedQuestions.get(i).getUserScore().trim()) > Integer
							.parseInt(sortedQuestions.get(i).getQuestionGrade()
									.trim())) {
						AlertBuilder.showToast(ctx, getString(R.string.questionGradeFraction));
						return;
					}

					// Sums every question with a score, auto-graded ones included; for example 3
					// and 2.5 give 5.5, which is sent as "5.5".
					totalScore += Double.parseDouble(sortedQuestions.get(i).getUserScore());
				}
			}
			LOG.debug(String.format("total score: %f", totalScore));
			// For example, two blank questions give the toast "2 " followed by the message, and
			// nothing is submitted.
			if (ungradedQues > 0) {
				AlertBuilder.showToast(ctx, ungradedQues + " "
						+ getString(R.string.questionsNeedGrading));
			} else {
				String questionsJSON = QuestionWrapper.wrapQuestionsListToJSON(sortedQuestions).toString();
				new SubmitGrades(String.valueOf(totalScore), questionsJSON)
						.execute();
			}
		} else {
			finish();
		}
	}

	public void onCancelClick(View v) {
		finish();
	}

	public class SubmitGrades extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		String totalScore;
		String questionsJSON;

		public SubmitGrades(String totalScore , String questionsJSON) {
			this.totalScore = totalScore;
			this.questionsJSON = questionsJSON;
			this.pd = ProgressDialog.show(ctx,
					getString(R.string.submittingGrade),
					getString(R.string.pleaseWait), true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs off the UI thread; a null result is treated as failure in onPostExecute.
			String result = serverReq.gradeQuiz(quizID, userID, totalScore,"","",questionsJSON,"0");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result != null) {
				AlertBuilder.showToast(ctx,
						getString(R.string.gradesSubmitted));
			} else {
				AlertBuilder.showToast(ctx,
						getString(R.string.sorrySomethingWrongTryAgain));
			}
			// The broadcast goes out whether or not the submit succeeded, so the quiz users screen
			// reloads its list before this window closes.
			Intent i = new Intent();
			i.setAction("refreshQuizUsers");
			sendBroadcast(i);
			finish();
		}

	}

	public class GetQuizAnswers extends AsyncTask<String, String, String> {
		/**
		 * Set on the background thread and read in onPostExecute, which runs after doInBackground
		 * finishes.
		 */
		boolean found = false;
		@Override
		protected String doInBackground(String... params) {
			// getQuizAnswers
			List<Question> questions = serverReq.getUserAnswerOnQuiz(userID,
					quizID);
			for (int i = 0; i < questions.size(); i++) {
				// By operator precedence this is type 5 always, or type 6 only when it is not
				// auto-graded.
				if (Integer.parseInt(questions.get(i).getQuestionType()) == 5
						|| (Integer.parseInt(questions.get(i).getQuestionType()) == 6)
						&& questions.get(i).isAutoGraded() != true) {
					// A stored "0.0" on these questions is shown blank, so it counts as ungraded
					// until the grader enters a score; other spellings such as "0" are kept.
					if(questions.get(i).getUserScore().trim().equals("0.0")){
						questions.get(i).setUserScore("");
					}
					sortedQuestions.add(questions.get(i));
					found = true;
				}
				LOG.debug(String.format("userScre %s", questions.get(i).getUserScore()));
			}

			// This test is the exact negation of the first loop's, so each question is added once,
			// manual ones first, each group in server order.
			for (int i = 0; i < questions.size(); i++) {
				if (Integer.parseInt(questions.get(i).getQuestionType()) != 5
						&& ((Integer.parseInt(questions.get(i).getQuestionType()) != 6)
								|| questions.get(i).isAutoGraded())) {
					sortedQuestions.add(questions.get(i));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			quizAnswersProgressBar.setVisibility(View.GONE);
			if(found){
				submitGradesBtn.setText(getString(R.string.save));
				btnCancel.setVisibility(View.VISIBLE);
			}
			adapter = new QuestionsAdapter(ctx, sortedQuestions);
			questionsList.setAdapter(adapter);
		}
	}
}
