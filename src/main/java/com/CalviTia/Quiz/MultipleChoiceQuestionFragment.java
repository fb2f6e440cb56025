/*
 * Builds an editor for one multiple-choice question: a title field whose text is rendered into a
 * WebView through MathematicalUtils, and a list of answer rows built in code. Each row is a
 * horizontal LinearLayout whose children always sit in the order answer text (0), checkbox (1),
 * spacer (2), minus label (3), grade field (4) and delete button (5). The checkbox, grade and
 * delete listeners and the save logic find sibling views by these indices. The listeners also
 * share questionGrade, a running total of the grades of checked answers, which is shown in qGrade.
 * onSaveQuestion checks the rows, turns them into MCQAnswer objects and hands the result to
 * QuizManager, while editedQuestion supplies the starting data in edit mode and holds the picked
 * image in both modes.
 */
package com.CalviTia.Quiz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.InputNumberFilter;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Interactive quiz app.
 * Multiple Choice Question Screen.
 * */

public class MultipleChoiceQuestionFragment extends BaseQuestionFragment {


    final Logger LOG = LoggerFactory.getLogger(MultipleChoiceQuestionFragment.class);

    LinearLayout parentLayout;
    Button addAnswerBtn;
    Context ctx;
    TextView qGrade;

    /**
     * Running sum of the grades of checked rows, changed step by step by the listeners rather than
     * recomputed, so every add must be matched by a subtract when a row is unchecked, edited or
     * deleted. onSaveQuestion stores this value as the question grade.
     */
    int questionGrade;

    WebView webviewReander;
    /**
     * Latest title text, overwritten on every edit of the title field before it is rendered.
     */
    String AllString = "";

    MathematicalUtils mathematicalUtils;

    public EditText getEditTextQTitle() {
        return questionDataEditText;
    }

    /**
     * Passed to QuizManager on save together with editedQuestion.
     */
    private boolean editMode;

    /**
     * In edit mode this holds the existing title, answers, grade and image. Otherwise
     * initializeView replaces null with a blank instance whose only job is to collect image data
     * from onImageAdded. onSaveQuestion, onImageAdded and onImagePreviewClick all read it without
     * a null check.
     */
    private MultipleChoiceQuestion editedQuestion;


    public MultipleChoiceQuestion getEditedQuestion() {
        return editedQuestion;
    }

