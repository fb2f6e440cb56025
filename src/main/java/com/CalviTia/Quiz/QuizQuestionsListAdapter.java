/*
 * Backs the quiz editor's question list. Each row shows a question's title, its grade and a type
 * label taken from string resources, plus a checkbox in delete mode. Ticking a box adds the
 * question to the static checkedQuestions list and marks its position in selectionList, so code
 * outside the adapter can read what to delete while redrawn rows restore their tick. Delete mode
 * is read on every getView call, so a change made through setDeleteMode shows once the list is
 * redrawn.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizQuestionsListAdapter extends ArrayAdapter<QuestionBase>{

	final static Logger LOG = LoggerFactory.getLogger(QuizQuestionsListAdapter.class);
	/**
	 * Rows read titles, grades and types from this list by position, and the click handlers look
	 * questions up in it the same way.
	 */
	private List<QuestionBase> questionsList;
	/**A list of questions selected for deletion*/
	public static ArrayList<QuestionBase> checkedQuestions;
	/**A list of checked boxes for delete*/
	List<Boolean> selectionList;
	
	Context ctx;
	private Boolean deleteMode;
	
	public QuizQuestionsListAdapter(Context context, List<QuestionBase> questionsList, Boolean deleteModeEnabled ){
		super(context, R.layout.quiz_editor_questions_list_row, questionsList);
		this.ctx= context;
		this.questionsList = questionsList;
		this.setDeleteMode( deleteModeEnabled);
		// The selection list is static, so each new adapter discards the selections made through
		// any earlier one.
		checkedQuestions = new ArrayList<QuestionBase>();
		selectionList = new ArrayList<Boolean>();
		
		// One false entry per question, so selectionList.get(position) in getView has a value for
		// every row of the initial list.
		for(int i=0;i<questionsList.size();i++)
			selectionList.add(false); //set -false- default value
	}
	@Override
	public boolean areAllItemsEnabled() {
		return super.areAllItemsEnabled();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A fresh row is inflated on every call instead of reusing convertView, so each row's
		// checkbox and listener are set up from scratch from the current data.
		View row= LayoutInflater.from(ctx).inflate(R.layout.quiz_editor_questions_list_row, parent, false);
		TextView txtQuestionTitle = (TextView) row.findViewById(R.id.txtQuestionTitleQuiz);
		TextView txtQuestionType = (TextView) row.findViewById(R.id.txtQuestionTypeQuiz);
		TextView txtQuestionGrade = (TextView) row.findViewById(R.id.txtQuestionGradeQuiz);
		CheckBox checkBoxDelete = (CheckBox) row.findViewById(R.id.checkboxDelete);
	    ImageView sortBtn = (ImageView) row.findViewById(R.id.sortBtn);
	    sortBtn.setVisibility(View.INVISIBLE); // keep image space but hide it 
	    
	    txtQuestionTitle.setText(questionsList.get(position).getQuestionTitle());
	    txtQuestionGrade.setText(String.valueOf(questionsList.get(position).getGrade()));
	    
	 // Show checkbox if delete mode enabled
	    if(getDeleteMode()){
	    	checkBoxDelete.setVisibility(View.VISIBLE);
	    	// The freshly inflated box starts unchecked, so its tick has to be restored from
	    	// selectionList.
	    	checkBoxDelete.setChecked(selectionList.get(position));
	    }else 
	    	checkBoxDelete.setVisibility(View.GONE);
	    	    
	    
	    // A type that matches none of the cases leaves the type label as the layout defines it.
	    switch(questionsList.get(position).getType()){
		    case QuestionBase.TRUE_FALSE: txtQuestionType.setText(ctx.getString(R.string.truefalse)); break;
		    case QuestionBase.MCQ: txtQuestionType.setText(ctx.getString(R.string.typeMCQ));break;
		    case QuestionBase.SINGLE_CHOICE: txtQuestionType.setText(ctx.getString(R.string.typeSingleChoice));break;
		    case QuestionBase.SEQUENCE: txtQuestionType.setText(ctx.getString(R.string.typeSeq));break;
		    case QuestionBase.ESSAY: txtQuestionType.setText(ctx.getString(R.string.typeEssay));break;
		    case QuestionBase.COMPLETE: txtQuestionType.setText(ctx.getString(R.string.typeComplete));break;
		    case QuestionBase.MATCHING: txtQuestionType.setText(ctx.getString(R.string.typeMatching));break;
	    }
	    
	    //set listener on checkbox
	    checkBoxDelete.setOnClickListener(new View.OnClickListener() {

	        // The box has already toggled when onClick runs, so isChecked gives the new state.
	        public void onClick(View v) {
	           // is checkbox checked?
	           if (((CheckBox)v).isChecked()) {

	        		// The contains check keeps a question from being added twice; contains and
	        		// remove compare by equals, and remove drops only the first match.
	        		if(!checkedQuestions.contains(questionsList.get(position))){
	        			checkedQuestions.add(questionsList.get(position));
	        			selectionList.set(position, true);
	        		}

	           } else { 
	        	   
	        	   // remove item from the list
	        	   if(checkedQuestions.contains(questionsList.get(position))){
	        		   checkedQuestions.remove(questionsList.get(position));
	        		   selectionList.set(position, false);
	        	   }
	           }
	        }
	    });

	    	    
		return row;
	}
	
	public Boolean getDeleteMode() {
		return deleteMode;
	}
	public void setDeleteMode(Boolean deleteMode) {
		this.deleteMode = deleteMode;
	}
	
	public void setQuestionsList(ArrayList<QuestionBase> newQuestionsList){
		this.questionsList = newQuestionsList;
	}
	public  List<QuestionBase> getQuestionsList() {
		return questionsList;
	}
	
	
}
