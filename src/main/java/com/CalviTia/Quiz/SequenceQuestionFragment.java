/*
 * Edits one ordering question inside QuizEditorActivity. onCreateView builds the form and lets the
 * user add answer rows. When an edited question has been set beforehand, it also prefills the
 * title, grade and answers. Typing the title renders it as HTML in a WebView. onSaveQuestion
 * checks the form, turns the rows, in on-screen order, into a SequenceQuestion and hands it to
 * QuizManager. onDestroyView writes the title back to the activity, so it survives when this
 * fragment is replaced.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceQuestionFragment extends BaseQuestionFragment {
	
	final Logger LOG=LoggerFactory.getLogger(SequenceQuestionFragment.class);
	Button btnAddAnswers;
	LinearLayout layoutSeqAnswers;
	Context ctx;
	/**
	 * Stays 0 until the picker changes or edit data loads, and onSaveQuestion rejects 0.
	 */
	private int questionGrade;
	MathematicalUtils mathematicalUtils;
	private boolean editMode;
	/**
	 * Must be set, with editMode, before the view is created for setOldData to prefill the form.
	 */
	private SequenceQuestion editedQuestion;
	NumberPicker qGradePicker;
	WebView webviewReander;
	String AllString="";
	public SequenceQuestionFragment(){
		super();
		setEditMode(false);
		setEditedQuestion(null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		LOG.trace("SequenceQuestionFragment started");
		ctx=getActivity();
		mathematicalUtils=new MathematicalUtils(ctx);
		View view = inflater.inflate(R.layout.sequence_fragment_layout, container, false);
		initializeView(view);
		
        qGradePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldval, int newVal) {
				
				// The picker reports changes only here; the grade is not read back from it on
				// save.
				questionGrade=newVal;
				
			}
		});
        
		btnAddAnswers.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Adds an empty row showing the hint.
				onAddAnswer("");
			}

			
		});
		setOldData();
		return view;
	}
	private void initializeView(View view)
	{
		// questionDataEditText is inherited and used only after the base class has initialized the
		// view.
		super.initialize(view);
		qGradePicker = (NumberPicker) view.findViewById(R.id.npSequenceGrade);
		// Set before the text watcher is attached, so this text alone does not render a preview.
		questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());
		btnAddAnswers=(Button)view.findViewById(R.id.btnSeqAddAnswer);
		layoutSeqAnswers=(LinearLayout)view.findViewById(R.id.LayoutSeqAnswers);
		webviewReander=(WebView)view.findViewById(R.id.webviewReander);
		WebSettings webSettings = webviewReander.getSettings();
		webSettings.setJavaScriptEnabled(true);
		questionDataEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				AllString=s.toString();
				// The asset base URL lets the generated HTML load files from the app's assets.
				webviewReander.loadDataWithBaseURL("file:///android_asset/",
						mathematicalUtils.finalTextEquation(AllString),
						"text/html", "UTF-8", null);
				
			}});
		// Grades range from 0 to 100.
		qGradePicker.setMaxValue(100);
		qGradePicker.setMinValue(0);
	}
	private void setOldData(){
		if(editedQuestion!=null){
			questionDataEditText.setText(editedQuestion.getQuestionTitle().trim());
			// NumberPicker.setValue does not fire the change listener, so questionGrade is copied
			// by hand on the next line.
			qGradePicker.setValue(editedQuestion.getGrade());
			questionGrade=editedQuestion.getGrade();
			for(int i=0;i<editedQuestion.getAnswers().size();i++){
				onAddAnswer(editedQuestion.getAnswers().get(i).getText());
			}
		}
	}
	/**
	 * Each row holds the answer EditText at index 0, then a weighted spacer, then a delete button;
	 * onSaveQuestion relies on the EditText being first.
	 */
	public void onAddAnswer(String answer){
		LinearLayout newAnswerLayout=new LinearLayout(ctx);
		newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
		newAnswerLayout.setPadding(10, 10, 10, 10);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		newAnswerLayout.setLayoutParams(layoutParams);
		EditText answerEt=new EditText(ctx);
		answerEt.setHint(getString(R.string.answerHint));
		answerEt.setMaxLines(1);
		answerEt.setSingleLine(true);
		answerEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams1.weight=1;
		// A blank answer leaves the field empty so the hint shows.
		if(!answer.trim().isEmpty()){
			answerEt.setText(answer);
		}
		answerEt.setLayoutParams(layoutParams1);
		
		TextView answerDummyTxtView=new TextView(ctx);
	
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.weight=1;
		answerDummyTxtView.setLayoutParams(layoutParams2);
		
		Button deletAnswerBtn=new Button(ctx);
		deletAnswerBtn.setText(getString(R.string.delete));
		Drawable d = getResources().getDrawable(R.drawable.round_corners_button);
		deletAnswerBtn.setBackgroundDrawable(d);
		deletAnswerBtn.setTextColor(Color.parseColor("#96a3b3"));
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		deletAnswerBtn.setLayoutParams(layoutParams3);
		deletAnswerBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The button's parent is its own row, so only that row is removed.
				layoutSeqAnswers.removeView((View)v.getParent());
				
			}
		});
		newAnswerLayout.addView(answerEt);
		newAnswerLayout.addView(answerDummyTxtView);
		newAnswerLayout.addView(deletAnswerBtn);
		layoutSeqAnswers.addView(newAnswerLayout);
	}

	@Override
	protected void onImageAdded(String imageAsString, int downSamplingCount) {}

	@Override
	protected void onImagePreviewClick(ImageView largeImgView) {}
	
	public int getQuestionGrade() {
		return questionGrade;
	}
	public void setQuestionGrade(int questionGrade) {
		this.questionGrade = questionGrade;
	}
	public EditText getEditTextQTitle(){
		return questionDataEditText;
	}
	public boolean onSaveQuestion() {
		// Checks run in order: title, grade, at least two rows, then each row's text, and the
		// first failure shows a toast and returns false.
		if(questionDataEditText.getText().toString().trim().isEmpty()){
			
			AlertBuilder.showToast(ctx,getString(R.string.qTitleEmpty));
			return false;
		}else if(questionGrade==0){
			AlertBuilder.showToast(ctx,getString(R.string.qGradeEmpty));
			return false;
		}else if(layoutSeqAnswers.getChildCount()<2){
			AlertBuilder.showToast(ctx,getString(R.string.mustHaveAnswers));
			return false;
		}else{
			SequenceQuestion seqQuestion=new SequenceQuestion();
			seqQuestion.setQuestionTitle(questionDataEditText.getText().toString().trim());
			seqQuestion.setGrade(questionGrade);
			seqQuestion.setType(4);
			ArrayList<SequenceQuestion.SequenceAnswer> answers=new ArrayList<SequenceQuestion.SequenceAnswer>();
			for(int i=0;i<layoutSeqAnswers.getChildCount();i++){
				// A single blank answer aborts the save before anything reaches QuizManager.
				if(((EditText)(((LinearLayout)layoutSeqAnswers.getChildAt(i)).getChildAt(0))).getText().toString().trim().isEmpty()){
					AlertBuilder.showToast(ctx,getString(R.string.qAnswerEmpty));
					return false;
				}
				SequenceQuestion.SequenceAnswer answer=seqQuestion.new SequenceAnswer();
				
				answer.setText(((EditText)(((LinearLayout)layoutSeqAnswers.getChildAt(i)).getChildAt(0))).getText().toString().trim());
				// The row's position becomes the correct order, so rows "A", "B", "C" get 0, 1 and
				// 2.
				answer.setCorrectOrder(i);
				answers.add(answer);
			}
			seqQuestion.setAnswers(answers);
			QuizManager quizMngr=new QuizManager(ctx);
			// The edited question and edit flag go along, so QuizManager can tell a new question
			// from a changed one.
			quizMngr.addQuestionToCurrentQuiz(seqQuestion, getEditedQuestion(), isEditMode());
			
			
			return true;
		}
		
	}
	public boolean isEditMode() {
		return editMode;
	}
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	public SequenceQuestion getEditedQuestion() {
		return editedQuestion;
	}
	public void setEditedQuestion(SequenceQuestion editedQuestion) {
		this.editedQuestion = editedQuestion;
	}
	@Override
	public void onDestroyView() {
		LOG.trace("SequenceQuestionFragment onDestroyView");
		((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText
				.getText().toString().trim());
		super.onDestroyView();
	}
}
