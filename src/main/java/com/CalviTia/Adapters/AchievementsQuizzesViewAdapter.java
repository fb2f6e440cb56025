/*
 * List adapter that shows one row per Quiz: its name, how many users answered out of all users,
 * and the pass rate as a whole-number percentage. The score and total-grade views are hidden.
 * Every call inflates a new row, so no view is recycled.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.CalviTia.Entities.Quiz;
import com.CalviTia.buddy.R;

import java.util.List;

public class AchievementsQuizzesViewAdapter extends BaseAdapter {
	Context ctx;
	List<Quiz> quizzes;

	public AchievementsQuizzesViewAdapter(Context ctx,List<Quiz> quizzes) {
		this.ctx = ctx;
		this.quizzes = quizzes;
	}

	@Override
	public int getCount() {
		return quizzes.size();
	}

	@Override
	public Object getItem(int arg0) {
		return quizzes.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The item id is simply the position.
		return arg0;
	}

	@Override
	public android.view.View getView(final int pos, android.view.View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.user_profile_quizzes_row, parent, false);
		TextView passed = (TextView) view.findViewById(R.id.txtUserPassed);
		TextView quizScore = (TextView) view.findViewById(R.id.txtQuizUserScore);
		quizScore.setVisibility(View.GONE);
		TextView quizTaken = (TextView) view.findViewById(R.id.txtQuizTaken);		
		TextView quizTotalGrade = (TextView) view.findViewById(R.id.txtQuizTotalGrade);
		quizTotalGrade.setVisibility(View.GONE);		
		TextView quizName = (TextView) view.findViewById(R.id.txtQuizName);
		quizName.setText(quizzes.get(pos).getQuizName());
		// Quiz holds the counts as strings, and they are parsed here; a non-numeric value throws
		// NumberFormatException. For example, 3 who did not answer plus 7 who did gives 10, shown
		// as "7/10".
		int noOfAllUsers = Integer.parseInt(quizzes.get(pos).getNoOfUsersDidNotAnswerQuiz())+ Integer.parseInt(quizzes.get(pos).getNoOfUsersAnswerQuiz());
		quizTaken.setText(quizzes.get(pos).getNoOfUsersAnswerQuiz()+ "/" + noOfAllUsers);
		double passedPercentage = 0.0;
		// Prevents division by zero: when nobody answered, the rate stays 0.
		if(Integer.parseInt(quizzes.get(pos).getNoOfUsersAnswerQuiz()) != 0){
			passedPercentage = (Double.parseDouble(quizzes.get(pos).
					getNoOfPassedUsers()) / Double.parseDouble(quizzes.get(pos).
							getNoOfUsersAnswerQuiz())) *100;
		}
		// The int cast truncates, so 2 passed of 3 answered gives 66.67, shown as "66 %".
		passed.setText( (int)passedPercentage + " %");
		return view;
	}	
}
