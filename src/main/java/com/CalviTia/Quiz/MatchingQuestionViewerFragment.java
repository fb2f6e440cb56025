/*
 * Shows one matching question as two columns of tappable rows, with the second column shuffled,
 * and lets the user pair one row from each column. onCreateView reads the whole quiz from a JSON
 * string in preferences, builds both columns and redraws any pairs already stored. Taps go through
 * the row click listener and removeCouple, which record each pairing as a user order on the
 * secondCol entries. The two choice fields hold a half-made pair between taps. getAnswer writes
 * secondCol back to preferences, and getUserScore grades what is stored there, so getAnswer has to
 * run first for new pairings to count.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingQuestionViewerFragment extends Fragment {
    final Logger LOG = LoggerFactory.getLogger(MatchingQuestionViewerFragment.class);

    /**
     * Index of the shown question in the quiz's question list; setQuestionPos must be called
     * before onCreateView, which reads it.
     */
    private int questionPos;
    /**
     * Compared with QuizManager.MODE_SHOW_MODEL_ANSWERS while rows are built, so setQuizMode must
     * also be called before the view is created.
     */
    private int quizMode;
    LinearLayout layoutFirstCol, layoutSecCol;
    Context ctx;
    ArrayList<String> firstCol;
    /**
     * Entries in the question's stored order; each entry's user order holds the first-column row
     * it is paired with, or -1 when unpaired.
     */
    ArrayList<MatchingQuestion.MatchingAnswer> secondCol;
    /**
     * Filled by shuffleSecondColumn with the same entries as secondCol, reordered; row i of
     * layoutSecCol shows entry i of this list.
     */
    ArrayList<MatchingQuestion.MatchingAnswer> shuffledSecondCol;
    CurrentQuiz currentQuiz;
    //choices
    int firslColChoice = -1;
    /**
     * With firslColChoice, -1 means no row is waiting for a partner; otherwise this holds the tag
     * of the waiting second-column row, which is used as an index into secondCol.
     */
    int secondColChoice = -1;
    /**
     * Displayed row index of the waiting second-column row, taken from its "n." label and used to
     * find its view in layoutSecCol.
     */
    int secondColOrder;
    //color
    int pairColor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getActivity();
        // Picked here so the very first selected row already has a highlight color.
        pairColor = generateRandomColor();

        View view = inflater.inflate(R.layout.matching_viewer_layout, container, false);
        layoutFirstCol = (LinearLayout) view.findViewById(R.id.layoutFirstCol);
        layoutSecCol = (LinearLayout) view.findViewById(R.id.layoutSecCol);
        currentQuiz = new CurrentQuiz();
        firstCol = new ArrayList<>();
        secondCol = new ArrayList<>();
        shuffledSecondCol = new ArrayList<>();
        //get current quiz from preferences
        try {
            // If the JSON cannot be parsed, the stack trace is printed and the empty CurrentQuiz
            // made just above is kept.
            currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The cast throws ClassCastException unless the question at questionPos is a
        // MatchingQuestion.
        firstCol = ((MatchingQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getFirstColumn();
        secondCol = ((MatchingQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getSecondColumn();
        initColumns();

        QuizViewerActivity.fragCreated = true;
        return view;
    }

    private void initColumns() {
        shuffleSecondColumn();
        int count = 0;
        // The loop runs over firstCol.size() but also indexes shuffledSecondCol, so both columns
        // must have the same number of items. First-column rows get their row index as tag, and
        // second-column rows get their entry's correct order.
        for (int i = 0; i < firstCol.size(); i++) {
            //first column array list
            insertRow(firstCol.get(i), layoutFirstCol, i + 1, i);
            //second column array list
            insertRow(shuffledSecondCol.get(i).getText(), layoutSecCol, i + 1, shuffledSecondCol.get(i).getCorrectOrder());
            //count how many columns have no user previous answer
            if (shuffledSecondCol.get(i).getUserOrder() == -1) {
                count++;
            }
        }
        // The count equals the list size only when no entry holds a stored pairing, so stored
        // answers are redrawn only if at least one exists.
        if (count != shuffledSecondCol.size()) {
            initPreviousUserAnswers();
        }

        // Runs after the stored answers are drawn, so in this mode the correct pairs overwrite any
        // user labels.
        if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
            initModelAnswers();
        }
    }

    /**
     * For each shuffled row i with a stored pairing, gives both rows one shared random color. The
     * second-column square gets the answer label plus the first-column row number, and the
     * first-column row at the user order gets the b label plus i + 1. For example, row 2 paired
     * with user order 0 shows the answer label with 1 on row 2, and the b label with 3 on
     * first-column row 0.
     */
    private void initPreviousUserAnswers() {
        LOG.debug("initPreviousUserAnswers started");

        for (int i = 0; i < shuffledSecondCol.size(); i++) {
            if (shuffledSecondCol.get(i).getUserOrder() != -1) {
                //generate random color
                int color = generateRandomColor();
                //insert item id to answer pair
                ((TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(i)).getChildAt(1)).getChildAt(1)).setText(getString(R.string.answer) + (shuffledSecondCol.get(i).getUserOrder() + 1));
                ((TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(i)).getChildAt(1)).getChildAt(1)).setBackgroundColor(color);
                //insert item id to answer pair
                ((TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(shuffledSecondCol.get(i).getUserOrder())).getChildAt(1)).getChildAt(1)).setText(getString(R.string.b) + (i + 1));
                ((TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(shuffledSecondCol.get(i).getUserOrder())).getChildAt(1)).getChildAt(1)).setBackgroundColor(color);
            }
        }
    }

    /**
     * Same drawing as initPreviousUserAnswers, but for every row and using each entry's correct
     * order instead of the user's.
     */
    private void initModelAnswers() {
        LOG.debug("initModelAnswers started");

        for (int i = 0; i < shuffledSecondCol.size(); i++) {
            //generate random color
            int color = generateRandomColor();
            //insert item id to answer pair
            ((TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(i)).getChildAt(1)).getChildAt(1)).setText(getString(R.string.answer) + (shuffledSecondCol.get(i).getCorrectOrder() + 1));
            ((TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(i)).getChildAt(1)).getChildAt(1)).setBackgroundColor(color);
            //insert item id to answer pair
            ((TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(shuffledSecondCol.get(i).getCorrectOrder())).getChildAt(1)).getChildAt(1)).setText(getString(R.string.b) + (i + 1));
            ((TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(shuffledSecondCol.get(i).getCorrectOrder())).getChildAt(1)).getChildAt(1)).setBackgroundColor(color);
        }
    }

    private void shuffleSecondColumn() {
        shuffledSecondCol.addAll(secondCol);
        // Repeats until the order differs from secondCol. A column with fewer than two items can
        // never differ, so it is shuffled once and kept as it is.
        do {
            Collections.shuffle(shuffledSecondCol);
        } while (shuffledSecondCol.size() > 1 && !shuffleWorked(shuffledSecondCol, secondCol));
        LOG.debug(String.format("shuffled answers: %s", shuffledSecondCol.toString()));
    }

    /**
     * Builds one row: a horizontal layout holding the "n." number and an inner layout with the
     * item text and a small square. The square shows the partner's label, or blank spaces when the
     * row is unpaired. The row's tag is positionInList and later tells the click handler and
     * removeCouple which list slot the row stands for.
     */
    private void insertRow(String rowText, LinearLayout Column, int pairsCount, int positionInList) {
        //parent linear layout
        LinearLayout newAnswerLayout = new LinearLayout(ctx);
        newAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
        newAnswerLayout.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        newAnswerLayout.setLayoutParams(layoutParams);
        newAnswerLayout.setTag(positionInList);

        //small matching id text view
        TextView pairNo = new TextView(ctx);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(0, 0, 10, 0);
        pairNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        pairNo.setTextColor(Color.parseColor("#81929a"));
        // The click handler strips the final dot from this text to recover the row number, so the
        // format must stay number plus one trailing character.
        pairNo.setText(pairsCount + ".");
        pairNo.setGravity(Gravity.CENTER_VERTICAL);
        pairNo.setLayoutParams(layoutParams1);
        //parent of parents layout
        LinearLayout parentLayout = new LinearLayout(ctx);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
        parentLayout.setGravity(Gravity.CENTER_VERTICAL);
        parentLayout.setLayoutParams(layoutParams2);
        //big text view
        TextView firstColText = new TextView(ctx);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams3.weight = 1;
        firstColText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        firstColText.setTextColor(Color.parseColor("#81929a"));
        firstColText.setText(rowText);
        firstColText.setLayoutParams(layoutParams3);
        firstColText.setGravity(Gravity.LEFT);
        //small text view for text
        TextView txtUserChoiceFirstCol = new TextView(ctx);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtUserChoiceFirstCol.setPadding(10, 10, 10, 10);
        // Spaces that trim to an empty string mark an unpaired square; every pairing check tests
        // for this.
        txtUserChoiceFirstCol.setText("      ");
        txtUserChoiceFirstCol.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        txtUserChoiceFirstCol.setTextColor(Color.parseColor("#81929a"));
        txtUserChoiceFirstCol.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
        txtUserChoiceFirstCol.setLayoutParams(layoutParams4);

        // The add order fixes the child indexes used everywhere else: a row's child 1 is the inner
        // layout, and that layout's child 1 is the small square.
        parentLayout.addView(firstColText);
        parentLayout.addView(txtUserChoiceFirstCol);
        newAnswerLayout.addView(pairNo);
        newAnswerLayout.addView(parentLayout);
        Column.addView(newAnswerLayout);
        if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
            // Rows are disabled in model-answer mode.
            newAnswerLayout.setEnabled(false);
        }

        newAnswerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout newAnswerLayout = (LinearLayout) v;
                //which col is this item in
                String whichCol = ((LinearLayout) newAnswerLayout.getParent().getParent().getParent()).getTag().toString();
                int positionInList = (int) newAnswerLayout.getTag();
                //removing previous match
                removeCouple(newAnswerLayout, whichCol);

                if (whichCol.equals(getString(R.string.answer))) {
                    firslColChoice = positionInList;
                    //change colors of previous answers to default
                    for (int i = 0; i < layoutFirstCol.getChildCount(); i++) {
                        TextView prevSmallSquare = (TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(i)).getChildAt(1)).getChildAt(1);
                        if (prevSmallSquare.getText().toString().trim().isEmpty()) {
                            prevSmallSquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
                        }
                    }
                    //grabs first items small answer text view
                    TextView firstColSmallSquare = (TextView) ((LinearLayout) newAnswerLayout.getChildAt(1)).getChildAt(1);
                    firstColSmallSquare.setBackgroundColor(pairColor);
                    // A second-column row is already waiting, so this tap completes the pair. The
                    // waiting entry's user order is set to this row, both squares get labels and
                    // the shared color, both choices reset to -1, and a new color is drawn for the
                    // next pair.
                    if (secondColChoice != -1) {
                        //modify person answer in secondCol arraylist
                        secondCol.get(secondColChoice).setUserOrder(firslColChoice);
                        //grabs second items small answer text view
                        TextView secColSmallSquare = (TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(secondColOrder)).getChildAt(1)).getChildAt(1);
                        //sets the 'b' index int both cols
                        firstColSmallSquare.setText(getString(R.string.b) + (secondColOrder + 1));
                        //sets the answer index int both cols
                        secColSmallSquare.setText(getString(R.string.answer) + (firslColChoice + 1));

                        secColSmallSquare.setBackgroundColor(pairColor);

                        firslColChoice = -1;
                        secondColChoice = -1;
                        //set a new color for new pairings
                        pairColor = generateRandomColor();
                    }
                } else if (whichCol.equals(getString(R.string.b))) {
                    //sets the b index for both items text view
                    String order = ((TextView) newAnswerLayout.getChildAt(0)).getText().toString();
                    // Drops the trailing dot of the "n." label, so "3." gives "3" and
                    // secondColOrder becomes 2.
                    order = order.substring(0, order.length() - 1);
                    //sets up correct order of secondCol list by substracting numbering issue
                    secondColOrder = Integer.parseInt(order) - 1;
                    //set choice to be object secondCol position
                    secondColChoice = positionInList;
                    //change all pairs colors to default who have not been cathed to pairs
                    for (int i = 0; i < layoutSecCol.getChildCount(); i++) {
                        TextView prevSmallSquare = (TextView) ((LinearLayout) ((LinearLayout) layoutSecCol.getChildAt(i)).getChildAt(1)).getChildAt(1);
                        if (prevSmallSquare.getText().toString().trim().isEmpty()) {
                            prevSmallSquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
                        }
                    }
                    //set small text field random color
                    TextView secColSmallSquare = (TextView) ((LinearLayout) newAnswerLayout.getChildAt(1)).getChildAt(1);
                    secColSmallSquare.setBackgroundColor(pairColor);
                    // A first-column row is waiting, so the pair is completed as in the
                    // first-column branch. order is still the 1-based row number string of the
                    // tapped second-column row.
                    if (firslColChoice != -1) {
                        secondCol.get(secondColChoice).setUserOrder(firslColChoice);

                        TextView firstColSmallSquare = (TextView) ((LinearLayout) ((LinearLayout) layoutFirstCol.getChildAt(firslColChoice)).getChildAt(1)).getChildAt(1);
                        //sets the 'b' index int both cols
                        firstColSmallSquare.setText(getString(R.string.b) + order);
                        //sets the answer index int both cols
                        secColSmallSquare.setText(getString(R.string.answer) + (firslColChoice + 1));

                        firstColSmallSquare.setBackgroundColor(pairColor);

                        firslColChoice = -1;
                        secondColChoice = -1;
                        //set a new color for new pairings
                        pairColor = generateRandomColor();
                    }
                }
            }
        });
    }

    /**
     * Does nothing for an unpaired row. Otherwise it reads the partner's 1-based row number from
     * everything after the first character of the square's label. It resets the secondCol entry's
     * user order to -1, blanks and whitens both squares, and clears the pending choice for the
     * tapped column.
     */
    private void removeCouple(LinearLayout clickedLayout, String whichCol) {
        TextView smallSquare = (TextView) ((LinearLayout) clickedLayout.getChildAt(1)).getChildAt(1);
        if (!smallSquare.getText().toString().trim().isEmpty()) {
            int position = Integer.parseInt(smallSquare.getText().toString().substring(1));
            position = position - 1;
            LinearLayout otherLayout = null;
            int positionInSecondColList = 0;
            if (whichCol.equals(getString(R.string.answer))) {
                otherLayout = layoutSecCol;
                //since secondCol is disoriented, we find out original pos in list
                positionInSecondColList = (int) ((LinearLayout) otherLayout.getChildAt(position)).getTag();
            } else if (whichCol.equals(getString(R.string.b))) {
                otherLayout = layoutFirstCol;
                // In the second column the tapped row's own tag is the secondCol index.
                positionInSecondColList = (int) clickedLayout.getTag();
            }
            //changing person answer in secondCol arraylist
            secondCol.get(positionInSecondColList).setUserOrder(-1);

            if (otherLayout != null) {
                //clear small textviews
                smallSquare.setText("      ");
                ((TextView) ((LinearLayout) ((LinearLayout) otherLayout.getChildAt(position)).getChildAt(1)).getChildAt(1)).setText("      ");
                smallSquare.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
                ((TextView) ((LinearLayout) ((LinearLayout) otherLayout.getChildAt(position)).getChildAt(1)).getChildAt(1)).setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corners_white));
            }
            if (whichCol.equals(getString(R.string.answer))) {
                firslColChoice = -1;
            } else {
                secondColChoice = -1;
            }
        }
    }

    // check if shuffled list not equal to original list
    private boolean shuffleWorked(ArrayList<MatchingQuestion.MatchingAnswer> shuffled, ArrayList<MatchingQuestion.MatchingAnswer> original) {
        // Uses ArrayList.equals, which compares elements pairwise with their equals method, and
        // returns true when the order changed.
        boolean done = shuffled.equals(original);
        LOG.error(String.format("ShuffleWorked with result: %b", !done));
        return !done;
    }

    /**
     * Re-reads the quiz from preferences before saving, so only this question's second column
     * replaces what is stored. The rest of the quiz is written back as it was read.
     */
    public void getAnswer() {
        //put secondCol into current quiz and save it to preferences
        try {
            currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((MatchingQuestion) currentQuiz.getQuestions().get(getQuestionPos())).setSecondColumn(secondCol);
        BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
    }

    /**
     * Grades the second column stored in preferences, not the in-memory secondCol, so pairings
     * made since the last getAnswer call are not counted.
     */
    public void getUserScore() {
        double userScore = 0;
        try {
            currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //how much each pair is worth
        double pairGrade = (double) currentQuiz.getQuestions().get(questionPos).getGrade() / ((MatchingQuestion) currentQuiz.getQuestions().get(questionPos)).getFirstColumn().size();
        DecimalFormat fmt = (DecimalFormat)
                NumberFormat.getNumberInstance(Locale.ENGLISH);
        // Rounds to at most two decimals, so 3.333 becomes 3.33. Locale.ENGLISH keeps the decimal
        // point as a dot, which Double.parseDouble needs.
        fmt.applyPattern("##.##");
        pairGrade = Double.parseDouble(fmt.format(pairGrade));
        LOG.debug("pair grade: " + pairGrade);
        int count = 0;
        for (int i = 0; i < ((MatchingQuestion) currentQuiz.getQuestions().get(questionPos)).getSecondColumn().size(); i++) {
            //User Score
            if (((MatchingQuestion) currentQuiz.getQuestions().get(questionPos)).getSecondColumn().get(i).getCorrectOrder() == ((MatchingQuestion) currentQuiz.getQuestions().get(questionPos)).getSecondColumn().get(i).getUserOrder()) {
                // An entry scores when the first-column row the user picked matches its correct
                // order.
                userScore += pairGrade;
                count++;
            }
        }
        // When every pair is right, the full grade is used instead of the rounded sum. For
        // example, 3 × 3.33 = 9.99 becomes 10.
        if (count == ((MatchingQuestion) currentQuiz.getQuestions().get(questionPos)).getSecondColumn().size()) {
            userScore = currentQuiz.getQuestions().get(questionPos).getGrade();
        }
        LOG.debug("userscore: " + userScore);
        //setting user score in question
        currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(userScore);
        BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
    }

    private int generateRandomColor() {
        Random rnd = new Random();
        // Alpha 128 makes the color about half transparent; each RGB channel is drawn from 0 to
        // 255.
        int color = Color.argb(128, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        return color;
    }

    public int getQuestionPos() {
        return questionPos;
    }

    public void setQuestionPos(int questionPos) {
        this.questionPos = questionPos;
    }

    public int getQuizMode() {
        return quizMode;
    }

    public void setQuizMode(int quizMode) {
        this.quizMode = quizMode;
    }
}
