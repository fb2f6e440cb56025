/*
 * Drives an Android editor for fill-in-the-blank questions. Each blank is a placeholder of the
 * form "__" + the field string resource + a number, typed into the title and mirrored by one row
 * in layoutCompleteBlanks. When auto-grading is on, each row also holds an expected answer and a
 * grade, and their sum becomes the question grade; otherwise the grade comes from the number
 * picker. Inserting, deleting and renumbering blanks keep the title and the rows in step, and
 * onSaveQuestion validates both and hands a CompleteQuestion to QuizManager. The title, stripped
 * of placeholders, is handed back to the hosting QuizEditorActivity when the view is destroyed.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Switch;
import android.widget.TextView;

import com.CalviTia.Quiz.CompleteQuestion.CompleteAnswer;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.InputNumberFilter;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompleteQuestionFragment extends Fragment {

	final Logger LOG = LoggerFactory.getLogger(CompleteQuestionFragment.class);
	private CompleteQuestion editedQuestion;
	private EditText editTextQTitle;
	Context ctx ;
	NumberPicker qGradePicker ; 
	Button btnInsertBlankFields ;
	LinearLayout layoutCompleteBlanks;
	ImageView imgPickerBg ;
	TextView txtCompleteQGrade ;
	/**
	 * In manual mode this holds the picker value. In auto-graded mode it is the running sum of the
	 * row grade fields, never allowed below 0. onSaveQuestion rejects 0.
	 */
	private int questionGrade ;
	Switch switchAutoGraded;
	/**
	 * Number the next placeholder will get. Each insert increments it, each delete decrements it,
	 * and a mode switch resets it to 1, so it stays at row count + 1.
	 */
	int fieldsCount = 1;
	/**
	 * Passed to QuizManager on save together with editedQuestion.
	 */
	private boolean  editMode ;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		LOG.trace("CompleteQuestionFragment started");
		// Must be set before initializeView, which casts ctx to QuizEditorActivity and builds rows
		// from it.
		ctx = getActivity();
		View view = inflater.inflate(R.layout.complete_question_editor_layout,
				container, false);
		initializeView(view);

		// Only matters in manual mode; in auto-graded mode the picker is hidden and the grade
		// comes from the row TextWatchers.
		qGradePicker.setOnValueChangedListener(new OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldval, int newVal) {
				setQuestionGrade(newVal);
			}
		});
		
		btnInsertBlankFields.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {			
				onInsertBlankField(true);
			}
		});
		
		switchAutoGraded.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onSwitchClick(isChecked);		
			}

		});
		
	
		// check if editedQuestion is set
		if (editedQuestion != null) {
			// Title text and spans use the same trimmed string, so the match offsets in setSpans
			// line up with the EditText content.
			editTextQTitle.setText(editedQuestion.getQuestionTitle().trim());
			setSpans(editedQuestion.getQuestionTitle().trim());
			qGradePicker.setValue(editedQuestion.getGrade());
			// setChecked fires onSwitchClick only when it changes the switch state. When it does,
			// the picker is reset, questionGrade becomes 0, and one empty row is rebuilt per
			// placeholder found in the title.
			switchAutoGraded.setChecked(editedQuestion.isAutomaticallyGraded());	
			if(!switchAutoGraded.isChecked()){
				questionGrade = editedQuestion.getGrade();
			}
			LOG.debug(String.format("answersCount: %s", editedQuestion.getAnswers().size()));			
			// In manual mode each saved answer adds a fresh row. In auto-graded mode the rows were
			// already built by onSwitchClick and are filled by index, assuming at least as many
			// title placeholders as saved answers.
			for (int i = 0; i< editedQuestion.getAnswers().size(); i ++){			
				//check if answer is auto graded or not
				if(!editedQuestion.isAutomaticallyGraded()){
					onInsertBlankField(false);			
				}				
				// Setting the grade text runs that row's TextWatcher, which adds the value to
				// questionGrade and updates txtCompleteQGrade.
				if(switchAutoGraded.isChecked()){
					((EditText)((LinearLayout)layoutCompleteBlanks.getChildAt(i)).getChildAt(1)).setText(editedQuestion.getAnswers().get(i).getCorrectAnswer());
					((EditText)((LinearLayout)layoutCompleteBlanks.getChildAt(i)).getChildAt(2)).setText(""+editedQuestion.getAnswers().get(i).getGrade());		
				}		
			}					
		}
		return view;
	}
	/**
	 * triggers when autoGradedSwitch is clicked, when autoGraded is on 
	 * number picker is invisible question grade text view is visible ,
	 * reset qgrade state, 
	 * rebuild a blank row for each field found in the question title
	 */
	private void onSwitchClick(boolean isChecked ) {
		LOG.error("onSwitchClick vonSwitchClick  onSwitchClick tfouuuu");
		
		//reset question grade picker
		qGradePicker.setValue(0);
		
		
		// Auto-graded shows the summed grade as text; manual shows and re-enables the picker with
		// its background.
		if (isChecked) {
			qGradePicker.setVisibility(View.INVISIBLE);
			imgPickerBg.setVisibility(View.INVISIBLE);
			txtCompleteQGrade.setVisibility(View.VISIBLE);
		} else {
			qGradePicker.setVisibility(View.VISIBLE);
			qGradePicker.setEnabled(true);
			imgPickerBg.setVisibility(View.VISIBLE);
			txtCompleteQGrade.setVisibility(View.GONE);

		}
		// Existing rows carry the wrong set of children for the new mode, so all are dropped and
		// rebuilt.
		layoutCompleteBlanks.removeAllViews();
		fieldsCount = 1;
		questionGrade = 0 ;
		
		//recreate a blank row for each field in the title
		String questionTitle = editTextQTitle.getText().toString().trim();
		// Matches placeholders such as "__" + field + "12__", one or more digits between the field
		// word and the closing underscores.
		Pattern pattern = Pattern.compile("__"+getString(R.string.field)+"\\d+__");
		Matcher matcher = pattern.matcher(questionTitle);
		int i= 1;
		while (matcher.find()) {
			// Rebuilt rows are numbered 1, 2, … by fieldsCount in match order, not by the numbers
			// in the title. A title holding only the placeholder numbered 4 gets a row labelled 1.
			onInsertBlankField(false);
			i++;
			
		}
		
		
	}
	/**
	 * Restores the title kept by QuizEditorActivity, which onDestroyView stored without
	 * placeholders, and limits the picker to 0–100.
	 */
	private void initializeView(View view) {
		qGradePicker = (NumberPicker) view.findViewById(R.id.npCompleteQGrade);
		editTextQTitle = (EditText) view.findViewById(R.id.etCompleteQTitle);
		editTextQTitle.setText(((QuizEditorActivity)ctx).getQuestionTitle());
		btnInsertBlankFields = (Button) view.findViewById(R.id.btnInsertBlank);
		switchAutoGraded = ( Switch)view.findViewById(R.id.switchAutoGraded);
		layoutCompleteBlanks = (LinearLayout) view.findViewById(R.id.LayoutCompleteBlanks);
		txtCompleteQGrade = ( TextView) view.findViewById(R.id.txtCompleteQGrade);
		imgPickerBg = ( ImageView)view.findViewById(R.id.imgPickerBg);
		qGradePicker.setMaxValue(100);
		qGradePicker.setMinValue(0);		

	}

	public EditText getEditTextQTitle() {
		return editTextQTitle;
	}

	public void setEditTextQTitle(EditText editTextQTitle) {
		this.editTextQTitle = editTextQTitle;
	}

	public int getQuestionGrade() {
		return questionGrade;
	}

	public void setQuestionGrade(int questionGrade) {
		this.questionGrade = questionGrade;
	}
	
	/**
	 * With insertBlank true, also writes the placeholder into the title at the cursor. Every call
	 * appends one row: placeholder label, then answer and grade fields in auto-graded mode, then a
	 * delete button.
	 */
	private void onInsertBlankField(boolean insertBlank) {
		
		// Uses the current fieldsCount; with two rows present it is 3, giving the placeholder
		// numbered 3.
		String blankField = "__"+getString(R.string.field)+fieldsCount+"__";
		
		if (insertBlank) {
			editTextQTitle.getText().length();
			// Cursor offset is read before setText, since replacing the text moves the selection.
			int currentCursorPosition = editTextQTitle.getSelectionStart();

			CharSequence quiezString = editTextQTitle.getText()
					.toString();
			CharSequence quiezStringFromStart = quiezString.subSequence(0,
					editTextQTitle.getSelectionStart());
			CharSequence quiezStringToEnd = quiezString.subSequence(
					editTextQTitle.getSelectionStart(), quiezString.length());

			// Splits at the cursor and puts the placeholder between the halves. For "The sky is "
			// with the cursor at 11 and fieldsCount 2, the result is "The sky is " followed by the
			// placeholder numbered 2.
			editTextQTitle.setText(new StringBuilder()
					.append(quiezStringFromStart).append(blankField)
					.append(quiezStringToEnd).toString());

			// set span

			Spannable wordtoSpan = new SpannableString(editTextQTitle.getText());

			// set color span
			int color = Color.parseColor("#81929a");
			// The new placeholder spans from the old cursor offset for its own length, so the
			// color and italic spans cover exactly it.
			wordtoSpan.setSpan(new ForegroundColorSpan(color), currentCursorPosition,
					blankField.length() + currentCursorPosition,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// set italic style span
			wordtoSpan.setSpan(new StyleSpan(Typeface.ITALIC),
					currentCursorPosition, blankField.length()
							+ currentCursorPosition,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			editTextQTitle.setText(wordtoSpan);
			// The earlier setText with a plain String dropped the spans of older placeholders, so
			// all of them are reapplied here.
			setSpans(editTextQTitle.getText().toString());
			// Places the cursor at the end so further typing follows the whole title.
			editTextQTitle.setSelection(editTextQTitle.getText().length());

		}

		LinearLayout newAnswerLayout = new LinearLayout(ctx);
		newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
		newAnswerLayout.setPadding(10, 10, 10, 10);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		newAnswerLayout.setLayoutParams(params);
		
		
	
		TextView txtBlankField =  new TextView(ctx);
		
		LayoutParams blankParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		blankParams.setMargins(0, 0, 20, 0);		
		// In manual mode the label takes the spare width, pushing the delete button to the right.
		// In auto-graded mode the answer field takes it instead.
		if(!switchAutoGraded.isChecked()){
			blankParams.weight = 1;
		}
		txtBlankField.setLayoutParams(blankParams);
		txtBlankField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		txtBlankField.setTextColor(Color.parseColor("#81929a"));
		txtBlankField.setTypeface(null, Typeface.ITALIC);
		Spannable blankSpan = new SpannableString(blankField);
		// set italic style span
		blankSpan.setSpan(new StyleSpan(Typeface.ITALIC), 0, blankField
				.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		txtBlankField.setText(blankSpan);
		// Both stay null in manual mode and are only added to the row when auto-graded.
		EditText answerEt = null;
		EditText etGrade = null;
		//check if autograded is checked
		if(switchAutoGraded.isChecked()){
						
			//empty answer edit text
			answerEt = new EditText(ctx);
			answerEt.setHint(getString(R.string.answerHint));
			answerEt.setMaxLines(1);
			answerEt.setSingleLine(true);
			answerEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			
			LayoutParams answerParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			answerParams.setMargins(0, 0, 20, 0);
			answerParams.weight = 1;
			answerEt.setLayoutParams(answerParams);
			
			// field grade edit text
			etGrade = new EditText(ctx);
			etGrade.setHint(getString(R.string.grade));
			etGrade.setMaxLines(1);
			etGrade.setSingleLine(true);
			etGrade.setInputType(InputType.TYPE_CLASS_NUMBER);
			etGrade.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			
			LayoutParams gradeParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			gradeParams.setMargins(0, 0, 20, 0);
			etGrade.setLayoutParams(gradeParams);
			// Grade input is numeric and passes through an InputNumberFilter built with "1" and
			// "100".
			etGrade.setFilters(new InputFilter[] { new InputNumberFilter("1", "100") });
			final EditText etgradeFinal = etGrade;
			// Keeps questionGrade as a running total by subtracting a field's old value before
			// each edit and adding the new one after. Typing "12": "" to "1" adds 1, then "1" to
			// "12" subtracts 1 and adds 12, total 12.
			etGrade.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int lengthBefore,
						int lengthAfter) {
					//handle last grade entered 
					//remove it from questionGrade to recalculate it after User had entered a new one
					if(!s.toString().isEmpty()){
						// The clamp keeps the total from going negative when the subtraction
						// overshoots.
						questionGrade -=Integer.parseInt(s.toString());
						questionGrade =(questionGrade <0)?0:questionGrade;
					}				
					
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					// An emptied field only loses its old value, which beforeTextChanged already
					// subtracted.
					if (!editable.toString().trim().isEmpty()) {
						// change question grade
						// add user entered element
						questionGrade += Integer.parseInt(etgradeFinal.getText()
								.toString());

					}				
					txtCompleteQGrade.setText(""+questionGrade);
					
				}
			});
		
		}
	
		Button deletAnswerBtn = new Button(ctx);
		deletAnswerBtn.setText(getString(R.string.delete));

		// to get drawable
		Resources res = getResources();
		Drawable drawable = res.getDrawable(R.drawable.round_corners_button);

		// to set drawable on button
		deletAnswerBtn.setBackgroundDrawable(drawable);
		deletAnswerBtn.setTextColor(Color.parseColor("#96a3b3"));

		LayoutParams btnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		deletAnswerBtn.setLayoutParams(btnParams);

		// set on click listener to delete button
		deletAnswerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The row is removed from the list first. The button's parent is still that row,
				// so its label and fields stay readable below.
				layoutCompleteBlanks.removeView((View) v.getParent());
				
				LinearLayout layout = (LinearLayout) ((View)v.getParent());  
				TextView txtView = (TextView)layout.getChildAt(0);				
				String blankField = txtView.getText().toString();
				// replace removes every occurrence of this placeholder from the title, and spans
				// are reapplied to the new text.
				if (editTextQTitle.getText().toString().contains(blankField)) {
					String modifiedText = editTextQTitle.getText().toString()
							.replace(blankField, "");
					editTextQTitle.setText(modifiedText);
					setSpans(modifiedText);
				}
				//check if autoGraded is checked
				if(switchAutoGraded.isChecked() 
						&& !((EditText)layout.getChildAt(2)).getText().toString().trim().isEmpty()){
					//decrement question grade
					questionGrade -=Integer.parseInt(((EditText)layout.getChildAt(2)).getText().toString());	
					// Subtracts the deleted row's grade from the total, clamped at 0, and mirrors
					// it into the hidden picker and the grade text.
					questionGrade =(questionGrade <0)?0:questionGrade;
					qGradePicker.setValue(questionGrade);
					txtCompleteQGrade.setText(""+questionGrade);
					qGradePicker.setEnabled(false);						
				}
	
				//update ordering
				updateOrdering();		
			}
		});
		
		// Children of each row are indexed elsewhere: 0 is the label, 1 the answer and 2 the grade
		// (auto-graded only), and the button comes last.
		newAnswerLayout.addView(txtBlankField);
		
		if (switchAutoGraded.isChecked()) {
			newAnswerLayout.addView(answerEt);
			newAnswerLayout.addView(etGrade);
		}
		newAnswerLayout.addView(deletAnswerBtn);
		layoutCompleteBlanks.addView(newAnswerLayout);
				
		// Advances the counter so the next blank gets the next number.
		fieldsCount++;
		
	}
	/**
	 * Applies the blank field color and italic spans to the question title.
	 */
	private void setSpans(String modifiedText) {
		// Applies the grey color and italic style to every placeholder in the title.
		Pattern pattern = Pattern.compile("__"+getString(R.string.field)+"\\d+__");
		Matcher matcher = pattern.matcher(modifiedText);
		
		while (matcher.find()) {
			// Each pass starts from the EditText's current text, so spans set on earlier matches
			// are kept while the new one is added.
			Spannable wordtoSpan = new SpannableString(editTextQTitle.getText());

			// set color span
			int color = Color.parseColor("#81929a");

			wordtoSpan.setSpan(new ForegroundColorSpan(color), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// set italic style span
			wordtoSpan.setSpan(new StyleSpan(Typeface.ITALIC), matcher
					.start(), matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			// update rich text
			editTextQTitle.setText(wordtoSpan);
		}
		
	}
	/**
	 * Renumbers the blank fields in the rows and in the question title after a deletion.
	 */
	private void updateOrdering() {
		// One row was just removed, so the counter drops to keep it at row count + 1.
		fieldsCount --;
		//update text view ordering from field1 --> fieldCount
		Map<String, String> newFields = new HashMap<String, String>();
		for (int i = 0; i < layoutCompleteBlanks.getChildCount(); i++) {
			LinearLayout child = (LinearLayout) layoutCompleteBlanks
					.getChildAt(i);
			// Maps each row's old label to its position-based label before relabelling, so the
			// title can be rewritten from the map.
			newFields.put(((TextView)child.getChildAt(0)).getText().toString(), "__"+getString(R.string.field)+(i+1)+"__");
			 ((TextView)child.getChildAt(0)).setText("__"+getString(R.string.field)+(i+1)+"__" );
			
		}
		//update qTitle fields ordering
		//update spans according
		String questionTitle = editTextQTitle.getText().toString().trim();
		Pattern pattern = Pattern.compile("__"+getString(R.string.field)+"\\d+__");
		Matcher matcher = pattern.matcher(questionTitle);
		StringBuffer renumbered = new StringBuffer();
		// In one pass each placeholder takes the new number of its row, whatever the rows' order.
		// Example: "__<field>3__ x __<field>1__" with the rows of 1 and 3, in that order, becomes
		// "__<field>2__ x __<field>1__".
		while (matcher.find()) {

			matcher.appendReplacement(renumbered, newFields.containsKey(matcher.group()) ? newFields.get(matcher.group()) : matcher.group());
			
		}
		matcher.appendTail(renumbered);
		questionTitle = renumbered.toString();
		// setText with a String drops spans, so setSpans restores them on the renumbered title.
		editTextQTitle.setText(questionTitle);
		setSpans(questionTitle);

	}
	/**
	 * Returns false after a toast on the first failed check: empty title, zero grade, no rows, a
	 * row label missing from the title, or in auto-graded mode an empty answer or grade. Otherwise
	 * it builds the question with type code 6, stores it through QuizManager, and returns true.
	 */
	public boolean onSaveQuestion() {

		// check for question tile
		if (getEditTextQTitle().getText().toString().trim().isEmpty()) {

			AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));
			return false;

		} else if (questionGrade == 0) {
			// show alert
			AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));		
			return false;
		}
		// no of blank fields added
		else if (layoutCompleteBlanks.getChildCount()==0) {
			// show alert
			AlertBuilder.showToast(ctx, getString(R.string.mustHaveBlanks));		
			return false;
		}
		else {

			CompleteQuestion completeQuestion = new CompleteQuestion();
			completeQuestion.setQuestionTitle(getEditTextQTitle().getText()
					.toString().trim());
			completeQuestion.setGrade(questionGrade);
			// set question type
			completeQuestion.setType(6);
			// to determine if question is automatically graded
			completeQuestion.setAutomaticallyGraded(switchAutoGraded.isChecked());

			// add complete answers
			CompleteAnswer answer;
			ArrayList<CompleteAnswer> answers = new ArrayList<CompleteAnswer>();
			for (int i = 0; i < layoutCompleteBlanks.getChildCount(); i++) {
				// CompleteAnswer is an inner class, so each answer is created through the question
				// instance.
				answer = completeQuestion.new CompleteAnswer();					
				answer.setText(((TextView)((LinearLayout) layoutCompleteBlanks.getChildAt(i)).getChildAt(0))
						.getText().toString());
				// A row whose placeholder was deleted from the title by hand fails validation
				// here.
				if(!(getEditTextQTitle().getText().toString().trim().contains(answer.getText()))){
					AlertBuilder.showToast(ctx, getString(R.string.invalidCompleteQ));	
					return false;
				}
				//handle autoGraded					
				if(switchAutoGraded.isChecked()){
					//answer is empty
					if(((EditText)((LinearLayout) layoutCompleteBlanks.getChildAt(i)).getChildAt(1))
							.getText().toString().trim().isEmpty()){						
						AlertBuilder.showToast(ctx, getString(R.string.qAnswerEmpty));	
						return false;
						
					}
					else if(((EditText)((LinearLayout) layoutCompleteBlanks.getChildAt(i)).getChildAt(2))
							.getText().toString().trim().isEmpty()){						
						AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));	
						return false;
						
					}
					else{
						answer.setCorrectAnswer(((EditText)((LinearLayout) layoutCompleteBlanks.getChildAt(i)).getChildAt(1))
								.getText().toString().trim());						
						// The row's TextWatcher already kept the text non-negative numeric, and
						// the check above rejects an empty grade, so parseInt gets digits.
						answer.setGrade(Integer.parseInt(((EditText)((LinearLayout) layoutCompleteBlanks.getChildAt(i)).getChildAt(2))
								.getText().toString()));	
					}	
					
				}
				answers.add(answer);
			}
			completeQuestion.setAnswers(answers);


			// The edited question and edit mode tell QuizManager how to add the new question to
			// the current quiz.
			QuizManager quizMngr = new QuizManager(ctx);
			quizMngr.addQuestionToCurrentQuiz(completeQuestion, getEditedQuestion(), isEditMode());

		}
		return true;
	}
	public CompleteQuestion getEditedQuestion() {
		return editedQuestion;
	}

	public void setEditedQuestion(CompleteQuestion editedQuestion) {

		this.editedQuestion = editedQuestion;

	}

	public boolean isEditMode() {
		return editMode;
	}
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	@Override
	public void onDestroyView() {
		LOG.trace("CompleteQuestionFragment onDestroyView");
		// Strips every placeholder and trims the rest before handing the title to
		// QuizEditorActivity, which initializeView reads back on the next view creation.
		String questionTitle = editTextQTitle.getText().toString().trim();
		Pattern pattern = Pattern.compile("__"+getString(R.string.field)+"\\d+__");
		Matcher matcher = pattern.matcher(questionTitle);
		int i= 1;
		while (matcher.find()) {			
			questionTitle = questionTitle.replace(matcher.group(), "");
			i++;
			
		}
		((QuizEditorActivity)ctx).setQuestionTitle(questionTitle.trim());
		super.onDestroyView();
	}
	
	
}
