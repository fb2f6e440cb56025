/*
 * Shows one multi-blank question from the quiz stored as JSON in BuddyPreferences, with one row
 * per blank holding a label and an input field. onCreateView parses the stored quiz, takes the
 * question at questionPos and hands it to initializeView, which fills or locks each field
 * according to quizMode. getAnswer and getUserScore each re-read the stored quiz, change only the
 * question at questionPos and write the whole quiz back. setQuestionPos and setQuizMode therefore
 * have to be called before the view is created. The field for blank i is found as child i of
 * layoutCompleteViewer, so the rows must stay in answer order.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * question viewer for multi-blank question.
 */
public class CompleteQuestionViewerFragment extends Fragment {
	
	final Logger LOG = LoggerFactory.getLogger(CompleteQuestionViewerFragment.class);
	Context ctx;
	LinearLayout layoutCompleteViewer;
	TextView txtNoModelAnswer;
	/**
	 * Index into the quiz's question list, and the only link between this fragment and its
	 * question in every method below.
	 */
	private int questionPos;
	
	CurrentQuiz currentQuiz;
	/**
	 * Compared only against QuizManager.MODE_SHOW_MODEL_ANSWERS; every other value is treated as
	 * normal answering.
	 */
	private int quizMode;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ctx = getActivity();
		View view = inflater.inflate(R.layout.complete_viewer_layout, container, false);
		layoutCompleteViewer = (LinearLayout) view.findViewById(R.id.CompleteViewerLayout);
		txtNoModelAnswer = (TextView) view.findViewById(R.id.txtNoModelAnswer);
		
		// If the stored JSON fails to parse, this fresh, empty CurrentQuiz is kept, and its
		// question list is empty.
		currentQuiz = new CurrentQuiz();
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		CompleteQuestion currentCompleteQ = new CompleteQuestion(); 
		// The cast requires the question at questionPos to be a CompleteQuestion; any other
		// QuestionBase subclass throws ClassCastException.
		currentCompleteQ = (CompleteQuestion) currentQuiz.getQuestions().get(getQuestionPos());
		
		
		initializeView(currentCompleteQ);
		
		// Sets the static fragCreated flag on QuizViewerActivity to signal that this view has been
		// built.
		QuizViewerActivity.fragCreated = true;
		
