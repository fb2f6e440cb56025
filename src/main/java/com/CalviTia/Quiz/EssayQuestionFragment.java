/*
 * Editor for creating or editing an essay question, built on BaseQuestionFragment, which supplies
 * questionDataEditText through initialize. Each change to the title re-renders it as HTML in a
 * WebView through MathematicalUtils.finalTextEquation. The grade comes from a 0–100 NumberPicker
 * and is tracked in questionGrade. The title outlives view recreation by passing through
 * QuizEditorActivity: onDestroyView saves it and initializeView restores it. onSaveQuestion
 * validates the input, builds an EssayQuestion with type code 5 and passes it to QuizManager
 * together with the edited question and the edit-mode flag.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Editor for Essay Question Type 
 * 
 *
 */
public class EssayQuestionFragment extends BaseQuestionFragment {
	
	final Logger LOG = LoggerFactory.getLogger(EssayQuestionFragment.class);
	Context ctx;
	NumberPicker qGradePicker;
	WebView webviewReander;
	String AllString="";

	private int questionGrade;
	private boolean editMode = false;
	private EssayQuestion editedQuestion = null;
	private boolean editedQuestionShown = false;
	MathematicalUtils mathematicalUtils; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ADJUST_PAN makes the window pan, rather than resize, when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		LOG.trace("EssayQuestionFragment started");
		ctx = getActivity();
		mathematicalUtils = new MathematicalUtils(ctx);
		View view = inflater.inflate(R.layout.essay_question_layout, container, false);
		
		initializeView(view);

		// This listener is the only place user changes to the picker reach questionGrade.
		qGradePicker.setOnValueChangedListener(new OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldval, int newVal) {
				setQuestionGrade(newVal);
			}
		});
		
		// In edit mode, on the first view creation, the edited question's title replaces the one
		// restored from the activity in initializeView.
		if (editedQuestion != null && !editedQuestionShown) {
			questionDataEditText.setText(editedQuestion.getQuestionTitle().trim());
			// NumberPicker.setValue does not fire the change listener, so the next line copies the
			// grade into questionGrade directly.
			qGradePicker.setValue(editedQuestion.getGrade());
			questionGrade = editedQuestion.getGrade();
			editedQuestionShown = true;
		} else {
			// questionGrade is a field that survives onDestroyView, so a recreated view shows the
			// last picked grade.
			qGradePicker.setValue(questionGrade);
		}
		
		return view;
	}
	
	
	private void initializeView(View view) {
		
		super.initialize(view);
		qGradePicker = (NumberPicker) view.findViewById(R.id.numberPickerQGrade);
		
		// The host must be QuizEditorActivity. This setText runs before the watcher below is
		// added, so the restored title is not rendered until it is next edited.
		questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());
		
		webviewReander = (WebView) view.findViewById(R.id.webviewReander);

		WebSettings webSettings = webviewReander.getSettings();
		webSettings.setJavaScriptEnabled(true);
		questionDataEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				AllString = s.toString();
				webviewReander.loadDataWithBaseURL("file:///android_asset/", mathematicalUtils.finalTextEquation(AllString) , "text/html", "UTF-8", null);   
				
			}
		});
		
		// The maximum is set before the minimum. A grade of 0 can be picked but is rejected by
		// onSaveQuestion.
		qGradePicker.setMaxValue(100);
		qGradePicker.setMinValue(0);

	}
	

	public EditText getEditTextQTitle() {
		return this.questionDataEditText;
	}


	/**
	 * Validates the input and adds a question of type essay to the current quiz.
	 * @return true if the input was valid and the question was added
	 */
	public boolean onSaveQuestion() {
		boolean validInput = false;
		
		// Checks run in order and only the first failure shows a toast: a title of "   " trims to
		// empty and reports qTitleEmpty even if the grade is also 0.
		if (getEditTextQTitle().getText().toString().trim().isEmpty())
			AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));
		else if (getQuestionGrade() == 0)
			AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));
		else {
			validInput = true;
			
			EssayQuestion essayQ = new EssayQuestion();
			essayQ.setGrade(getQuestionGrade());
			essayQ.setQuestionTitle(getEditTextQTitle().getText().toString().trim());
			// Type code 5 marks the question as an essay.
			essayQ.setType(5);

			QuizManager quizMngr = new QuizManager(ctx);
			quizMngr.addQuestionToCurrentQuiz(essayQ, getEditedQuestion(), isEditMode());
		}
		
		return validInput;
	}

	
	public int getQuestionGrade() {
		return questionGrade;
	}


	public void setQuestionGrade(int questionGrade) {
		this.questionGrade = questionGrade;
	}



	public boolean isEditMode() {
		return editMode;
	}


	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}


	public EssayQuestion getEditedQuestion() {
		return editedQuestion;
	}


	public void setEditedQuestion(EssayQuestion editedQuestion) {
		this.editedQuestion = editedQuestion;
	}


	/**
	 * Left empty: the essay editor does nothing on image preview clicks.
	 */
	@Override
	protected void onImagePreviewClick(ImageView largeImgView) {

	}


	/**
	 * Left empty: images added through the base class are not kept for essay questions.
	 */
	@Override
	protected void onImageAdded(String imageAsString, int downSamplingCount) {

	}


	/**
	 * Saves the trimmed title into the activity before the base class tears the view down, so the
	 * next initializeView can restore it.
	 */
	@Override
	public void onDestroyView() {
		
		LOG.trace("EssayQuestionFragment onDestroyView");
		((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText.getText().toString().trim());
		super.onDestroyView();
	}

}
