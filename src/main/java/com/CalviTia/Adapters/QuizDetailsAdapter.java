/*
 * Lists each user's result for one quiz: name, "score/full grade", a status label and a button
 * that opens that user's answers. The passed code picks the status text and color, and code 2
 * hides the button and the score. Any ungraded question turns the button into a "correct" action.
 * A click launches QuizAnswersNewActivity with the quiz details as extras only if
 * ServerRequests.isAlive returns true; otherwise it shows a no-internet toast.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.CalviTia.Activities.QuizAnswersNewActivity;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import java.util.List;

public class QuizDetailsAdapter extends BaseAdapter {
    Context ctx;
    List<UserQuiz> quizzes;
    public QuizDetailsAdapter(Context ctx, List<UserQuiz> quizzes) {
        this.ctx = ctx;
        this.quizzes = quizzes;
    }

    @Override
    public int getCount() {
        return quizzes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(ctx).inflate(R.layout.quiz_details_row,parent,false);
        TextView passed =  ((TextView)view.findViewById(R.id.txtUserPassedQuizDetails));
        TextView txtUserScore =  ((TextView)view.findViewById(R.id.txtQuizDetailsUserScore));
        TextView userName =  ((TextView)view.findViewById(R.id.txtUserNameQuizDetails));
        Button btnViewAnswers = ((Button)view.findViewById(R.id.checkAnswers));

        userName.setText(quizzes.get(pos).getDisplayName());
        // Score and full grade are joined with a slash: 7 and 10 show "7/10".
        txtUserScore.setText(quizzes.get(pos).getUserScore() + "/" + quizzes.get(pos).getQuizFullGrade());
        // 0 is failed, 1 passed, 2 not taken; the score takes the status color, and any other
        // value keeps the layout's defaults.
        switch (quizzes.get(pos).getPassed()){
            case 0:
                passed.setText(ctx.getString(R.string.failed));
                passed.setTextColor(Color.parseColor("#f53939"));
                txtUserScore.setTextColor(Color.parseColor("#f53939"));
                break;
            case 1:
                passed.setText(ctx.getString(R.string.passed));
                passed.setTextColor(Color.parseColor("#91c654"));
                txtUserScore.setTextColor(Color.parseColor("#91c654"));
                break;
            case 2:
                passed.setText(ctx.getString(R.string.notTaken));
                passed.setTextColor(Color.parseColor("#959fa8"));
                // A not-taken quiz has no score, so a dash line replaces it and the button is
                // hidden.
                txtUserScore.setText("___");
                txtUserScore.setTextColor(Color.parseColor("#959fa8"));
                btnViewAnswers.setVisibility(View.INVISIBLE);
                break;
        }


        // Runs after the switch, so the button is still styled for a not-taken row but stays
        // invisible; parseInt throws on a non-numeric count.
        if (Integer.parseInt(quizzes.get(pos).getNoOfUngradedQuestions())>0){
            btnViewAnswers.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.correct_quiz_selector));
            btnViewAnswers.setText(ctx.getString(R.string.correct));
            btnViewAnswers.setTextColor(Color.WHITE);
        } else {
            btnViewAnswers.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.view_answers_selector));
        }

        final int positionFinal = pos;
        btnViewAnswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the quiz at click time through the captured position.
                OpenQuizAnswersTask(quizzes.get(positionFinal));
            }
        });
        return view;
    }

    private void OpenQuizAnswersTask(UserQuiz userQuiz){
        ServerRequests sr = new ServerRequests(ctx);
        // The answers screen opens only when isAlive returns true; otherwise a toast shows the
        // no-internet message.
        if (sr.isAlive()) {
            Intent i = new Intent(ctx, QuizAnswersNewActivity.class);
            // These extra keys must match the ones QuizAnswersNewActivity reads.
            i.putExtra("studentName", userQuiz.getDisplayName());
            i.putExtra("quizName", userQuiz.getQuizName().trim());
            i.putExtra("userID", userQuiz.getUserId());
            i.putExtra("quizID", userQuiz.getQuizID());
            i.putExtra("userScore", userQuiz.getUserScore());
            i.putExtra("fullGrade", userQuiz.getQuizFullGrade());
            ctx.startActivity(i);
        } else {
            AlertBuilder.showToast(ctx, ctx.getString(R.string.noInternet));
        }
    }
}
