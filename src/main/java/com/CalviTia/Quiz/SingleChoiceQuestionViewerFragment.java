/*
 * Shows one stored single-choice question as a column of answer rows and writes the chosen answer
 * and its score back to the stored quiz. onCreateView parses the quiz JSON from BuddyPreferences,
 * takes the question at questionPos and calls initializeView, which calls onAddAnswer once per
 * answer. Each row is a horizontal LinearLayout holding a RadioButton at child 0 and a TextView at
 * child 1, and every method that reads the selection indexes into that layout. getAnswer and
 * getUserScore each re-read the quiz from preferences, change one question and save the whole quiz
 * again. getUserScore scores the stored user answer, so getAnswer has to run first for the score
 * to reflect what is checked on screen.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleChoiceQuestionViewerFragment extends Fragment {

	/**
	 * Tag given to the next radio button; it starts at 1, grows by one per row and is never reset,
	 * so rows built on this instance get tags 1, 2, 3 and so on in the order they were added.
	 */
	int tagIndex = 1;

	final Logger LOG = LoggerFactory.getLogger(SingleChoiceQuestionViewerFragment.class);

	private Context ctx;
	private int quizMode;
	CurrentQuiz currentQuiz;


	public SingleChoiceQuestionViewerFragment() {
		super();
	}

	public SingleChoiceQuestionViewerFragment(Context ctx) {
		super();
		this.ctx = ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// ctx is null when the no-argument constructor was used, so the hosting activity is used
		// instead.
		if (ctx == null)
			ctx = getActivity();
		// Restores position and mode saved by onSaveInstanceState; the current field values are
		// the fallback when a key is missing.
		if (savedInstanceState != null) {
			questionPos = savedInstanceState.getInt("questionPos", questionPos);
			quizMode = savedInstanceState.getInt("quizMode", quizMode);
		}

		View view = inflater.inflate(R.layout.single_choice_question_viewer_fragment, container, false);
		parentLayout = (LinearLayout) view.findViewById(R.id.singleChoiceQuestionViewerLayout);


		// If the stored JSON fails to parse, this empty CurrentQuiz is what the lookup below runs
		// against.
		currentQuiz = new CurrentQuiz();
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LOG.debug(String.format("SingleChoiceQuestionViewerFragment started with questionPos: %d", getQuestionPos()));

		SingleChoiceQuestion currentQ = new SingleChoiceQuestion();
		// The cast requires the question at questionPos to be a SingleChoiceQuestion; any other
		// type throws ClassCastException here.
		currentQ = (SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos());

		initializeView(currentQ);
		QuizViewerActivity.fragCreated = true;
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are needed to rebuild the same question in the same mode after the fragment
		// is recreated.
		outState.putInt("questionPos", questionPos);
		outState.putInt("quizMode", quizMode);
	}

	public int getQuestionPos() {
		return questionPos;
	}

	public void setQuestionPos(int questionPos) {
		this.questionPos = questionPos;
	}

	/**
	 * Holds one row per answer, in answer order, so child j shows answer j.
	 */
	LinearLayout parentLayout;

	private int questionPos;

	// Adds one answer row: a radio button followed by the answer text
	public void onAddAnswer() {
		// The row is built with the radio button first and the text second; getAnswer,
		// initializeView and the click listener all depend on those child positions.
		LinearLayout answerLayout = new LinearLayout(ctx);
		answerLayout.setOrientation(LinearLayout.HORIZONTAL);
		answerLayout.setPadding(10, 10, 10, 10);
		LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		answerLayout.setLayoutParams(lparams);

		TextView answerText = new TextView(ctx);
		LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		answerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		answerText.setTextColor(Color.parseColor("#81929a"));
		// Weight 1 makes the answer text take the row's remaining width beside the radio button.
		params2.weight = 1.0f;
		answerText.setLayoutParams(params2);
		answerText.setGravity(Gravity.LEFT);

		RadioButton answerRadioBtn = new RadioButton(ctx);
		// The tag identifies this button, so the click listener can tell it apart from the other
		// rows.
		answerRadioBtn.setTag(tagIndex);
		tagIndex++;
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		answerRadioBtn.setLayoutParams(params);
		answerRadioBtn.setGravity(Gravity.LEFT);
		answerRadioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) v; // get clicked radio button
				// Check state

				if (rb.isChecked()) {

					// The buttons are not in a RadioGroup, so single choice is kept by hand: every
					// row whose button tag differs from the clicked one is unchecked.
					for (int index = 0; index < parentLayout.getChildCount(); index++) {
						if (((RadioButton) ((LinearLayout) parentLayout.getChildAt(index)).getChildAt(0))
								.getTag() != ((RadioButton) v).getTag()) {
							((RadioButton) ((LinearLayout) parentLayout.getChildAt(index)).getChildAt(0))
									.setChecked(false); // each radio button that is not clicked is
														// unchecked
						}
					}
				}
			}
		});
		// In model-answer mode the button only displays the correct answer and cannot be changed.
		if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS)
			answerRadioBtn.setEnabled(false);
		answerLayout.addView(answerRadioBtn);
		answerLayout.addView(answerText);

		// Rows are appended, so a row's child index equals the order in which onAddAnswer was
		// called.
		parentLayout.addView(answerLayout);
	}

	/**
	 * Reads the fresh quiz so that only this question's user answer changes before the whole quiz
	 * is written back.
	 */
	public void getAnswer() {
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String userAnswer = "";

		// The loop runs over the stored answer count and assumes parentLayout has at least that
		// many rows; the first checked row wins, and if none is checked the answer is saved as an
		// empty string.
		for (int i = 0; i < ((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size(); i++) {
			if (((RadioButton) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).isChecked()) {

				userAnswer = ((TextView) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).getText().toString().trim();
				break;
			}
		}
		((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).setUserAnswer(userAnswer);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());

	} // end getAnswer

	/**
	 * Compares the stored user answer with the correct answer text and saves the question's grade
	 * or 0 as its score.
	 */
	public void getUserScore() {
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// If several answers are marked correct, the loop has no break, so the last one's text is
		// used; if none is, this stays empty and only an empty user answer matches it.
		String correctAnswer = "";
		// get correct answer
		for (int i = 0; i < ((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size(); i++) {
			if (((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos()))
					.getAnswers().get(i).isCorrect()) {
				correctAnswer = ((SingleChoiceQuestion) currentQuiz.getQuestions()
						.get(getQuestionPos())).getAnswers().get(i).getText().toString().trim();
			}
		}
		// get user answer
		int userScore = 0;
		String userAnswer = ((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getUserAnswer();
		// The match ignores case, so with correct text "Paris" a stored answer of "paris" earns
		// the question's full grade, while any other text leaves the score at 0.
		if (userAnswer.equalsIgnoreCase(correctAnswer))
			userScore = ((SingleChoiceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getGrade();

		currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(userScore);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}

	/**
	 * Builds one row per answer and then checks radio buttons according to the current mode;
	 * quizMode must already be set.
	 */
	public void initializeView(SingleChoiceQuestion currentQuestion) {
		for (int j = 0; j < currentQuestion.getAnswers().size(); j++) {
			onAddAnswer();

			((TextView) ((LinearLayout) parentLayout.getChildAt(j)).getChildAt(1)).setText(currentQuestion
					.getAnswers().get(j).getText());

			// In model-answer mode each row's button is checked exactly when its answer is flagged
			// correct.
			if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {// review question and answers mode
				if (currentQuestion.getAnswers().get(j).getText().trim()
						.equalsIgnoreCase(((TextView) ((LinearLayout) parentLayout.getChildAt(j)).getChildAt(1)).getText().toString().trim())) {
					((RadioButton) ((LinearLayout) parentLayout.getChildAt(j)).getChildAt(0))
							.setChecked(currentQuestion.getAnswers().get(j).isCorrect());
				}
			} else {
				// restore the user's previous answer, if any
				if (!currentQuestion.getUserAnswer().isEmpty()
						&& (currentQuestion.getUserAnswer().trim()
								.equalsIgnoreCase(((TextView) ((LinearLayout) parentLayout.getChildAt(j)).getChildAt(1)).getText().toString().trim()))) {
					((RadioButton) ((LinearLayout) parentLayout.getChildAt(j)).getChildAt(0)).setChecked(true);
				} // end if
			} // end if
		} // end for
	}

	public int getQuizMode() {
		return quizMode;
	}

	/**
	 * Takes effect only if it is called before onCreateView, because row building reads it.
	 */
	public void setQuizMode(int quizMode) {
		this.quizMode = quizMode;
	}

}
