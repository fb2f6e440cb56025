/*
 * Edits a true/false question inside the quiz editor and, on save, hands a newly built question to
 * QuizManager. onCreateView inflates the layout, lets the base class set up the title field and
 * image view, wires the grade picker and fills the form from editedQuestion when there is one.
 * When there is none it creates an empty question instead, so the image callbacks and
 * onSaveQuestion always have an object to read and write. Each edit of the title re-renders it as
 * an equation preview in a WebView. onDestroyView hands the title to QuizEditorActivity, and
 * initializeView reads it back from there, so typed text survives the view being rebuilt.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrueFalseQuestionFragment extends BaseQuestionFragment {

	final Logger LOG = LoggerFactory.getLogger(TrueFalseQuestionFragment.class);

	private RadioButton radioTrue, radioFalse;
	NumberPicker qGradePicker;

	Context ctx;
	MathematicalUtils mathematicalUtils;
	WebView webviewReander;
	String AllString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode makes the soft keyboard shift the window instead of resizing it, so the focused
		// field stays visible.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.trace("TrueFalseQuestionFragment started");
		ctx = getActivity();
		this.mathematicalUtils = new MathematicalUtils(ctx);
		View view;
		view = inflater.inflate(R.layout.true_false_question_fragment,
				container, false);

		LOG.trace("TrueFalseQuestionFragment calling intializeView");
		initializeView(view);

		// questionGrade follows only user changes on the picker; the value set in code below is
		// copied to it by hand.
		qGradePicker
				.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal,
							int newVal) {
						questionGrade = newVal;

					}
				});

		// A non-null editedQuestion means an existing question is being edited; answer 0 is read
		// as True and answer 1 as False, the order onSaveQuestion writes.
		if (editedQuestion != null) {
			// This replaces the title that initializeView took from the activity.
			questionDataEditText.setText(editedQuestion.getQuestionTitle()
					.trim());
			qGradePicker.setValue(editedQuestion.getGrade());
			// NumberPicker.setValue does not fire the change listener, so the grade field is set
			// directly as well.
			questionGrade = editedQuestion.getGrade();
			radioTrue
					.setChecked(editedQuestion
							.getAnswers().get(0).isCorrect());
			radioFalse
					.setChecked(editedQuestion
							.getAnswers().get(1).isCorrect());

			if (editedQuestion.getQuestionImgAsString() != null) {
				questionImageView.setImageBitmap(QuestionPicture
						.getBitmapFromString(editedQuestion
								.getQuestionImgAsString()));
				questionImageView.setVisibility(View.VISIBLE);
			}

		} else {
			// Gives onImageAdded and onSaveQuestion a question to hold the image fields even when
			// a new question is being created.
			setEditedQuestion(new TrueOrFalseQuestion());
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The title is stored in the host activity, which must be a QuizEditorActivity, so
		// initializeView can restore it when the view is rebuilt.
		LOG.trace("TrueFalseQuestionFragment onDestroyView");
		((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText
				.getText().toString().trim());
		super.onDestroyView();
	}

	private void initializeView(View view) {
		LOG.trace("TrueFalseQuestionFragment calling super initialize");
		// The base class sets up questionDataEditText and questionImageView, which the code below
		// and onCreateView use.
		super.initialize(view);

		qGradePicker = (NumberPicker) view.findViewById(R.id.numberPickerQGrade);
		radioTrue = (RadioButton) view.findViewById(R.id.radioTrue);
		radioFalse = (RadioButton) view.findViewById(R.id.radioFalse);

		webviewReander = (WebView) view.findViewById(R.id.webviewReander);
		// The preview HTML produced by MathematicalUtils is shown with JavaScript enabled.
		webviewReander.getSettings().setJavaScriptEnabled(true);
		questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());
		// render the question text as an equation preview
		questionDataEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {

				AllString = s.toString();
				// The rendered HTML is loaded with the app's asset folder as its base, so it can
				// refer to bundled assets by relative path.
				webviewReander.loadDataWithBaseURL(
						"file:///android_asset/",
						mathematicalUtils.finalTextEquation(AllString),
						"text/html", "UTF-8", null);
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// question grade
		qGradePicker.setMaxValue(100);
		// The grade range is 0 to 100, but a grade of 0 is rejected when saving.
		qGradePicker.setMinValue(0);

	}// end initialize

	public EditText getEditTextQTitle() {
		return questionDataEditText;
	}

	public RadioButton getRadioTrue() {
		return radioTrue;
	}

	public RadioButton getRadioFalse() {
		return radioFalse;
	}

	public int getQuestionGrade() {
		return questionGrade;
	}

	/**
	 * Stays 0 until the picker changes or an edited question supplies its grade, so a new question
	 * cannot be saved before a grade is chosen.
	 */
	private int questionGrade;

	/**
	 * Passed to QuizManager to say whether the saved question belongs to the edit of
	 * editedQuestion.
	 */
	private boolean editMode;

	private TrueOrFalseQuestion editedQuestion = null;

	public TrueOrFalseQuestion getEditedQuestion() {
		return editedQuestion;
	}

	public void setEditedQuestion(TrueOrFalseQuestion editedQuestion) {
		this.editedQuestion = editedQuestion;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	/******** general save question */
	public boolean onSaveQuestion() {

		// Checks run in order title, grade, then choice, and the first one that fails shows its
		// toast; the method returns true only after the question has been handed to QuizManager.
		boolean isFragDetached = false;
		TrueOrFalseQuestion trueFalseQ = null;

		// save new question
		if (getEditTextQTitle().getText().toString().trim().isEmpty()) {

			AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));

		}

		else if (getQuestionGrade() == 0) {
			AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));

		} // end if

		else if (!getRadioTrue().isChecked() && !getRadioFalse().isChecked()) {
			AlertBuilder.showToast(ctx, getString(R.string.mustChooseAns));
		}

		else {

			trueFalseQ = new TrueOrFalseQuestion();

			trueFalseQ.setGrade(getQuestionGrade());
			trueFalseQ
					.setQuestionTitle(getEditTextQTitle().getText().toString()
							.trim());
			trueFalseQ.setType(1);
			TrueOrFalseQuestion.TrueOrFalseAnswer trueFalseAnswer = null;
			ArrayList<TrueOrFalseQuestion.TrueOrFalseAnswer> answers = new ArrayList<TrueOrFalseQuestion.TrueOrFalseAnswer>();
			// Always two answers in the fixed order True then False, each flagged correct from its
			// radio button; onCreateView relies on this order when editing.
			for (int i = 0; i < 2; i++) {
				trueFalseAnswer = trueFalseQ.new TrueOrFalseAnswer();

				if (i == 0) {

					trueFalseAnswer.setText("True");
					trueFalseAnswer.setCorrect(getRadioTrue().isChecked());

				} else {

					trueFalseAnswer.setText("False");
					trueFalseAnswer.setCorrect(getRadioFalse().isChecked());
				} // end else
				answers.add(trueFalseAnswer);
			} // end for
			trueFalseQ.setAnswers(answers);
			// The image and its down-sampling count come from editedQuestion, where onImageAdded
			// stored them; onCreateView keeps editedQuestion non-null.
			trueFalseQ
					.setQuestionImgAsString(editedQuestion.getQuestionImgAsString());
			trueFalseQ
					.setDownSamplingIterationsCount(editedQuestion.getDownSamplingIterationsCount());
			Log.i("TrFalseQuestionFragment","saving image to TF question "+editedQuestion.getQuestionImgAsString());
			QuizManager quizMngr = new QuizManager(ctx);
			// QuizManager gets the newly built question, the question being edited and the edit
			// flag.
			quizMngr.addQuestionToCurrentQuiz(trueFalseQ, getEditedQuestion(),
					isEditMode());
			isFragDetached = true;
		} // end else
		return isFragDetached;
	}// end onSaveQuestion

	@Override
	public void onResume() {
		super.onResume();
		Log.d("TrFalseQuestionFragment", "TFFrag resumed "+editedQuestion);

	}

	@Override
	protected void onImageAdded(String imgAsString, int downSamplingCount) {
		Log.d("TrFalseQuestionFragment", "onImageAdded "+imgAsString);
		// Stored on editedQuestion so that onSaveQuestion copies it onto the saved question.
		editedQuestion.setQuestionImgAsString(imgAsString);
		editedQuestion.setDownSamplingIterationsCount(downSamplingCount);
	}
	@Override
	protected void onImagePreviewClick(ImageView largeImgView) {
		// The stored down-sampling count is passed on when the image is decoded for the larger
		// preview.
		int count = getEditedQuestion().getDownSamplingIterationsCount();
		largeImgView.setImageBitmap(QuestionPicture
				.getBitmapFromString(getEditedQuestion().getQuestionImgAsString(), count));
	}

}
