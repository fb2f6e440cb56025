/*
 * Shows a user's quiz results as list rows. Each row is inflated fresh, its text views are looked
 * up lazily through QuizzesViewWrapper, and they are filled from the UserQuiz at that position.
 * The getPassed code picks the status label, score text and colour: 2 shows not taken in grey with
 * "___", 1 shows passed in green, and 0 shows failed in red.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.buddy.R;

import java.util.List;

public class UserAchievementProfileQuizzesAdapter extends ArrayAdapter<UserQuiz> {
    List<UserQuiz> quizzes;
    Context ctx;

    /**
     * Each getter runs findViewById once and caches the result. A new wrapper is made per row, so
     * the cache lasts only for that row.
     */
    class QuizzesViewWrapper {
        QuizzesViewWrapper(View v) {
            view = v;
        }

        private View view;
        private TextView quizName = null, quizTotalGrade = null, quizUserScore = null, passed = null;
        private TextView txtQuizTaken = null;

        public TextView getQuizName() {
            if (quizName == null) {
                quizName = (TextView) view.findViewById(R.id.txtQuizName);
            }
            return quizName;
        }

        public TextView getQuizTotalGrade() {
            if (quizTotalGrade == null) {
                quizTotalGrade = (TextView) view.findViewById(R.id.txtQuizTotalGrade);
            }
            return quizTotalGrade;
        }

        public TextView getQuizUSerScore() {
            if (quizUserScore == null) {
                quizUserScore = (TextView) view.findViewById(R.id.txtQuizUserScore);
            }
            return quizUserScore;
        }

        public TextView getPassed() {
            if (passed == null) {
                passed = (TextView) view.findViewById(R.id.txtUserPassed);
            }
            return passed;
        }

        public TextView getTxtQuizTaken() {
            if (txtQuizTaken == null) {
                txtQuizTaken = (TextView) view.findViewById(R.id.txtQuizTaken);
            }
            return txtQuizTaken;
        }

    }

    public UserAchievementProfileQuizzesAdapter(Context context, List<UserQuiz> q) {
        // The superclass gets the same list, so ArrayAdapter's count and getView's quizzes read
        // one list object.
        super(context, R.layout.user_profile_quizzes_row, q);
        ctx = context;
        quizzes = q;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call; convertView is never reused.
        View row = inflater.inflate(R.layout.user_profile_quizzes_row, parent,
                false);
        QuizzesViewWrapper myWrapper = new QuizzesViewWrapper(row);

        // set all views
        myWrapper.getQuizName().setText(quizzes.get(position).getQuizName());
        myWrapper.getQuizTotalGrade().setText(quizzes.get(position).getQuizFullGrade());

        // The quiz-taken text is always hidden, whatever the quiz state.
        myWrapper.getTxtQuizTaken().setVisibility(View.GONE);

        /*    it means this quiz has not been taken yet  */
        if (quizzes.get(position).getPassed() == 2) {
            myWrapper.getPassed().setText(ctx.getString(R.string.notTaken));
            myWrapper.getPassed().setTextColor(Color.parseColor("#959fa8"));

            myWrapper.getQuizUSerScore().setText("___");
            myWrapper.getQuizUSerScore().setTextColor(Color.parseColor("#959fa8"));
        } else if (quizzes.get(position).getPassed() == 1) {
            myWrapper.getQuizUSerScore().setText(quizzes.get(position).getUserScore());
            myWrapper.getPassed().setText(ctx.getString(R.string.passed));
            myWrapper.getPassed().setTextColor(Color.parseColor("#91c654"));

            myWrapper.getQuizUSerScore().setTextColor(Color.parseColor("#91c654"));
        } else if (quizzes.get(position).getPassed() == 0) {
            myWrapper.getQuizUSerScore().setText(quizzes.get(position).getUserScore());
            myWrapper.getPassed().setText(ctx.getString(R.string.failed));
            myWrapper.getPassed().setTextColor(Color.parseColor("#f53939"));

            myWrapper.getQuizUSerScore().setTextColor(Color.parseColor("#f53939"));
        }

        return row;
    }

}
