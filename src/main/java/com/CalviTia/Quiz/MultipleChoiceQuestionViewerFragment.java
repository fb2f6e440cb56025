/*
 * Shows one multiple-choice question from the quiz stored as JSON in BuddyPreferences and writes
 * the user's choices and score back into that same JSON. The question appears as a column of rows,
 * each a check box followed by the answer text. onCreateView parses the stored quiz, picks the
 * question at questionPos and builds one row per answer in order, so row i of parentLayout matches
 * answer i; getAnswer and getUserScore rely on that alignment. questionPos and quizMode must be
 * set before the view is created, and both are kept across re-creation through the saved instance
 * state. Scoring reads only the user answers already saved, for example by getAnswer.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleChoiceQuestionViewerFragment extends Fragment{
	/**
	 * Falls back to the hosting activity in onCreateView when the no-argument constructor was
	 * used.
	 */
	private Context ctx;
	private int quizMode;
	CurrentQuiz currentQuiz;
	LinearLayout parentLayout;
	final Logger LOG= LoggerFactory.getLogger(MultipleChoiceQuestionViewerFragment.class);
	private int questionPos;
	
	public MultipleChoiceQuestionViewerFragment()
	{
	}
	public MultipleChoiceQuestionViewerFragment(Context ctx)
	{	
		this.ctx=ctx;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written by onSaveInstanceState; each key falls back to the current
		// field value when it is absent.
		if(savedInstanceState!=null){
			questionPos=savedInstanceState.getInt("questionPos", questionPos);
			quizMode=savedInstanceState.getInt("quizMode", quizMode);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("questionPos", questionPos);
		outState.putInt("quizMode", quizMode);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(ctx==null)
			ctx=getActivity();
		View view= inflater.inflate(R.layout.multiple_choice_viewer_layout, container, false);
		parentLayout= (LinearLayout) view.findViewById(R.id.MCQViewerLayout);
		currentQuiz= new CurrentQuiz();
		// If the stored JSON fails to parse, the freshly constructed CurrentQuiz above is kept and
		// the question lookup below runs against it.
		try {
			currentQuiz= CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LOG.debug(String.format("MCQFragmentViewer started with questionPos: %d",getQuestionPos()));
		MultipleChoiceQuestion currentMCQ= new MultipleChoiceQuestion();
		// The question at questionPos must be a MultipleChoiceQuestion, or the cast throws
		// ClassCastException.
		currentMCQ= (MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos());
		initializeView(currentMCQ);
		// Static flag on QuizViewerActivity, set only after all answer rows are built.
		QuizViewerActivity.fragCreated= true;
		return view;
	}
	public int getQuestionPos() {
		return questionPos;
	}
	public void setQuestionPos(int questionPos) {
		this.questionPos = questionPos;
	}
	/**
	 * Appends one empty answer row to parentLayout. Adding the check box before the text fixes the
	 * child indexes 0 and 1 that every other method reads.
	 */
	public void onAddAnswer() {
		LinearLayout newAnswerLayout=new LinearLayout(ctx);
		newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
		newAnswerLayout.setPadding(10, 10, 10, 10);
		LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		newAnswerLayout.setLayoutParams(layoutParams);
		
		TextView answerText=new TextView(ctx);
		LinearLayout.LayoutParams tvAnswerLParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		answerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18.0f);
		answerText.setTextColor(Color.parseColor("#81929a"));
		
		// Weight 1 lets the text take all the width left after the check box.
		tvAnswerLParams.weight=1.0f;
		answerText.setLayoutParams(tvAnswerLParams);
		answerText.setGravity(Gravity.LEFT);
		
		CheckBox answerCBox= new CheckBox(ctx);
		LinearLayout.LayoutParams cBoxAnswerLParams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		answerCBox.setLayoutParams(cBoxAnswerLParams);
		answerCBox.setGravity(Gravity.LEFT);
		// answers are read-only while viewing the quiz
		if(quizMode== QuizManager.MODE_SHOW_MODEL_ANSWERS)
			answerCBox.setEnabled(false);
		newAnswerLayout.addView(answerCBox);
		newAnswerLayout.addView(answerText);
		parentLayout.addView(newAnswerLayout);
	}
	public void getAnswer(){
		// The quiz is reloaded from preferences, so other questions are written back below as they
		// are currently stored.
		try {
			currentQuiz= CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Checked answer texts are joined in row order, each followed by a comma; e.g. rows A, B,
		// C with A and C checked give "A,C,".
		String userAnswer="";
		for(int i=0; i<((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size(); i++){
			if(((CheckBox)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(0))!=null)
			{
				if( ((CheckBox)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(0)).isChecked()){
					userAnswer=userAnswer+ ((TextView)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(1)).getText().toString().trim()+",";
				}	
			}
		}

		// With nothing checked, the empty string is stored; otherwise the trailing comma is
		// removed, turning "A,C," into "A,C".
		if(!userAnswer.isEmpty())
		{
			userAnswer=userAnswer.substring(0, userAnswer.length()-1);
		}
		((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).setUserAnswers(userAnswer);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}
	public void getUserScore(){
		int userScore=0;
		try {
			// On a parse error, the quiz held from the last successful load is scored.
			currentQuiz= CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		// Without saved answers, userScore stays 0, and that 0 is still stored below.
		if(!((MultipleChoiceQuestion)currentQuiz.getQuestions().get(questionPos)).getUserAnswers().isEmpty())
		{
			List<String> userAnswers= new ArrayList<String>();
			userAnswers=Arrays.asList(((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getUserAnswers().split(","));
			LOG.debug(String.format("userAnswersSize: %s",userAnswers.size()));
			// Each answer whose text appears as a whole comma-separated item adds its grade; e.g.
			// saved "A,C" with grades A=2, B=-1, C=3 gives 2+3 = 5.
			for(int j=0; j<((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size(); j++){
				// The match is exact and case-sensitive against the stored answer text, which may
				// itself hold a comma.
				if((","+((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getUserAnswers()+",").contains(","+((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().get(j).getText()+",")){
					userScore+=((MultipleChoiceQuestion)currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().get(j).getGrade();
				}
			}
		// Negative grades can pull the sum below zero, so the stored score is floored at 0.
		if(userScore <0)
			userScore=0;
		}
		currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(userScore);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}
	public void initializeView(MultipleChoiceQuestion currentQuestion){
		// Builds and fills one row per answer in list order, so row i and answer i stay aligned.
		for(int i=0; i<currentQuestion.getAnswers().size(); i++){
			this.onAddAnswer();
			
			((TextView)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(1)).setText(currentQuestion.getAnswers().get(i).getText());
			// view mode shows the correct answers, other modes show the user's answers
			if(quizMode== QuizManager.MODE_SHOW_MODEL_ANSWERS){
				// In that mode, each row's check box shows whether its answer is marked correct.
				if(currentQuestion.getAnswers().get(i).getText().trim().equalsIgnoreCase(((TextView)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(1)).getText().toString().trim()))
					((CheckBox)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(0)).setChecked(currentQuestion.getAnswers().get(i).isCorrect());
			}
			else if(!currentQuestion.getUserAnswers().isEmpty())
			{
				// Wrapping both sides in commas matches whole items only; saved "AB,C" ticks the
				// rows "AB" and "C" but not "A".
				if((","+currentQuestion.getUserAnswers()+",").contains(","+currentQuestion.getAnswers().get(i).getText()+","))
					((CheckBox)((LinearLayout)parentLayout.getChildAt(i)).getChildAt(0)).setChecked(true);
			}

		}
		
	}
	public int getQuizMode() {
		return quizMode;
	}
	public void setQuizMode(int quizMode) {
		this.quizMode = quizMode;
	}
}