		return view;
	}


	/**
	 * Appends one horizontal row to layoutCompleteViewer: the italic grey blank text as child 0
	 * and a single-line EditText as child 1. initializeView and getAnswer depend on that child
	 * order.
	 */
	private void insertBlankField(String blankField) {
		
		LinearLayout newAnswerLayout = new LinearLayout(ctx);
		newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
		newAnswerLayout.setPadding(10, 10, 10 ,10);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0,0, 0, 20);
		newAnswerLayout.setLayoutParams(lp1);
		
		TextView txtBlankField = new TextView(ctx);
		
		lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp1.setMargins(0, 0, 20, 0);
        txtBlankField.setLayoutParams(lp1);
        txtBlankField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtBlankField.setTextColor(Color.parseColor("#81929a"));
        txtBlankField.setTypeface(null,Typeface.ITALIC);
    	Spannable correctedSpan = new SpannableString(blankField);
        // The span covers the whole string, from 0 to its length, and adds the same italic style
        // that setTypeface already applied.
        correctedSpan.setSpan(new StyleSpan(Typeface.ITALIC),0, blankField.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
        txtBlankField.setText(correctedSpan);
		
		
		
		EditText answerEt = new EditText(ctx);
		
		answerEt.setHint(getString(R.string.answerHint));
		answerEt.setMaxLines(1);
		answerEt.setSingleLine(true);
		// IME_ACTION_NEXT makes the keyboard's action key move focus to the next blank's field
		// instead of closing the keyboard.
		answerEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the field take whatever width the label leaves in the row.
		lp1.weight = (float) 1.0;
        lp1.setMargins(0, 0, 20, 0);
        answerEt.setLayoutParams(lp1);
		
        newAnswerLayout.addView(txtBlankField);
        newAnswerLayout.addView(answerEt);
        layoutCompleteViewer.addView(newAnswerLayout);
	}
	



	public int getQuestionPos() {
		return questionPos;
	}


	public void setQuestionPos(int questionPos) {
		this.questionPos = questionPos;
	}
	


	/**
	 * Adds row i before touching child i, so the lookups below always find a row. In model-answer
	 * mode with auto-grading, each field shows its correct answer and is disabled. In model-answer
	 * mode without auto-grading, the fields stay empty and disabled and the no-model-answer notice
	 * is shown. In any other mode, a saved non-empty user answer is prefilled. For example, three
	 * blanks in mode 5 on a question that isn't auto-graded give three disabled empty fields and
	 * one visible notice.
	 */
	private void initializeView(CompleteQuestion currentQuestion) {
		
		for (int i=0; i < currentQuestion.getAnswers().size(); i++)
		{
			insertBlankField((currentQuestion.getAnswers().get(i).getText()));
			
			//mode 5 with an auto-graded question: show the correct answer, read-only
			if(quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS && currentQuestion.isAutomaticallyGraded()){
				((EditText) ((LinearLayout) layoutCompleteViewer.getChildAt(i)).getChildAt(1)).setText(currentQuestion.getAnswers().get(i).getCorrectAnswer());
				((EditText) ((LinearLayout) layoutCompleteViewer.getChildAt(i)).getChildAt(1)).setEnabled(false);
			}
			//mode 5 without a model answer: show the notice, read-only
			if(quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS && !currentQuestion.isAutomaticallyGraded()){
				txtNoModelAnswer.setVisibility(View.VISIBLE);
				((EditText) ((LinearLayout) layoutCompleteViewer.getChildAt(i)).getChildAt(1)).setEnabled(false);
			}else if(quizMode != QuizManager.MODE_SHOW_MODEL_ANSWERS && !currentQuestion.getAnswers().get(i).getUserAnswer().isEmpty())
				((EditText) ((LinearLayout) layoutCompleteViewer.getChildAt(i)).getChildAt(1)).setText(currentQuestion.getAnswers().get(i).getUserAnswer());
			
		}
	}

	/**
	 * Reloads the stored quiz so it works on the latest saved copy, copies each field's trimmed
	 * text into answer i, then saves. The loop runs over the stored question's answer count, so
	 * the view must have one row per answer.
	 */
	public void getAnswer() {
		
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		for(int i=0;i<((CompleteQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size();i++)
		{
			// The cast to TextView works because EditText extends TextView.
			String userAnswer = ((TextView) ((LinearLayout) layoutCompleteViewer.getChildAt(i)).getChildAt(1)).getText().toString().trim();
			((CompleteQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().get(i).setUserAnswer(userAnswer);
		}
		
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}
	

	/**
	 * Sums the grade of every blank whose correct answer equals the trimmed stored user answer,
	 * ignoring case. A question that isn't auto-graded scores 0. It reads the saved answers, not
	 * the fields, so getAnswer must run first for current input to count. For example, blanks
	 * graded 2 and 3 with answers "paris " for "Paris" and a wrong second answer give a score of
	 * 2.
	 */
	public void getUserScore() {
		int userScore = 0;

		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		
		if(((CompleteQuestion) currentQuiz.getQuestions().get(questionPos)).isAutomaticallyGraded())
		{
			for (int i=0; i < ((CompleteQuestion) currentQuiz.getQuestions().get(questionPos)).getAnswers().size(); i++)
			{
				if (((CompleteQuestion) currentQuiz.getQuestions().get(questionPos)).getAnswers().get(i).getCorrectAnswer().equalsIgnoreCase(((CompleteQuestion) currentQuiz.getQuestions().get(questionPos)).getAnswers().get(i).getUserAnswer().trim())) {
					userScore += ((CompleteQuestion) currentQuiz.getQuestions().get(questionPos)).getAnswers().get(i).getGrade();
				}
			}
		}
		
		currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(userScore);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}

	public int getQuizMode() {
		return quizMode;
	}


	public void setQuizMode(int quizMode) {
		this.quizMode = quizMode;
	}
}