    /**
     * initializeView reads this once, so it must be called before the view is created for the
     * existing answers to be loaded.
     */
    public void setEditedQuestion(MultipleChoiceQuestion editedQuestion) {
        this.editedQuestion = editedQuestion;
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

        // Pan the window instead of resizing it when the soft keyboard shows
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("MCQuestionFragment started");

        // ctx is later cast to QuizEditorActivity in initializeView and onDestroyView, so the host
        // activity must be of that type.
        ctx = getActivity();

        mathematicalUtils = new MathematicalUtils(ctx);

        View view = inflater.inflate(R.layout.multiple_choice_question_fragment, container, false);

        initializeView(view);

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initializeView(View view) {
        // Runs the base setup before the inherited questionDataEditText and questionImageView are
        // used below.
        super.initialize(view);

        qGrade = (TextView) view.findViewById(R.id.txtMCQGrade);

        // Restores the title that onDestroyView saved on the activity when the view is rebuilt; in
        // edit mode it is replaced by the stored title a few lines down.
        questionDataEditText.setText(((QuizEditorActivity) ctx).getQuestionTitle());

        // Default Initialize Equation Editor Web View
        webviewReander = (WebView) view.findViewById(R.id.webviewReander);
        WebSettings webSettings = webviewReander.getSettings();
        // The title is rendered as HTML, and the asset base URL used below lets that HTML refer to
        // files under the app's assets folder.
        webSettings.setJavaScriptEnabled(true);

        // Watches EditText's text changes
        questionDataEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                //empty implementation
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                //empty implementation
            }

            public void afterTextChanged(Editable s) {
                AllString = s.toString();
                // Every change to the title reloads the whole WebView with freshly built HTML.
                webviewReander.loadDataWithBaseURL("file:///android_asset/", mathematicalUtils.finalTextEquation(AllString), "text/html", "UTF-8", null);
            }
        });

        parentLayout = (LinearLayout) view.findViewById(R.id.MCQLayout);
        addAnswerBtn = (Button) view.findViewById(R.id.MCQAddAnswerBtn);
        addAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddAnswer();
            }
        });

        // If this quiz is to update existed question, add existed Question title and Answers.
        // *Used when editing question in existed quiz.
        if (editedQuestion != null) {
            {
                // Totals that the listeners build up while the rows are recreated are thrown away:
                // the stored grade overwrites questionGrade after the loop.
                questionGrade = 0;

                questionDataEditText.setText(editedQuestion.getQuestionTitle().trim());

                LOG.debug(String.format("answersCount: %s", editedQuestion.getAnswers().size()));

                // Each pass adds one row and then fills child i. This relies on parentLayout
                // having no rows before the loop, so that the new row lands at index i.
                for (int i = 0; i < editedQuestion.getAnswers().size(); i++) {
                    this.onAddAnswer();

                    ((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).setText(editedQuestion.getAnswers().get(i).getText());
                    ((CheckBox) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).setChecked(editedQuestion.getAnswers().get(i).isCorrect());

                    // If answer is correct.
                    if (editedQuestion.getAnswers().get(i).isCorrect()) {
                        // Hide dummy label
                        ((TextView) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(3)).setVisibility(View.GONE);
                        // Change the text color from red to the black
                        ((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).setTextColor(Color.BLACK);
                        ((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).setText("" + editedQuestion.getAnswers().get(i).getGrade());
                    } else {
                        ((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).setText("" + editedQuestion.getAnswers().get(i).getGrade() * -1);
                    }
                }
                //Add edited question grade
                questionGrade = editedQuestion.getGrade();
                // setChecked does not fire the checkbox OnClickListener, but setting the grade
                // text on a checked row does fire its grade watcher, which changes questionGrade.
                // Assigning the stored grade afterwards undoes those changes. Incorrect answers
                // are stored with negative grades, so the branch above negates them for display: a
                // stored -3 is shown as 3 next to the red minus label.
                qGrade.setText(String.valueOf(questionGrade));

                if (editedQuestion.getQuestionImgAsString() != null) {
                    // Decodes with the one-argument overload, whereas the preview click passes the
                    // down-sampling count.
                    questionImageView.setImageBitmap(QuestionPicture.getBitmapFromString(editedQuestion.getQuestionImgAsString()));
                    questionImageView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A blank question gives onImageAdded and onSaveQuestion an object to store and read
            // image data on when creating a new question.
            setEditedQuestion(new MultipleChoiceQuestion());
        }
    }

    /**
     * onAddAnswer method will add layout consists of :
     * EditText field to write the answer ,Checkbox field to mark if this answer is correct or not,
     * EditText to write the grade of this answer, and Delete button to delete this layout.
     */
    public void onAddAnswer() {
        // The addView calls at the end of this method fix the child order that every index lookup
        // in this class depends on.
        LinearLayout newAnswerLayout = new LinearLayout(ctx);
        newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
        newAnswerLayout.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams answerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        newAnswerLayout.setLayoutParams(answerLayoutParams);

        EditText answerEt = new EditText(ctx);
        answerEt.setHint(getString(R.string.answerHint));
        answerEt.setMaxLines(1);
        answerEt.setSingleLine(true);
        answerEt.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        LinearLayout.LayoutParams answerEtParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The answer field and the spacer both have weight 1, so they share the width left over by
        // the checkbox, minus label, grade field and button.
        answerEtParams.weight = 1.0f;
        answerEt.setLayoutParams(answerEtParams);

        CheckBox answerCBox = new CheckBox(ctx);

        LinearLayout.LayoutParams answerCBoxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        answerCBox.setLayoutParams(answerCBoxParams);
        // This listener reacts only to user taps. Checking adds the row's grade to the total and
        // unchecking subtracts it; with grade 5 and a total of 2, checking gives 7 and unchecking
        // gives 2 again. An empty grade changes nothing.
        answerCBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If answer is correct
                if (((CheckBox) v).isChecked()) {
                    // Hide dummy label
                    ((TextView) ((LinearLayout) v.getParent()).getChildAt(3)).setVisibility(View.GONE);
                    // Change the text color from red to the black
                    ((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).setTextColor(Color.BLACK);
                    // Add grade to whole question if answer's grade is not empty
                    if (!((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString().isEmpty()) {
                        questionGrade += Integer.parseInt(((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString());
                    }
                    qGrade.setText(String.valueOf(questionGrade));
                }
                // If answer is incorrect
                else {
                    // Show dummy label
                    ((TextView) ((LinearLayout) v.getParent()).getChildAt(3)).setVisibility(View.VISIBLE);
                    // Change the text color from black to the red
                    ((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).setTextColor(Color.RED);
                    // Subtract grade to whole question if answer's grade is not empty
                    if (!((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString().isEmpty()) {
                        // Unlike the grade watcher, this subtraction is not clamped at zero.
                        questionGrade -= Integer.parseInt(((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString());
                        qGrade.setText(String.valueOf(questionGrade));

                    }
                }
            }
        });


        // Create empty view to shift others to the right direction.
        TextView answerDummyTxtView = new TextView(ctx);
        LinearLayout.LayoutParams dummyTxtParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dummyTxtParams.weight = 1.0f;
        answerDummyTxtView.setLayoutParams(dummyTxtParams);

        // Create and style dummy minus textView
        TextView negativeTxt = new TextView(ctx);
        LinearLayout.LayoutParams negativeTxtParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        negativeTxt.setLayoutParams(negativeTxtParams);
        // The red minus and red grade text mark an unchecked row, whose grade onSaveQuestion
        // stores as negative.
        negativeTxt.setText("-");
        negativeTxt.setTextColor(Color.RED);
        negativeTxt.setTextSize(23);

        // Creates an Edittext view
        EditText etGrade = new EditText(ctx);

        etGrade.setHint(getString(R.string.grade));
        etGrade.setMaxLines(1);
        etGrade.setSingleLine(true);
        etGrade.setTextColor(Color.RED);
        // Brings up a numeric keyboard for the grade.
        etGrade.setInputType(InputType.TYPE_CLASS_NUMBER);
        etGrade.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        LinearLayout.LayoutParams etGradeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        etGradeParams.setMargins(0, 0, 20, 0);
        etGrade.setLayoutParams(etGradeParams);

        // Set input number filter to the EditText
        etGrade.setFilters(new InputFilter[]{new InputNumberFilter("1", "100")});
        // The default is set before the watcher is attached, so it does not change questionGrade
        // when the row is created.
        etGrade.setText("1"); // Set default grade value to 1

        // Recalculate question grade when the grade of a checked answer changes
        final EditText etgradeFinal = etGrade;
        etGrade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Remove the old grade of a checked answer, never going below zero
                if (((CheckBox) ((LinearLayout) etgradeFinal.getParent()).getChildAt(1)).isChecked()
                        && !s.toString().isEmpty()) {
                    // Removes the old value before the edit, and afterTextChanged then adds the
                    // new one. With a checked grade of 5 and a total of 8, typing a 0 after the 5
                    // subtracts 5 to give 3 and then adds 50 to give 53. A result below zero is
                    // clamped to 0.
                    questionGrade -= Integer.parseInt(s.toString());
                    questionGrade = questionGrade < 0 ? 0 : questionGrade;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unchecked rows are never part of the total, so edits to them leave it alone.
                if (((CheckBox) ((LinearLayout) etgradeFinal.getParent()).getChildAt(1)).isChecked()) {
                    if (!s.toString().trim().isEmpty()) {
                        questionGrade += Integer.parseInt(etgradeFinal.getText().toString());
                    }
                    qGrade.setText(String.valueOf(questionGrade));
                }
            }
        });


        // Create Delete Button
        Button deletAnswerBtn = new Button(ctx);
        deletAnswerBtn.setText(getString(R.string.delete));
        Drawable drawable = getResources().getDrawable(R.drawable.round_corners_button);
        deletAnswerBtn.setBackgroundDrawable(drawable);
        deletAnswerBtn.setTextColor(Color.parseColor("#96a3b3"));
        LinearLayout.LayoutParams deleteBtnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        deletAnswerBtn.setLayoutParams(deleteBtnParams);

        deletAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // To discount the answer grades for checked answer.
                if (((CheckBox) ((LinearLayout) v.getParent()).getChildAt(1)).isChecked()
                        && !((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString().isEmpty()) {
                    questionGrade -= Integer.parseInt(((EditText) ((LinearLayout) v.getParent()).getChildAt(4)).getText().toString());
                    qGrade.setText(String.valueOf(questionGrade));
                }

                // Removing a row moves later rows to lower indices; the listeners are not affected
                // because they find their row through getParent rather than by index.
                parentLayout.removeView((View) v.getParent());
            }
        });

        newAnswerLayout.addView(answerEt);
        newAnswerLayout.addView(answerCBox);
        newAnswerLayout.addView(answerDummyTxtView);
        newAnswerLayout.addView(negativeTxt);
        newAnswerLayout.addView(etGrade);
        newAnswerLayout.addView(deletAnswerBtn);

        parentLayout.addView(newAnswerLayout);
    }

    /**
     * Checks, in order, a non-empty title, at least one row, non-empty answer text and grade for
     * each row, and at least one checked row. It shows a toast and returns false at the first
     * failure. It returns true only after the question has been passed to QuizManager.
     */
    public boolean onSaveQuestion() {

        // Check if text Question is empty.
        if (getEditTextQTitle().getText().toString().trim().isEmpty()) {
            AlertBuilder.showToast(ctx, getString(R.string.qTitleEmpty));
            return false;
        }

        // Check if entered any answers.
        if (parentLayout.getChildCount() == 0) {
            AlertBuilder.showToast(ctx, getString(R.string.mustHaveAnswers));
            return false;
        }

        MultipleChoiceQuestion mcQuestion = new MultipleChoiceQuestion();
        mcQuestion.setQuestionTitle(getEditTextQTitle().getText().toString().trim());
        // Uses the running total kept by the listeners, not a sum computed from the rows here.
        mcQuestion.setGrade(questionGrade); // Add questionGrade to MCQ
        mcQuestion.setType(2); // Multiple choice question type

        ArrayList<MultipleChoiceQuestion.MCQAnswer> answers = new ArrayList<MultipleChoiceQuestion.MCQAnswer>();

        boolean atLeastAnswerChecked = false;


        for (int i = 0; i < parentLayout.getChildCount(); i++) {
            // Check the answers if some of them are not filled
            if (((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).getText().toString().trim().isEmpty()) {
                AlertBuilder.showToast(ctx, getString(R.string.qAnswerEmpty));
                return false;
            } else {
                // MCQAnswer is an inner class, so each answer is created through the mcQuestion
                // instance.
                MultipleChoiceQuestion.MCQAnswer answer = mcQuestion.new MCQAnswer();
                answer.setText(((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(0)).getText().toString().trim());

                answer.setCorrect(((CheckBox) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(1)).isChecked());

                // Check If answer grade is filled
                if (((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).getText().toString().isEmpty()) {
                    AlertBuilder.showToast(ctx, getString(R.string.qAnswerGradeEmpty));
                    return false;
                }
                // Add grade to the answer
                if (answer.isCorrect()) {
                    answer.setGrade(Integer.parseInt(((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).getText().toString()));
                } else {
                    // An unchecked row with grade 3 is stored as -3; loading in edit mode turns it
                    // back into 3 for display.
                    answer.setGrade(Integer.parseInt(((EditText) ((LinearLayout) parentLayout.getChildAt(i)).getChildAt(4)).getText().toString()) * -1);
                }

                LOG.debug(String.format("answerGrade: %s", answer.getGrade()));

                answers.add(answer);
                if (answer.isCorrect())
                    atLeastAnswerChecked = true;
            }
        }

        // The loop has already built every answer, but nothing is saved unless at least one of
        // them is marked correct.
        if (!atLeastAnswerChecked) {
            AlertBuilder.showToast(ctx, getString(R.string.mustChooseAns));
            return false;
        }

        mcQuestion.setAnswers(answers);
        // The image always comes from editedQuestion, which receives it through onImageAdded in
        // both new and edit mode.
        mcQuestion.setQuestionImgAsString(editedQuestion.getQuestionImgAsString());
        mcQuestion.setDownSamplingIterationsCount(editedQuestion.getDownSamplingIterationsCount());
        Log.i("MCQuestionFragment", "saving image to MC question "+editedQuestion.getQuestionImgAsString());
        QuizManager quizMngr = new QuizManager(ctx);

        // Store question data.
        quizMngr.addQuestionToCurrentQuiz(mcQuestion, getEditedQuestion(), isEditMode());
        return true;
    }

    @Override
    public void onDestroyView() {
        LOG.trace("MultipleChoiceQuestionFragment onDestroyView");
        // Keep question title for next time view fragment generates
        ((QuizEditorActivity) ctx).setQuestionTitle(questionDataEditText.getText().toString().trim());
        super.onDestroyView();
    }

    @Override
    protected void onImageAdded(String imageAsString, int downSamplingCount) {
        Log.d("multipleChoice", "onImageAdded "+imageAsString);
        // Kept on editedQuestion rather than in a field of its own so that onSaveQuestion can copy
        // it into the saved question.
        editedQuestion.setQuestionImgAsString(imageAsString);
        editedQuestion.setDownSamplingIterationsCount(downSamplingCount);
    }


    @Override
    protected void onImagePreviewClick(ImageView largeImgView) {
        // Decodes the full image with the down-sampling count stored alongside it.
        int count = getEditedQuestion().getDownSamplingIterationsCount();
        largeImgView.setImageBitmap(QuestionPicture.getBitmapFromString(getEditedQuestion().getQuestionImgAsString(), count));

    }
}
