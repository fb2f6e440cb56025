/*
 * Shows one stored true/false question with two radio buttons and writes the chosen answer and its
 * score back to the stored quiz. quizMode and questionPos come only from the setters, so both have
 * to be set before the view is created. In model-answer mode the buttons show the correct answer
 * and are disabled; otherwise they show the user's earlier answer. getAnswer stores "true",
 * "false" or an empty string, and getUserScore compares that value with the correct answer's text
 * ignoring case. Both methods re-read the quiz from BuddyPreferences and save the whole quiz
 * again, so getAnswer has to run before getUserScore.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrueFalseQuestionViewerFragment extends Fragment
{

	RadioButton radioTrue, radioFalse;
	final Logger LOG = LoggerFactory
			.getLogger(TrueFalseQuestionViewerFragment.class);

	private int quizMode;

	CurrentQuiz currentQuiz;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.true_false_viewer_layout,
				container, false);

		// If the stored JSON fails to parse, this empty CurrentQuiz is what the lookups below run
		// against.
		currentQuiz = new CurrentQuiz();
		radioTrue = (RadioButton) view.findViewById(R.id.radioTrueViewer);
		radioFalse = (RadioButton) view.findViewById(R.id.radioFalseViewer);
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}


		LOG.debug(String.format("TrueFalseFragmentViewer started with questionPos: %d", getQuestionPos()));

		if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) { // reviewing answers mode

			for (int i = 0; i < ((TrueOrFalseQuestion) currentQuiz
					.getQuestions().get(getQuestionPos())).getAnswers().size(); i++) {

				// An answer whose text is "true" in any case sets radioTrue from its correct flag,
				// and any other text sets radioFalse.
				if (((TrueOrFalseQuestion) currentQuiz
						.getQuestions().get(getQuestionPos())).getAnswers()
						.get(i).getText().trim().equalsIgnoreCase("true")) {
					radioTrue
							.setChecked(((TrueOrFalseQuestion) currentQuiz
									.getQuestions().get(getQuestionPos()))
									.getAnswers().get(i).isCorrect());
				} else {
					radioFalse
							.setChecked(((TrueOrFalseQuestion) currentQuiz
									.getQuestions().get(getQuestionPos()))
									.getAnswers().get(i).isCorrect());
				} // end if
			} // end for
			// Disabled so the correct answer can be seen but not changed.
			radioFalse.setEnabled(false);
			radioTrue.setEnabled(false);
		} // end if
		else {

			// restore the user's previous answer, if any

			if (((TrueOrFalseQuestion) currentQuiz.getQuestions().get(
					getQuestionPos())).getUserAnswer().equals("true")) {

				// The stored answer is compared case-sensitively with the lowercase values that
				// getAnswer writes; any other value leaves both buttons unchecked.
				radioTrue.setChecked(true);
				radioFalse.setChecked(false);

			} else if (((TrueOrFalseQuestion) currentQuiz.getQuestions().get(
					getQuestionPos())).getUserAnswer().equals("false")) {
				radioFalse.setChecked(true);
				radioTrue.setChecked(false);
			} else {
				radioTrue.setChecked(false);
				radioFalse.setChecked(false);
			}
		}// end else
		QuizViewerActivity.fragCreated = true;
		return view;
	}// onCreateView

	public void getAnswer() {
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					BuddyPreferences.getCurrentQuiz()));

			String userAnswer = "";
			// If neither button is checked, the stored answer becomes an empty string.
			if (radioTrue.isChecked()) {
				userAnswer = "true";
			} else if (radioFalse.isChecked()) {
				userAnswer = "false";
			}

			((TrueOrFalseQuestion) currentQuiz.getQuestions().get(
					getQuestionPos())).setUserAnswer(userAnswer);
			// If an exception occurs before this write, it is only logged and the stored quiz
			// stays as it was.
			BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());

		}catch (JSONException e) {
			LOG.warn("getAnswer JSONException : "+e);
		}
		catch (ClassCastException e){
			LOG.error("getAnswer ClassCastException : "+e);
			}
		catch (Exception e) {
			LOG.error("getAnswer Exception : "+e);

		}

	} // end getAnswer

	public void getUserScore() {
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String correctAnswer = "";
		// The break means the first answer flagged correct supplies the text to compare.
		for (int i = 0; i < ((TrueOrFalseQuestion) currentQuiz.getQuestions()
				.get(getQuestionPos())).getAnswers().size(); i++) {

			if (((TrueOrFalseQuestion) currentQuiz
					.getQuestions().get(getQuestionPos())).getAnswers().get(i)
					.isCorrect()) {

				correctAnswer = ((TrueOrFalseQuestion) currentQuiz
						.getQuestions().get(getQuestionPos())).getAnswers()
						.get(i).getText();

				break;
			}
		}

		int userScore = 0;
		// Case is ignored, so an answer text of "True" matches a stored "true" and earns the
		// question's full grade; anything else scores 0.
		if (((TrueOrFalseQuestion) currentQuiz.getQuestions().get(
				getQuestionPos())).getUserAnswer().equalsIgnoreCase(
				(correctAnswer)))
			userScore = currentQuiz.getQuestions().get(
					getQuestionPos()).getGrade();

		currentQuiz.getQuestions().get(getQuestionPos())
				.setUserScore(userScore);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}

	public int getQuestionPos() {
		return questionPos;
	}

	public void setQuestionPos(int questionPos) {
		this.questionPos = questionPos;
	}

	private int questionPos;

	public int getQuizMode() {

		return quizMode;
	}

	public void setQuizMode(int quizMode) {
		this.quizMode = quizMode;
	}

}
