/*
 * Editor screen for a single-choice question, built on BaseQuestionFragment's title field and
 * image view. Answer rows are added at run time into one layout, each as [answer EditText,
 * RadioButton, spacer, delete Button], and other code finds them by child indexes 0 and 1.
 * editedQuestion carries the image and, in edit mode, the values to prefill. onSaveQuestion checks
 * the rows and builds a new question for QuizManager. The title is kept in QuizEditorActivity when
 * the view is destroyed and restored when it is rebuilt, and while typing it is rendered as
 * equations in a WebView.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Quiz.SingleChoiceQuestion.SingleChoiceAnswer;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleChoiceQuestionFragment extends BaseQuestionFragment {

	final Logger LOG = LoggerFactory.getLogger(SingleChoiceQuestionFragment.class);
	Context ctx;
	LinearLayout parentLayout;
	Button addAnswerBtn;
	NumberPicker qGradePicker;
	/**
	 * Grade used by onSaveQuestion; it changes only through the picker listener or edit-mode
	 * prefill, and 0 blocks saving.
	 */
	int questionGrade;
	MathematicalUtils mathematicalUtils;
	WebView webviewReander;
	/**
	 * Gives each radio button a distinct tag so its click handler can tell itself from the others;
	 * tags are not reused after a delete.
	 */
	int tagIndex = 1;
	String AllString = "";

	public EditText getEditTextQTitle() {
		return questionDataEditText;
	}

	private SingleChoiceQuestion editedQuestion;
	private boolean editMode;

	public SingleChoiceQuestion getEditedQuestion() {
		return editedQuestion;
	}

	public void setEditedQuestion(SingleChoiceQuestion question) {
		this.editedQuestion = question;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans the window instead of resizing it when the soft keyboard opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.trace("SingleChoiceQuestionFragment started");
		ctx = getActivity();
		mathematicalUtils = new MathematicalUtils(ctx);

		View v = inflater.inflate(R.layout.single_choice_question_fragment, container, false);
		initializeView(v);
		return v;
	}

	private void initializeView(View v) {
		// The base class sets up questionDataEditText and questionImageView, so this must run
		// before they are used.
		super.initialize(v);
		qGradePicker = (NumberPicker) v.findViewById(R.id.singleChoiceGradePicker);
		// Restores the title saved by onDestroyView; in edit mode it is then replaced by the
		// edited question's title.
		questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());
		qGradePicker.setMaxValue(100);
		qGradePicker.setMinValue(0);
		qGradePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldval, int newVal) {
				questionGrade = newVal;
			}
		});
		parentLayout = (LinearLayout) v.findViewById(R.id.singleChoiceLayout);
		addAnswerBtn = (Button) v.findViewById(R.id.singleChoiceAddAnswerBtn);
		addAnswerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAddAnswer();
			}
		});

		if (editedQuestion != null && isEditMode()) {
			questionDataEditText.setText(editedQuestion.getQuestionTitle().trim());
			qGradePicker.setValue(editedQuestion.getGrade());
			// Set here too, because onSaveQuestion reads this field and not the picker.
			questionGrade = editedQuestion.getGrade();
			LOG.debug(String.format("answersCount: %s", Integer.toString(editedQuestion.getAnswers().size())));
			for (int i = 0; i < editedQuestion.getAnswers().size(); i++) {
				// Each call appends a row, so child i is the row just added and is filled from
				// answer i.
				onAddAnswer();
				((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).setText(editedQuestion.getAnswers().get(i).getText());
				((RadioButton) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).setChecked(editedQuestion.getAnswers().get(i).isCorrect());
			}
			if(editedQuestion.getQuestionImgAsString() != null) {
				questionImageView.setImageBitmap(QuestionPicture.getBitmapFromString(editedQuestion.getQuestionImgAsString()));
				questionImageView.setVisibility(View.VISIBLE);
			}

		} else if (editedQuestion == null) {
			setEditedQuestion(new SingleChoiceQuestion());
		}
		webviewReander = (WebView) v.findViewById(R.id.webviewReander);
		WebSettings webSettings = webviewReander.getSettings();
		// JavaScript is switched on for the rendered equation HTML, and the asset folder is the
		// base for its relative references.
		webSettings.setJavaScriptEnabled(true);

		// render the question title as formatted equations while typing
		questionDataEditText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}

			public void afterTextChanged(Editable s) {

				AllString = s.toString();

				webviewReander.loadDataWithBaseURL(
						"file:///android_asset/",
						mathematicalUtils
								.finalTextEquation(AllString),
						"text/html", "UTF-8", null);
			}
		});

	}

	/**
	 * Appends one answer row. Its child order (text at 0, radio at 1) must match the indexes used
	 * by the prefill loop, the radio handler and onSaveQuestion.
	 */
	public void onAddAnswer() {
		LinearLayout sngChLayout = new LinearLayout(ctx);
		sngChLayout.setOrientation(LinearLayout.HORIZONTAL);
		sngChLayout.setPadding(10, 10, 10, 10);
		sngChLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		EditText answerEt = new EditText(ctx);
		answerEt.setHint(getString(R.string.answerHint));
		LinearLayout.LayoutParams sngChLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		sngChLayoutParams.weight = 1;
		answerEt.setMaxLines(1);
		answerEt.setSingleLine(true);
		answerEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		answerEt.setLayoutParams(sngChLayoutParams);
		RadioButton answerRadioBtn = new RadioButton(ctx);
		answerRadioBtn.setTag(tagIndex);
		tagIndex++;
		answerRadioBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The radios sit in separate row layouts and so form no group. Checking one unchecks every
		// radio whose tag differs, leaving only one answer marked correct.
		answerRadioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((RadioButton) view).isChecked()) {
					for (int i = 0; i < parentLayout.getChildCount(); i++) {
						if (((RadioButton) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).getTag() != ((RadioButton) view).getTag()) {
							((RadioButton) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).setChecked(false);
						}
					}
				}
			}
		});
		TextView tv1 = new TextView(ctx);
		LinearLayout.LayoutParams tv1Prm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tv1Prm.weight = 1;
		tv1.setLayoutParams(tv1Prm);
		Button deletAnswerBtn = new Button(ctx);
		deletAnswerBtn.setText(getString(R.string.delete));
		Drawable background = getResources().getDrawable(R.drawable.round_corners_button);
		deletAnswerBtn.setBackgroundDrawable(background);
		deletAnswerBtn.setTextColor(Color.parseColor("#96a3b3"));
		LinearLayout.LayoutParams delBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		deletAnswerBtn.setLayoutParams(delBtnParams);
		deletAnswerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes the whole row holding this button, so later rows shift down one index.
				parentLayout.removeView((View) (view.getParent()));
			}
		});

		sngChLayout.addView(answerEt);
		sngChLayout.addView(answerRadioBtn);
		sngChLayout.addView(tv1);
		sngChLayout.addView(deletAnswerBtn);
		parentLayout.addView(sngChLayout);
	}

	/**
	 * Checks run in order: title, grade, then each row's text, then at least one checked radio.
	 * The first failure shows a toast and returns false. Answer text is checked without trimming.
	 * With no rows the loop is skipped, so the "must choose" toast appears.
	 */
	public boolean onSaveQuestion() {
		if (getEditTextQTitle().getText().toString().trim().isEmpty()) {
			AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));
		} else if (questionGrade == 0) {
			AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));
		} else {
			SingleChoiceQuestion mcQuestion = new SingleChoiceQuestion();
			mcQuestion.setQuestionTitle(getEditTextQTitle().getText().toString().trim());
			mcQuestion.setGrade(questionGrade);
			// Single-choice questions are stored with type 3.
			mcQuestion.setType(3);
			ArrayList<SingleChoiceAnswer> answersList = new ArrayList<SingleChoiceQuestion.SingleChoiceAnswer>();
			boolean atLeastAnswerChecked = false;
			for (int i = 0; i < parentLayout.getChildCount(); i++) {
				if (((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).getText().toString()
						.isEmpty()) {
					AlertBuilder.showToast(ctx, getString(R.string.qAnswerEmpty));
					return false;
				}
				SingleChoiceAnswer singleChoiceAnswer = mcQuestion.new SingleChoiceAnswer();
				singleChoiceAnswer.setText(((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0))
						.getText().toString());

				singleChoiceAnswer.setCorrect(((RadioButton) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1))
						.isChecked());
				answersList.add(singleChoiceAnswer);
				if (singleChoiceAnswer.isCorrect())
					atLeastAnswerChecked = true;
			}
			if (!atLeastAnswerChecked) {
				AlertBuilder.showToast(ctx, getString(R.string.mustChooseAns));
				return false;
			}
			mcQuestion.setAnswers(answersList);

			// The image comes from editedQuestion, where onImageAdded stored it, not from the
			// view.
			mcQuestion.setQuestionImgAsString(editedQuestion.getQuestionImgAsString());
			mcQuestion.setDownSamplingIterationsCount(editedQuestion.getDownSamplingIterationsCount());
			Log.i("MCQuestionFragment", "saving image to SingleChoice question " + editedQuestion.getQuestionImgAsString());

			QuizManager quizMngr = new QuizManager(ctx);
			// The new question is passed together with the edited one and the edit flag, so
			// QuizManager can tell an update from an addition.
			quizMngr.addQuestionToCurrentQuiz(mcQuestion, getEditedQuestion(), isEditMode());
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		LOG.trace("SingleChoiceQuestionFragment onDestroyView");
		((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText.getText().toString().trim());
		super.onDestroyView();
	}

	@Override
	protected void onImageAdded(String imageAsString, int downSamplingCount) {
		Log.d("SingleChoice", "onImageAdded " + imageAsString);
		// Only the question object is updated here; the image reaches a saved question when
		// onSaveQuestion copies it.
		editedQuestion.setQuestionImgAsString(imageAsString);
		editedQuestion.setDownSamplingIterationsCount(downSamplingCount);
	}

	@Override
	protected void onImagePreviewClick(ImageView largeImgView) {
		int downSamplingCount = getEditedQuestion().getDownSamplingIterationsCount();
		// Decodes the stored image using the down-sampling count saved with it.
		Bitmap bitmap = QuestionPicture.getBitmapFromString(getEditedQuestion().getQuestionImgAsString(), downSamplingCount);
		largeImgView.setImageBitmap(bitmap);
	}

}
