/*
 * Builds one row per quiz question showing its number, title, answers, full grade and the user's
 * score. Questions of type 5, or type 6 when not auto-graded, get an editable grade field whose
 * text is written straight back into the Question object; other questions show the score
 * read-only. The title is also turned into HTML by MathematicalUtils and rendered in a WebView.
 * QuestionsViewWrapper finds each child view on first use and keeps it.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Entities.Question;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import java.util.List;

public class QuestionsAdapter extends ArrayAdapter<Question> {

	Context ctx;
	/**
	 * The same list handed to ArrayAdapter; typed grades are stored in these Question objects, so
	 * whoever holds the list sees them.
	 */
	List<Question> questionsList;
	MathematicalUtils mathematicalUtils;
	public QuestionsAdapter(Context context, List<Question> questionsList) {
		super(context,R.layout.quizanswer_row_layout, questionsList);
		this.ctx = context;
		this.questionsList = questionsList;
		mathematicalUtils = new MathematicalUtils(ctx);
	}

	/**
	 * Lazy holder for a row's child views: each getter calls findViewById once and returns the
	 * kept view afterwards.
	 */
	class QuestionsViewWrapper {

		private TextView questionTitle = null;
		private TextView questionTitleNo = null;
		private TextView answer = null;
		private TextView answerNo = null;
		private EditText grade = null;
		private TextView txtGradeAuto = null;
		private TextView questFullGrade = null;
		private WebView webRender = null;

		private View view;
		QuestionsViewWrapper(View v) {
			this.view = v;
		}

		public WebView getWebRender() {
			if (webRender == null) {
				webRender = (WebView) view.findViewById(R.id.webRender);
				// JavaScript is switched on the first time the WebView is fetched, before any
				// content is loaded into it.
				webRender.getSettings().setJavaScriptEnabled(true);
			}
			return webRender;
		}

		public TextView getQuestionTitle() {
			if (questionTitle == null) {
				questionTitle = (TextView) view.findViewById(R.id.questionText);
			}
			return questionTitle;
		}
		public TextView getAnswer() {
			if (answer == null) {
				answer = (TextView) view.findViewById(R.id.answerText);
			}
			return answer;
		}
		public EditText getQuestionGrade() {
			if (grade == null) {
				grade = (EditText) view.findViewById(R.id.gradeEditText);
			}
			return grade;
		}
		public TextView getQuestionTitleNo() {
			if (questionTitleNo == null) {
				questionTitleNo = (TextView) view.findViewById(R.id.questionTextNo);
			}
			return questionTitleNo;
		}
		public TextView getAnswerNo() {
			if (answerNo == null) {
				answerNo = (TextView) view.findViewById(R.id.answerTextNo);
			}
			return answerNo;
		}
		public TextView getQuestFullGrade() {
			if (questFullGrade == null) {
				questFullGrade = (TextView) view.findViewById(R.id.txtquesFullGrade);
			}
			return questFullGrade;
		}
		public TextView getTxtGradeAuto() {
			if (txtGradeAuto == null) {
				txtGradeAuto = (TextView) view.findViewById(R.id.txtGradeAuto);
			}
			return txtGradeAuto;
		}
	}

	@Override
	public boolean areAllItemsEnabled() {

		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		QuestionsViewWrapper myWrapper;
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// A new row and wrapper are made on every call and convertView is ignored, so each row
		// gets exactly one TextWatcher.
		row = inflater.inflate(R.layout.quizanswer_row_layout, parent, false);
		myWrapper = new QuestionsViewWrapper(row);
		// Label is the localized word followed by the 1-based position; position 0 shows the
		// string plus "1".
		myWrapper.getQuestionTitleNo().setText(ctx.getString(R.string.question)+(position+1));
		myWrapper.getQuestionTitle().setText(questionsList.get(position).getQuestionTitle().trim());
		String answer="";
		// Joins answers with newlines and none after the last: ["4", "x=2"] gives "4\nx=2"; an
		// empty list gives "".
		for(int i=0;i<questionsList.get(position).getAnswers().size();i++){
			answer = answer + questionsList.get(position).getAnswers().get(i);
			if (i!=questionsList.get(position).getAnswers().size()-1) {
				answer = answer + "\n";
			}
		}
		myWrapper.getAnswer().setText(answer);
		myWrapper.getAnswerNo().setText(ctx.getString(R.string.answer)+(position+1));
		myWrapper.getQuestFullGrade().setText(questionsList.get(position).getQuestionGrade());

		// For the "tr" locale both number labels get wrap_content params with zero margins,
		// replacing the layout's own params.
		if (BuddyPreferences.getLocale().equals("tr")){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			myWrapper.getQuestionTitleNo().setLayoutParams(params);
			myWrapper.getAnswerNo().setLayoutParams(params);
		}

		final int finalPos =position;
		myWrapper.getQuestionGrade().setTag(Integer.valueOf(position));
		// Question type 5, and type 6 when not auto-graded, are graded by hand
		if (Integer.parseInt(questionsList.get(position).getQuestionType())==5||
				(Integer.parseInt(questionsList.get(position).getQuestionType())==6 && !questionsList.get(position).isAutoGraded())){
			// parseInt throws NumberFormatException if the question type is not a whole number.
			myWrapper.getQuestionGrade().setVisibility(View.VISIBLE);
			myWrapper.getTxtGradeAuto().setVisibility(View.GONE);
			// The stored score is set before the watcher is added, so filling the field does not
			// trigger a write back.
			myWrapper.getQuestionGrade().setText(questionsList.get(position).getUserScore());
			myWrapper.getQuestionGrade().addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Saves the raw text as the score on every edit, using the position captured
					// for this row.
					questionsList.get(finalPos).setUserScore(s.toString());
				}
			});
		} else {
			myWrapper.getQuestionGrade().setVisibility(View.GONE);
			myWrapper.getTxtGradeAuto().setVisibility(View.VISIBLE);
			myWrapper.getTxtGradeAuto().setText(questionsList.get(position).getUserScore());
		}
		// The asset base URL lets relative references in the generated HTML resolve to files in
		// the app's assets folder.
		myWrapper.getWebRender().loadDataWithBaseURL("file:///android_asset/",mathematicalUtils.finalTextEquation(questionsList.get(position).getQuestionTitle()), "text/html", "UTF-8", null);
		return (row);
	}

}
