/*
 * Shows the answer field for one essay question of the quiz stored in BuddyPreferences, and
 * renders the typed text as HTML in a WebView through MathematicalUtils. The host must be
 * QuizViewerActivity, which onAttach takes as the KeyBoardRegisterLisnear that is given the answer
 * field and the equation button. getAnswer saves the trimmed text into the stored quiz, and
 * getUserScore always records a score of zero. In model-answer mode the field is replaced by a
 * disabled notice.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.CalviTia.Listners.KeyBoardRegisterLisnear;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EssayQuestionViewerFragment extends Fragment {

	final Logger LOG = LoggerFactory.getLogger(EssayQuestionViewerFragment.class);

	Context ctx;
	EditText etAnswer;
	WebView webviewReander;
	ImageButton addEqToAnswerBtn;
	String AllString = "";


	private int questionPos;

	CurrentQuiz currentQuiz;
	private int quizMode;

	/**
	 * Set in onAttach and cleared in onDetach; onCreateView can use it because attachment comes
	 * before view creation.
	 */
	KeyBoardRegisterLisnear mKeyBoardRegisterLisnear;
	MathematicalUtils mathematicalUtils;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.essay_viewer_layout, container, false);

		ctx = getActivity();
		mathematicalUtils =  new MathematicalUtils(ctx);
		etAnswer = (EditText) view.findViewById(R.id.etEssayAnswer);
		etAnswer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		addEqToAnswerBtn = (ImageButton) view.findViewById(R.id.addAnswerEquation);

		try {
			// If the JSON fails to parse, currentQuiz stays null.
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		webviewReander = (WebView) view.findViewById(R.id.webViewRender);

		mKeyBoardRegisterLisnear.registerEditText(etAnswer,addEqToAnswerBtn);

		WebSettings webSettings = webviewReander.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The watcher is added before setText below, so a restored answer is rendered right away.
		etAnswer.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				AllString = s.toString();
				webviewReander.loadDataWithBaseURL("file:///android_asset/", mathematicalUtils.finalTextEquation(AllString) 
						, "text/html", "UTF-8", null); ;  
			}
		});

		LOG.debug(String.format("EssayQuestionViewerFragment started with questionPos: %d", getQuestionPos()));

		// The cast requires an EssayQuestion at questionPos.
		etAnswer.setText(((EssayQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getUserAnswer().trim());
		
		// Overwrites the restored answer with the no-model-answer message. The watcher renders
		// that message too, but the WebView and equation button are hidden on the next lines.
		if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS){
			etAnswer.setText(getString(R.string.noModelAnswer));
			etAnswer.setEnabled(false);
			webviewReander.setVisibility(View.GONE);
			addEqToAnswerBtn.setVisibility(View.GONE);
		}
		

		QuizViewerActivity.fragCreated = true;
		return view;
	}


	public int getQuestionPos() {
		return questionPos;
	}


	public void setQuestionPos(int questionPos) {
		this.questionPos = questionPos;
	}




	/**
	 * Reloads the stored quiz, stores the trimmed field text (blank input becomes ""), and saves
	 * the whole quiz back.
	 */
	public void getAnswer() {

		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		String userAnswer = "";

		if (!etAnswer.getText().toString().trim().isEmpty())
			userAnswer = etAnswer.getText().toString().trim();


		((EssayQuestion) currentQuiz.getQuestions().get(getQuestionPos())).setUserAnswer(userAnswer);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}
	


	/**
	 * Records 0.0 whatever the answer is, after reloading so that only this question's score
	 * changes in the saved quiz.
	 */
	public void getUserScore() {
		
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(0.0);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}


	public int getQuizMode() {
		return quizMode;
	}


	public void setQuizMode(int quizMode) {
		this.quizMode = quizMode;
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not a QuizViewerActivity.
		mKeyBoardRegisterLisnear = (QuizViewerActivity) getActivity();
	}


	@Override
	public void onDetach() {
		super.onDetach();
		mKeyBoardRegisterLisnear = null;
	}

}
