/*
 * Provides the editor screen for a matching quiz question: a title field whose text is rendered
 * into a WebView through MathematicalUtils, a grade picker, and a growing list of rows, each
 * pairing a first-column item with its matching second-column answer. Rows are added by a button
 * or, when an edited question was set before the view is created, one per stored pair.
 * onSaveQuestion validates the title, grade and rows, builds a MatchingQuestion and passes it to
 * QuizManager together with the edit flag and the original question. The title is stored in
 * QuizEditorActivity when the view is destroyed and read back from it when the view is built.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class MatchingQuestionFragment extends BaseQuestionFragment {

    final Logger LOG = LoggerFactory.getLogger(MatchingQuestionFragment.class);

    Context ctx;
    Button btnInsertPair;
    NumberPicker qGradePicker;
    LinearLayout layoutMatchingPairs;
    /**
     * Only changed by the picker listener or the edit-mode prefill, so it stays 0 until one of
     * them runs, and onSaveQuestion rejects a grade of 0.
     */
    int questionGrade;
    private boolean editMode;
    private MatchingQuestion editedQuestion;
    /**
     * Number shown on the next inserted row; it rises on insert and falls on delete, so it stays
     * equal to the row count plus one.
     */
    int pairsCount = 1;
    MathematicalUtils mathematicalUtils;
    WebView webviewReander;
    String AllString = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pans the window rather than resizing it when the soft keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("MatchingQuestionFragment started");
        // ctx is later cast to QuizEditorActivity, so the fragment must be hosted by that activity
        // or a ClassCastException is thrown.
        ctx = getActivity();

         mathematicalUtils =new MathematicalUtils(ctx);
        View view = inflater.inflate(R.layout.matching_editor_layout, container, false);
        initializeView(view);
        return view;
    }


    private void initializeView(View v) {
        // questionDataEditText comes from BaseQuestionFragment and is used right after this call.
        super.initialize(v);
        qGradePicker = (NumberPicker) v.findViewById(R.id.npMatchQGrade);

        // Restores the title saved in onDestroyView; in edit mode it is overwritten a few lines
        // below.
        questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());
        webviewReander=(WebView) v.findViewById(R.id.webviewReander);
        WebSettings webSettings = webviewReander.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The watcher is added after the restore above, so a restored title is not rendered until
        // the next edit, while the edit-mode setText below does trigger a render.
        questionDataEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable s) {
                AllString = s.toString();
                // The asset base URL lets the generated HTML refer to files bundled under assets.
                webviewReander.loadDataWithBaseURL("file:///android_asset/", mathematicalUtils.finalTextEquation(AllString), "text/html", "UTF-8", null);

            }
        });
        // Grades range from 0 to 100.
        qGradePicker.setMaxValue(100);
        qGradePicker.setMinValue(0);
        qGradePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                // i2 is the picker's new value.
                questionGrade = i2;
            }
        });

        layoutMatchingPairs = (LinearLayout) v.findViewById(R.id.layoutMatch);
        // The rows of an earlier view are gone with it, so numbering restarts at 1 for the freshly
        // inflated, empty pair layout.
        pairsCount = 1;

        btnInsertPair = (Button) v.findViewById(R.id.btnMatchInsertPair);
        btnInsertPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInsertPair();
            }
        });

        //View question, and edit mode
        if (editedQuestion != null) {
            questionDataEditText.setText(editedQuestion.getQuestionTitle().trim());
            qGradePicker.setValue(editedQuestion.getGrade());
            questionGrade = editedQuestion.getGrade();
            // add pairs
            for (int i = 0; i < editedQuestion.getFirstColumn().size(); i++) {
                // Because the layout starts empty, the row just appended sits at index i; child 1
                // takes the first-column text and child 2 the second-column answer at the same
                // index, so secondColumn must be at least as long as firstColumn.
                onInsertPair();
                ((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(1)).setText(editedQuestion.getFirstColumn().get(i));
                ((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(2)).setText(editedQuestion.getSecondColumn().get(i).getText());

            }

        }
    }

    /**
     * Used by onSaveQuestion to read and validate the title.
     */
    public EditText getEditTextQTitle() {
        return questionDataEditText;
    }

    /**
     * Builds one row with children in a fixed order: 0 label, 1 first-column field, 2
     * second-column field, 3 delete button; initializeView, updateOrdering and onSaveQuestion all
     * read rows by these indices.
     */
    private void onInsertPair() {
        LinearLayout matchingPair = new LinearLayout(ctx);
        matchingPair.setOrientation(LinearLayout.HORIZONTAL);
        matchingPair.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams aPLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        matchingPair.setLayoutParams(aPLP);

        //order view
        TextView order = new TextView(ctx);
        LinearLayout.LayoutParams ordLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ordLP.setMargins(0, 0, 10, 0);

        order.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        order.setTextColor(Color.parseColor("#81929a"));

        // Uses the count before it is incremented, so the third insert shows "3.".
        order.setText(pairsCount + ".");
        order.setLayoutParams(ordLP);

        //first answer
        EditText firstCol = new EditText(ctx);
        firstCol.setHint(getString(R.string.firstCol));
        firstCol.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout.LayoutParams qAnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 on both text fields makes them split the width left after the label and the
        // delete button.
        qAnLP.weight = 1;
        qAnLP.setMargins(0, 0, 10, 0);
        firstCol.setMaxWidth(0);
        firstCol.setMaxLines(5);
        firstCol.setLayoutParams(qAnLP);

        //second answer
        EditText secCol = new EditText(ctx);
        secCol.setHint(getString(R.string.secCol));
        secCol.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        LinearLayout.LayoutParams qAnLP2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qAnLP2.weight = 1;
        qAnLP2.setMargins(0, 0, 10, 0);
        secCol.setMaxWidth(0);
        secCol.setMaxLines(5);
        secCol.setLayoutParams(qAnLP2);

        //delete button
        Button deletAnswerBtn = new Button(ctx);
        deletAnswerBtn.setText(getString(R.string.delete));
        Drawable drawable = getResources().getDrawable(R.drawable.round_corners_button);
        deletAnswerBtn.setBackgroundDrawable(drawable);
        deletAnswerBtn.setTextColor(Color.parseColor("#96a3b3"));
        LinearLayout.LayoutParams deleteAnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deletAnswerBtn.setLayoutParams(deleteAnLP);
        deletAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is a direct child of its row, so its parent is the whole row to
                // remove.
                layoutMatchingPairs.removeView((View) view.getParent()); //remove from pairs
                updateOrdering();
            }
        });


        matchingPair.addView(order);
        matchingPair.addView(firstCol);
        matchingPair.addView(secCol);
        matchingPair.addView(deletAnswerBtn);

        layoutMatchingPairs.addView(matchingPair); //add to pairs
        pairsCount++;
    }

    private void updateOrdering() {
        // Restores the count after a removal; with rows 1, 2, 3 and row 2 deleted, the count drops
        // from 4 to 3, the remaining rows are relabeled 1 and 2, and the next insert shows "3.".
        pairsCount--;
        // Labels come from position, so gaps left by deletions are closed.
        for (int i = 0; i < layoutMatchingPairs.getChildCount(); i++) {
            ((TextView) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(0)).setText((i + 1) + ".");
        }
    }

    @Override
    protected void onImagePreviewClick(ImageView largeImgView) {

    }

    /**
     * Checks run in order: title, grade, at least two rows, then both fields of every row; the
     * first failure shows a toast and returns false without saving anything.
     */
    public boolean onSaveQuestion() {
        if (getEditTextQTitle().getText().toString().trim().isEmpty()) {
            AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));
            return false;
        } else if (questionGrade == 0) {
            AlertBuilder.showToast(ctx, getString(R.string.qGradeEmpty));
            return false;
        } else if (layoutMatchingPairs.getChildCount() < 2) {
            AlertBuilder.showToast(ctx, getString(R.string.mustHaveAnswers));
            return false;
        } else {
            MatchingQuestion matchQuestion = new MatchingQuestion();
            matchQuestion.setQuestionTitle(getEditTextQTitle().getText().toString().trim());
            matchQuestion.setGrade(questionGrade);
            matchQuestion.setType(7);
            ArrayList<String> firstCol = new ArrayList<String>();
            ArrayList<MatchingQuestion.MatchingAnswer> secondCol = new ArrayList<MatchingQuestion.MatchingAnswer>();

            for (int i = 0; i < layoutMatchingPairs.getChildCount(); i++) {
                // A row with either field blank after trimming stops the save, even if earlier
                // rows were valid.
                if (((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(1)).getText().toString().trim().isEmpty()
                        || ((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(2)).getText().toString().trim().isEmpty()) {
                    AlertBuilder.showToast(ctx, getString(R.string.qAnswerEmpty));
                    return false;
                } else {
                    firstCol.add(((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(1)).getText().toString().trim());
                    MatchingQuestion.MatchingAnswer matchAnswer = matchQuestion.new MatchingAnswer();
                    matchAnswer.setText(((EditText) ((LinearLayout) layoutMatchingPairs.getChildAt(i)).getChildAt(2)).getText().toString().trim());
                    // The row index is recorded as the correct order, so the answer built from row
                    // i is the match for first-column item i.
                    matchAnswer.setCorrectOrder(i);
                    secondCol.add(matchAnswer);
                }


            }
            matchQuestion.setFirstColumn(firstCol);
            matchQuestion.setSecondColumn(secondCol);

            QuizManager quizMngr = new QuizManager(ctx);
            // The original question and the edit flag are passed along with the new one.
            quizMngr.addQuestionToCurrentQuiz(matchQuestion, getEditedQuestion(), isEditMode());
            return true;
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public MatchingQuestion getEditedQuestion() {
        return editedQuestion;
    }

    public void setEditedQuestion(MatchingQuestion editedQuestion) {
        this.editedQuestion = editedQuestion;
    }

    @Override
    protected void onImageAdded(String imageAsString, int downSamplingCount) {

    }

    @Override
    public void onDestroyView() {
        LOG.trace("MatchingQuestionFragment onDestroyView");
        ((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText.getText().toString().trim());
        super.onDestroyView();
    }

}
