/*
 * Runs the quiz editing screen. The quiz being edited is held as a JSON string in
 * BuddyPreferences; initializeQuestionsList parses it into currentQuiz and builds the question
 * list, the count and the total grade from it, and deletions rewrite it. Adding or opening a
 * question swaps one of seven question fragments into the details area, and the currentFragment
 * code from 1 to 7 tells the save and cancel handlers which fragment to close. Save, preview and
 * the close dialog go through save(), which writes the quiz through QuizManager, while publish
 * hands off to a space chooser. A "finishQuiz" broadcast closes the screen.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Activities.ReaderChooseSpacePopup;
import com.CalviTia.Listners.KeyBoardRegisterLisnear;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomKeyboard;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The KeyBoardRegisterLisnear callback near the end forwards edit texts and their buttons to this
 * activity's CustomKeyboard.
 */
public class QuizEditorActivity extends Activity implements KeyBoardRegisterLisnear {

//    This class is Responsible for all functionality that has to do with editing/
//    viewing a quiz in the app , It holds UI and functionality of adding a new
//    question , deleting a question and editing and existing question.

    // Logger
    final Logger LOG = LoggerFactory.getLogger(QuizEditorActivity.class);
    // Bundle members
    String localSpaceId;
    /**
     * Content id used to load the quiz JSON and passed to normal saves. A first preview save
     * adopts the returned id when this is null, and an edit-after-publish preview replaces it with
     * the id of the newly saved copy.
     */
    String localContentId;
    String quizLabel;
    /**
     * Starts as the "contentID" extra and is overwritten by each saveQuizWithStringResponse
     * result. onPreviewClick opens the viewer only when this is non-null after save(true).
     */
    private String quizLocalContentID ;
    String jsonFile;
    /**
     * Stays empty unless editAfterPublish is set in copy or edit mode. While it is non-empty,
     * save() refuses to save until the quiz name differs from it, ignoring case.
     */
    private String quizOldName ="";
    /**
     * One of QuizManager's MODE_ constants read from the intent, or 0 when the extra is absent.
     */
    int quizMode;
    /**
     * Reset to an empty string whenever a new question is started; getQuestionTitle turns null
     * into an empty string.
     */
    private String questionTitle;
    // Application managers
    QuizManager quizManager;
    /**
     * Replaced by a fresh parse of the stored JSON in initializeQuestionsList,
     * onConfirmDeletePressed and onResume. A change held only in this object is lost at the next
     * reparse unless it was written back to BuddyPreferences.
     */
    CurrentQuiz currentQuiz;
    /**
     * When true, save() passes a null content id and saves only a renamed quiz. A successful
     * preview save clears it, so later saves take the normal branch.
     */
    private boolean editAfterPublish = false ;

    // UI members
    Context ctx;
    TextView txtSelectQType;
    TextView txtNoOfQuestions;
    TextView txtTotalGrade;
    TextView quizEditorTitle;
    ListView listViewQuestions;
    Button btnSaveQuiz;
    Button btnPublishQuiz;
    Button btnCloseQuiz;
    Button btnAddQuest;
    Button btnPreview;
    Button btnSettings;
    Button btnDelete;
    Button btnCancelDelete;
    Button btnConfirmDelete;
    ImageView dimBgTopBar;
    ImageView dimBgSecBar;
    ImageView dimBgQList;
    ImageView dimBgNewQLayout;
    LinearLayout layoutSelectQ;
    TextView txtQuizTitle;

    // Adapter Members
    QuizQuestionsListAdapter questionsAdapter;

    // Question Fragments
    TrueFalseQuestionFragment trueFalseFrag;
    /**
     * Each fragment field holds the latest instance of its type. Only the one named by
     * currentFragment is in the details area at a time.
     */
    MultipleChoiceQuestionFragment mcqFrag;
    SingleChoiceQuestionFragment singleChoiceFrag;
    CompleteQuestionFragment completeFrag;
    SequenceQuestionFragment sequenceFrag;
    EssayQuestionFragment essayFrag;
    MatchingQuestionFragment matchFrag;
    // Radio group holding the question type choices
    RadioGroup qTypesRadioGrp;
    // Fragment manager for adding and removing question Fragments
    FragmentManager fragmentManager;

    // int members
    int currentFragment;
    /**
     * Sum of all question grades, recomputed from zero on every initializeQuestionsList call.
     */
    int totalGrade;

    // IntentFilter
    IntentFilter filter;

    // Keyboard
    CustomKeyboard mCustomKeyboard;
    /**
     * Set while a save or publish tap is being handled so that a second tap is ignored. It is
     * cleared after each attempt, by the close dialog's cancel button, and in onResume and
     * onPause.
     */
    boolean SaveOrPublishClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx);
        setContentView(R.layout.quiz_editor_layout);

        // Created after setContentView, because it is given a view id from this layout.
        mCustomKeyboard= new CustomKeyboard( this, R.id.keyboardview, R.xml.normal_kb );

        currentQuiz = new CurrentQuiz();
        quizManager = new QuizManager(ctx);
        // initUI has to run before initializeQuestionsList, which writes to the list, the counters
        // and the delete button that initUI looks up.
        initUI();

        localSpaceId = getIntent().getStringExtra("spaceID");
        quizLabel = getIntent().getStringExtra("quizLabel");
        quizMode = getIntent().getIntExtra("quizMode" , 0 );
        localContentId = getIntent().getStringExtra("localContentId");
        quizLocalContentID = getIntent().getStringExtra("contentID");
        // The JSON fetched here is stored in BuddyPreferences just below, and that stored copy is
        // what initializeQuestionsList parses.
        jsonFile = quizManager.getQuizJSON(localContentId);

        LOG.debug("Dana QUIZ : " + jsonFile);

        trueFalseFrag = new TrueFalseQuestionFragment();
        fragmentManager = getFragmentManager();

        BuddyPreferences.setCurrentQuiz(jsonFile);
        initializeQuestionsList();
        listViewQuestions.setOnItemClickListener(itemClickListener);

        filter = new IntentFilter("finishQuiz");
        // Unregistered in onDestroy. A "finishQuiz" broadcast finishes this editor without showing
        // the close dialog.
        registerReceiver(myReceiver, filter);

        // In create mode the settings screen opens on top straight away, with its cancel button
        // shown.
        if(quizMode == QuizManager.MODE_CREATE_QUIZ){
            Intent settingsIntent = new Intent(QuizEditorActivity.this, QuizSettingsActivity.class);
            settingsIntent.putExtra("showCancelBtn" , true );
            settingsIntent.putExtra("localSpaceId", localSpaceId);
            startActivity(settingsIntent);
        }else if (quizMode == QuizManager.MODE_COPY_QUIZ){
            quizEditorTitle.setText(getString(R.string.copyQuiz));
            editAfterPublish = getIntent().getBooleanExtra("editAfterPublish", false);
            // The old name is read after initializeQuestionsList, so it is the name in the loaded
            // JSON.
            if (editAfterPublish && currentQuiz != null) {
                quizOldName = currentQuiz.getQuizName();
            }
        }else if (quizMode == QuizManager.MODE_EDIT_QUIZ){
            quizEditorTitle.setText(getString(R.string.editQuiz));
            editAfterPublish = getIntent().getBooleanExtra("editAfterPublish", false);
            if (editAfterPublish && currentQuiz != null) {
                quizOldName = currentQuiz.getQuizName();
            }
        }
    }

    // Initializes the views and objects of this Activity.
    private void initUI(){

        // Only looks views up. The list's adapter and item click listener are attached later in
        // onCreate.
        listViewQuestions = (ListView)findViewById(R.id.ListViewQuizQuestions);
        layoutSelectQ = (LinearLayout)findViewById(R.id.layoutSelectQ);
        txtNoOfQuestions = (TextView)findViewById(R.id.txtNoOfQuestions);
        txtTotalGrade = (TextView)findViewById(R.id.txtTotalGrade);
        txtSelectQType = (TextView)findViewById(R.id.txtSelectQType);
        qTypesRadioGrp = (RadioGroup)findViewById(R.id.layoutQTypes);
        dimBgTopBar = (ImageView) findViewById(R.id.dimBgTopBar);
        dimBgSecBar = (ImageView) findViewById(R.id.dimBgSecBar);
        dimBgQList = (ImageView) findViewById(R.id.dimBgQList);

        // Buttons
        btnCloseQuiz = (Button) findViewById(R.id.btnCloseQuiz);
        btnSaveQuiz = (Button) findViewById(R.id.btnSaveQuiz);
        btnPublishQuiz = (Button) findViewById(R.id.btnPublishQuiz);
        btnAddQuest = (Button) findViewById(R.id.btnAddQ);
        btnPreview = (Button) findViewById(R.id.btnQuizPreview);
        btnSettings = (Button) findViewById(R.id.btnQuizSetting);
        btnDelete = (Button) findViewById(R.id.btnDeleteQ);
        btnCancelDelete = (Button) findViewById(R.id.btnCancelDelete);
        btnConfirmDelete = (Button) findViewById(R.id.btnConfirmDelete);

        txtQuizTitle = (TextView) findViewById(R.id.txtQuizTitle);
        dimBgNewQLayout = (ImageView)findViewById(R.id.dimBgNewQLayout);
        quizEditorTitle = (TextView) findViewById(R.id.quizEditorTitle);

    }

    // Initializes the question's listview.
    private void initializeQuestionsList(){
        // An empty stored string gives an empty quiz. On a parse error, currentQuiz keeps whatever
        // object it held before.
        String currentQuizStr = BuddyPreferences.getCurrentQuiz();
        if(currentQuizStr.isEmpty()){
            currentQuiz = new CurrentQuiz();
        } else {
            try {
                currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(currentQuizStr));
            } catch (JSONException e) {
                LOG.error("Error parsing currentQuiz json ", e);
            }
        }

        // A new adapter replaces the old one on every call, so the list always reflects the
        // question list just parsed.
        questionsAdapter = new QuizQuestionsListAdapter(ctx, currentQuiz.getQuestions(), false);
        listViewQuestions.setAdapter(questionsAdapter);

        txtNoOfQuestions.setText(String.valueOf(questionsAdapter.getCount()));

        // Delete is usable only when there is at least one question.
        if (questionsAdapter.getCount() == 0){
            btnDelete.setEnabled(false);
        } else {
            btnDelete.setEnabled(true);
        }

        // Example: questions with grades 5, 10 and 3 give a total of 18, which is shown in
        // txtTotalGrade and stored on the quiz.
        totalGrade = 0;
        if(currentQuiz.getQuestions().size() != 0){
            LOG.debug(String.format("size: %s", currentQuiz.getQuestions().size()));
            for(int i = 0; i < currentQuiz.getQuestions().size(); i++){
                totalGrade += currentQuiz.getQuestions().get(i).getGrade();
            }
        }

        txtTotalGrade.setText(String.valueOf(totalGrade ));
        currentQuiz.setTotalGrade(totalGrade);
        // Writing the quiz back makes the recomputed total grade part of the stored JSON.
        BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
        LOG.debug(String.format("currentQuiz: %s", BuddyPreferences.getCurrentQuiz()));
    }

    // OnClick functions for the Close button.
    public void onCloseClick(View v) {
        onClose();
    }

    // Overriding the onBackPressed functionality.
    @Override
    public void onBackPressed(){

        try {
            // If the custom keyboard is visible, hide it
            if(mCustomKeyboard!=null && mCustomKeyboard.isCustomKeyboardVisible()){
                mCustomKeyboard.hideCustomKeyboard();
            }else{
                // Define behavior otherwise
                onClose();
            }
        }
        catch (IllegalArgumentException e) {
            // Exceptions from hiding the keyboard or building the dialog are logged, and the
            // screen stays as it is.
            LOG.error("onBackPressed IllegalArgumentException : "+ e);
        }
        catch (NullPointerException e) {
            LOG.error("onBackPressed NullPointerException : "+ e);
        }
        catch (Exception e) {
            LOG.error("onBackPressed Exception : "+ e);
        }

    }

    /**
     * Asks before leaving. Quit finishes without saving, cancel keeps editing and clears the save
     * guard, and save runs save(false), which finishes only when the save completes. Because the
     * dialog is not cancelable, the user must pick one of the buttons.
     */
    private void onClose(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(getString(R.string.warning));
        builder.setMessage(getString(R.string.sureToQuit));
        builder.setPositiveButton(getString(R.string.quit_without_save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                QuizEditorActivity.this.finish();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SaveOrPublishClicked = false;
            }
        });

        builder.setNeutralButton(getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                save(false);
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * With isPreview false, a successful save finishes the screen. With true, the screen stays
     * open so that onPreviewClick can open the viewer with the resulting id in quizLocalContentID.
     */
    private void save(boolean isPreview){

        // After publish, the quiz is saved with a null content id, and only under a name different
        // from quizOldName.
        if(editAfterPublish){
            if (currentQuiz!=null && !quizOldName.isEmpty() )
            {
                // Example: an old name "Unit 1" and a current name "unit 1" match ignoring case. A
                // toast then asks for a new name and nothing is saved; for a preview the id is
                // also set to null, so no viewer opens.
                if (currentQuiz.getQuizName().equalsIgnoreCase(quizOldName))
                {
                    AlertBuilder.showToast(ctx, getString(R.string.please_change_quizname));
                    if (isPreview) quizLocalContentID = null;
                    SaveOrPublishClicked = false;
                }else if (isPreview){
                    // A preview saves the renamed quiz as new content and keeps the editor open on it.
                    quizLocalContentID = quizManager.saveQuizWithStringResponse(localSpaceId, null, quizLabel);
                    if (quizLocalContentID != null){
                        // From here on the editor follows the new copy. Clearing editAfterPublish
                        // sends later saves through the normal branch with this id.
                        localContentId = quizLocalContentID;
                        editAfterPublish = false;
                    }else
                        Toast.makeText(QuizEditorActivity.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
                    SaveOrPublishClicked = false;
                }else{
                    // saveQuiz reports only success or failure. On success the screen finishes; on
                    // failure a retry toast is shown and the screen stays open.
                    if (quizManager.saveQuiz(localSpaceId, null, quizLabel)){
                        AlertBuilder.showToast(ctx, getString(R.string.quiz_saved_sucess));
                        finish();
                    }else
                        Toast.makeText(QuizEditorActivity.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();

                    SaveOrPublishClicked = false;
                }
            }
        } else {
            // Normal path: saves under localContentId, which is null for a quiz that has not been
            // saved yet.
            quizLocalContentID = quizManager.saveQuizWithStringResponse(localSpaceId, localContentId, quizLabel);
            if (quizLocalContentID != null){
                if(!isPreview){
                    AlertBuilder.showToast(ctx, getString(R.string.quiz_saved_sucess));
                    finish();
                } else {
                    // An existing id is kept. A first save of a new quiz adopts the returned id,
                    // so later saves and previews target the same content.
                    localContentId = localContentId == null ? quizLocalContentID : localContentId;
                }
            }else
                Toast.makeText(QuizEditorActivity.this, getResources().getString(R.string.please_try_again), Toast.LENGTH_SHORT).show();
            SaveOrPublishClicked = false;
        }

    }

    // OnClick functions for Save and Publish Buttons.
    public void onSaveOrPublishClick(View v) {
        // The guard drops taps that arrive while a previous save or publish is still being
        // handled.
        if(!SaveOrPublishClicked){
            SaveOrPublishClicked = true;
            // An empty quiz can be neither saved nor published. The guard is cleared so the user
            // can try again after adding questions.
            if(questionsAdapter.getQuestionsList().size() == 0){
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.emptyQuiz),ctx);
                SaveOrPublishClicked = false;
            } else {
                LOG.debug("localContent ID " + localContentId);
                // Both buttons share this handler and are told apart by view id.
                if(v.getId() == R.id.btnSaveQuiz){
                    save(false);
                } else {
                    // Publishing does not call save() here. It passes the ids, the label and the
                    // current name to the space chooser, with saveQuiz set.
                    Intent intent = new Intent(QuizEditorActivity.this, ReaderChooseSpacePopup.class);
                    intent.putExtra("isQuiz", true);
                    intent.putExtra("localSpaceId", localSpaceId);
                    intent.putExtra("localContentId" , localContentId);
                    intent.putExtra("saveQuiz", true);
                    intent.putExtra("quizLabel", quizLabel);
                    intent.putExtra("quizName", currentQuiz.getQuizName());
                    startActivity(intent);
                }
                // An "updateUI" broadcast is sent after either button, even when save() has
                // already finished this activity.
                Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
                SaveOrPublishClicked = false;
            }
        }
    }

    // OnClick function for the delete button.
    public void onDeletePressed(View v){
        // In delete mode the question list stays enabled so that questions can be chosen, while
        // the other buttons are disabled and the details area is dimmed.
        disableScreenInDeleteMode();
        // checkedQuestions is a static list on the adapter, so it is reset here before any
        // question is chosen.
        QuizQuestionsListAdapter.checkedQuestions = new ArrayList<QuestionBase>();
        questionsAdapter.setDeleteMode(true);
        questionsAdapter.notifyDataSetChanged();
        btnDelete.setVisibility(View.GONE);
        btnConfirmDelete.setVisibility(View.VISIBLE);
        btnCancelDelete.setVisibility(View.VISIBLE);
    }

    // OnClick function for Cancel Delete button.
    public void onCancelDeletePressed(View v){
        // Leaves delete mode without removing any question.
        enableScreenInDeleteMode();
        btnDelete.setVisibility(View.VISIBLE);
        btnConfirmDelete.setVisibility(View.GONE);
        btnCancelDelete.setVisibility(View.GONE);
        questionsAdapter.setDeleteMode(false);
        questionsAdapter.notifyDataSetChanged();
    }

    // OnClick function for the ConfirmDelete button.
    public void onConfirmDeletePressed(View v){
        LOG.debug(String.format("checkQuestions size: %d", QuizQuestionsListAdapter.checkedQuestions.size()));
        // Confirming with nothing checked only shows a toast and stays in delete mode.
        if(QuizQuestionsListAdapter.checkedQuestions.size()==0){
            AlertBuilder.showToast(ctx, getString(R.string.mustChooseQ));
        } else {
            btnDelete.setVisibility(View.VISIBLE);
            btnConfirmDelete.setVisibility(View.GONE);
            btnCancelDelete.setVisibility(View.GONE);

            questionsAdapter.setDeleteMode(false);
            questionsAdapter.notifyDataSetChanged();
            enableScreenInDeleteMode();

            try {
                // The quiz is reparsed so its other settings come from the stored JSON, and only
                // its question list is rebuilt below. On a parse error the object already in
                // currentQuiz is used.
                currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            currentQuiz.setQuestions(new ArrayList<QuestionBase>());
            int question = 0;
            // Unchecked questions are kept and renumbered from 0 in list order. Example: with A,
            // B, C and D listed and B checked, A gets order 0, C gets 1 and D gets 2. The orders
            // are set on the adapter's question objects, which are the same objects added to the
            // quiz.
            for(int i = 0; i < questionsAdapter.getQuestionsList().size(); i++){
                if(!QuizQuestionsListAdapter.checkedQuestions.contains(questionsAdapter.getQuestionsList().get(i))){
                    questionsAdapter.getQuestionsList().get(i).setOrder(question);
                    question++;
                    currentQuiz.getQuestions().add(questionsAdapter.getQuestionsList().get(i));
                }
            }
            // The quiz is written back before initializeQuestionsList, which reparses this JSON to
            // refresh the list, the count and the total grade.
            BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
            initializeQuestionsList();

            for(QuestionBase q : questionsAdapter.getQuestionsList()){
                LOG.debug("question: " + q.getQuestionTitle() + " ,order: " + q.getOrder());
            }
        }
    }

    // OnClick function for adding a new question to the list.
    public void onAddQuestionClick(View v){
        // Opens the details area for a new question. The rest of the screen stays disabled until
        // the question is saved or cancelled.
        listViewQuestions.setEnabled(false);
        disableScreen();

        questionTitle = "";
        layoutSelectQ.setVisibility(View.VISIBLE);
        qTypesRadioGrp.setVisibility(View.VISIBLE);
        txtSelectQType.setVisibility(View.VISIBLE);

        //Check the last radio button by default if in 'right to left' mode
        if(BuddyPreferences.getLocale().equals("ar")){
            ((RadioButton) qTypesRadioGrp.getChildAt(qTypesRadioGrp.getChildCount() - 1)).setChecked(true);
        }
        else{
            ((RadioButton) qTypesRadioGrp.getChildAt(0)).setChecked(true);
        }

        // A new question always starts with the true/false fragment and no edited question. Code 1
        // marks that fragment for the save and cancel handlers.
        trueFalseFrag = new TrueFalseQuestionFragment();
        trueFalseFrag.setEditMode(false);
        trueFalseFrag.setEditedQuestion(null);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.layoutNewQuestion, trueFalseFrag).commit();
        currentFragment = 1;
        SaveOrPublishClicked = false;
    }

    // Question click listener
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(android.widget.AdapterView<?> parent, View view, int pos,long id) {

            // Clicks are ignored in delete mode. Otherwise the question opens in the fragment for
            // its type with edit mode on, and the type choices are hidden. currentFragment takes
            // the same 1 to 7 code that onQuestionTypesClick uses.
            if(!questionsAdapter.getDeleteMode()){
                disableScreen();
                QuestionBase selectedQuestion =
                        (QuestionBase)parent.getItemAtPosition(pos);
                layoutSelectQ.setVisibility(View.VISIBLE);
                qTypesRadioGrp.setVisibility(View.GONE);
                txtSelectQType.setVisibility(View.INVISIBLE);
                switch(selectedQuestion.getType()){
                    case QuestionBase.TRUE_FALSE:
                        currentFragment = 1;
                        trueFalseFrag = new TrueFalseQuestionFragment();
                        trueFalseFrag.setEditedQuestion((TrueOrFalseQuestion)selectedQuestion);
                        trueFalseFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.layoutNewQuestion, trueFalseFrag).commit();
                        break;
                    case QuestionBase.MCQ:
                        currentFragment = 2;
                        mcqFrag = new MultipleChoiceQuestionFragment();
                        mcqFrag.setEditedQuestion((MultipleChoiceQuestion)selectedQuestion);
                        mcqFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                        fragmentTransaction2.replace(R.id.layoutNewQuestion, mcqFrag).commit();
                        break;
                    case QuestionBase.SINGLE_CHOICE:
                        currentFragment = 3;
                        singleChoiceFrag = new SingleChoiceQuestionFragment();
                        singleChoiceFrag.setEditedQuestion((SingleChoiceQuestion)selectedQuestion);
                        singleChoiceFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
                        fragmentTransaction3.replace(R.id.layoutNewQuestion, singleChoiceFrag).commit();
                        break;
                    case QuestionBase.SEQUENCE:
                        currentFragment = 4;
                        sequenceFrag = new SequenceQuestionFragment();
                        sequenceFrag.setEditedQuestion((SequenceQuestion)selectedQuestion);
                        sequenceFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction4 = fragmentManager.beginTransaction();
                        fragmentTransaction4.replace(R.id.layoutNewQuestion, sequenceFrag).commit();
                        break;
                    case QuestionBase.ESSAY:
                        currentFragment = 5;
                        essayFrag = new EssayQuestionFragment();
                        essayFrag.setEditedQuestion((EssayQuestion)selectedQuestion);
                        essayFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction5 = fragmentManager.beginTransaction();
                        fragmentTransaction5.replace(R.id.layoutNewQuestion, essayFrag).commit();
                        break;
                    case QuestionBase.COMPLETE:
                        currentFragment = 6;
                        completeFrag = new CompleteQuestionFragment();
                        completeFrag.setEditedQuestion((CompleteQuestion)selectedQuestion);
                        completeFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction6 = fragmentManager.beginTransaction();
                        fragmentTransaction6.replace(R.id.layoutNewQuestion, completeFrag).commit();
                        break;
                    case QuestionBase.MATCHING:
                        currentFragment = 7;
                        matchFrag = new MatchingQuestionFragment();
                        matchFrag.setEditedQuestion((MatchingQuestion)selectedQuestion);
                        matchFrag.setEditMode(true);
                        FragmentTransaction fragmentTransaction7 = fragmentManager.beginTransaction();
                        fragmentTransaction7.replace(R.id.layoutNewQuestion, matchFrag).commit();
                        break;
                    default:
                        break;
                }

            }
        }
    };

    // disable the whole screen and only enable the question details layout.
    private void disableScreen(){
        // Used while the details area is open. Delete mode has its own pair of methods, which
        // leave the list and the delete button alone.
        listViewQuestions.setEnabled(false);
        btnCloseQuiz.setEnabled(false);
        btnSaveQuiz.setEnabled(false);
        btnPublishQuiz.setEnabled(false);
        btnAddQuest.setEnabled(false);
        btnPreview.setEnabled(false);
        btnSettings.setEnabled(false);
        btnDelete.setEnabled(false);
        dimBgTopBar.setVisibility(View.VISIBLE);
        dimBgSecBar.setVisibility(View.VISIBLE);
        dimBgQList.setVisibility(View.VISIBLE);
    }

    // enable the whole screen again after the question details layout is closed.
    private void enableScreen(){
        // Reverses disableScreen control for control and removes the dimming.
        listViewQuestions.setEnabled(true);
        btnCloseQuiz.setEnabled(true);
        btnSaveQuiz.setEnabled(true);
        btnPublishQuiz.setEnabled(true);
        btnAddQuest.setEnabled(true);
        btnPreview.setEnabled(true);
        btnSettings.setEnabled(true);
        btnDelete.setEnabled(true);
        dimBgTopBar.setVisibility(View.GONE);
        dimBgSecBar.setVisibility(View.GONE);
        dimBgQList.setVisibility(View.GONE);
    }

    // disable the whole screen in delete mode (Enables only the confirm and cancel delete buttons).
    private void disableScreenInDeleteMode(){
        // Unlike disableScreen, the list and the delete button are left untouched, and the details
        // area is dimmed instead of the list, so questions can still be checked.
        btnCloseQuiz.setEnabled(false);
        btnSaveQuiz.setEnabled(false);
        btnPublishQuiz.setEnabled(false);
        btnAddQuest.setEnabled(false);
        btnPreview.setEnabled(false);
        btnSettings.setEnabled(false);
        dimBgTopBar.setVisibility(View.VISIBLE);
        dimBgSecBar.setVisibility(View.VISIBLE);
        dimBgNewQLayout.setVisibility(View.VISIBLE);
    }

    // enable the whole screen after leaving delete mode.
    private void enableScreenInDeleteMode(){
        btnCloseQuiz.setEnabled(true);
        btnSaveQuiz.setEnabled(true);
        btnPublishQuiz.setEnabled(true);
        btnAddQuest.setEnabled(true);
        btnPreview.setEnabled(true);
        btnSettings.setEnabled(true);
        dimBgTopBar.setVisibility(View.GONE);
        dimBgSecBar.setVisibility(View.GONE);
        dimBgNewQLayout.setVisibility(View.GONE);
    }

    // OnClick function for preview button.
    public void onPreviewClick(View v){

        // A quiz with no questions cannot be previewed.
        if(questionsAdapter.getQuestionsList().size() == 0){
            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noPreview),ctx);
        } else {
            // The quiz is saved first so the viewer has a stored copy to open. A null id means the
            // save failed or was refused, and no viewer is opened.
            save(true);
            if (quizLocalContentID == null) return;
            Intent previewIntent = new Intent(this, QuizViewerActivity.class);
            previewIntent.putExtra("contentID", quizLocalContentID);
            previewIntent.putExtra("quizMode", 3);
            previewIntent.putExtra("localContentId", localContentId);
            startActivity(previewIntent);
            SaveOrPublishClicked = false;

        }

    }

    // OnClick function for settings button.
    public void onSettingsClick(View v){
        // Settings open here without a cancel button, unlike the create-mode launch in onCreate.
        Intent settingsIntent = new Intent(QuizEditorActivity.this, QuizSettingsActivity.class);
        settingsIntent.putExtra("showCancelBtn", false);
        settingsIntent.putExtra("localSpaceId", localSpaceId);
        settingsIntent.putExtra("localContentId", localContentId);
        startActivity(settingsIntent);
    }

    // OnClick function for the cancel button in the question details layout.
    public void onCancelQuestionClick(View v){
        // Closes the details area without saving, for whichever fragment currentFragment names.
        InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        enableScreen();
        layoutSelectQ.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch(currentFragment){
            case 1:
                trueFalseFrag.setEditMode(false);
                trueFalseFrag.setEditedQuestion(null);
                fragmentTransaction.remove(trueFalseFrag).commit();
                // commit only schedules the removal, so the title field still has its window token
                // when the soft keyboard is hidden just after.
                in.hideSoftInputFromWindow(trueFalseFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 2:
                mcqFrag.setEditMode(false);
                mcqFrag.setEditedQuestion(null);
                fragmentTransaction.remove(mcqFrag).commit();
                in.hideSoftInputFromWindow(mcqFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 3:
                singleChoiceFrag.setEditMode(false);
                singleChoiceFrag.setEditedQuestion(null);
                fragmentTransaction.remove(singleChoiceFrag).commit();
                in.hideSoftInputFromWindow(singleChoiceFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 4:
                sequenceFrag.setEditMode(false);
                sequenceFrag.setEditedQuestion(null);
                fragmentTransaction.remove(sequenceFrag).commit();
                in.hideSoftInputFromWindow(sequenceFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 5:
                essayFrag.setEditMode(false);
                essayFrag.setEditedQuestion(null);
                fragmentTransaction.remove(essayFrag).commit();
                in.hideSoftInputFromWindow(essayFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 6:
                completeFrag.setEditMode(false);
                completeFrag.setEditedQuestion(null);
                fragmentTransaction.remove(completeFrag).commit();
                in.hideSoftInputFromWindow(completeFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            case 7:
                matchFrag.setEditMode(false);
                matchFrag.setEditedQuestion(null);
                fragmentTransaction.remove(matchFrag).commit();
                in.hideSoftInputFromWindow(matchFrag.getEditTextQTitle().getWindowToken(), 0);
                break;
            default:
                break;
        }

    }

    // OnClick function for the save button in the question details layout.
    public void onSaveQuestionClick(View v){
        // The fragment's onSaveQuestion decides whether the question can be saved. On false the
        // method returns with the details area still open and the screen still disabled.
        InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch(currentFragment){
            case 1:
                if(trueFalseFrag.onSaveQuestion()){
                    trueFalseFrag.setEditMode(false);
                    trueFalseFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(trueFalseFrag).commit();
                    in.hideSoftInputFromWindow(trueFalseFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 2:
                if(mcqFrag.onSaveQuestion()){
                    mcqFrag.setEditMode(false);
                    mcqFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(mcqFrag).commit();
                    in.hideSoftInputFromWindow(mcqFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 3:
                if(singleChoiceFrag.onSaveQuestion()){
                    singleChoiceFrag.setEditMode(false);
                    singleChoiceFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(singleChoiceFrag).commit();
                    in.hideSoftInputFromWindow(singleChoiceFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 4:
                if(sequenceFrag.onSaveQuestion()){
                    sequenceFrag.setEditMode(false);
                    sequenceFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(sequenceFrag).commit();
                    in.hideSoftInputFromWindow(sequenceFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 5:
                if(essayFrag.onSaveQuestion()){
                    essayFrag.setEditMode(false);
                    essayFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(essayFrag).commit();
                    in.hideSoftInputFromWindow(essayFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 6:
                if(completeFrag.onSaveQuestion()){
                    completeFrag.setEditMode(false);
                    completeFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(completeFrag).commit();
                    in.hideSoftInputFromWindow(completeFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            case 7:
                if(matchFrag.onSaveQuestion()){
                    matchFrag.setEditMode(false);
                    matchFrag.setEditedQuestion(null);
                    fragmentTransaction.remove(matchFrag).commit();
                    in.hideSoftInputFromWindow(matchFrag.getEditTextQTitle().getWindowToken(), 0);
                } else return;
                break;
            default:
                break;
        }

        // Reached after a successful save, or when currentFragment matches no case. The list is
        // then rebuilt from the stored JSON so that the count and the total grade follow the
        // change.
        enableScreen();

        initializeQuestionsList();
        layoutSelectQ.setVisibility(View.GONE);
    }

    // OnClick function for the radio button choice of question type.
    public void onQuestionTypesClick(View v){
        boolean checked = ( (RadioButton) v ).isChecked();

        // Each type button replaces the details fragment with a new, empty fragment of that type
        // and records its code. These codes 1 to 7 must match the item click listener and the save
        // and cancel handlers.
        switch(v.getId()){
            case R.id.radioTrueFalse:
                currentFragment = 1;
                trueFalseFrag = new TrueFalseQuestionFragment();
                trueFalseFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.layoutNewQuestion, trueFalseFrag).commit();
                break;
            case R.id.radioMCQ:
                currentFragment = 2;
                mcqFrag = new MultipleChoiceQuestionFragment();
                mcqFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction2 = fragmentManager.beginTransaction();
                fragmentTransaction2.replace(R.id.layoutNewQuestion, mcqFrag).commit();
                break;
            case R.id.radioSingleChoice:
                currentFragment = 3;
                singleChoiceFrag = new SingleChoiceQuestionFragment();
                singleChoiceFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction3 = fragmentManager.beginTransaction();
                fragmentTransaction3.replace(R.id.layoutNewQuestion, singleChoiceFrag).commit();
                break;
            case R.id.radioSeq:
                currentFragment = 4;
                sequenceFrag = new SequenceQuestionFragment();
                sequenceFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction4 = fragmentManager.beginTransaction();
                fragmentTransaction4.replace(R.id.layoutNewQuestion, sequenceFrag).commit();
                break;
            case R.id.radioEssay:
                currentFragment = 5;
                essayFrag = new EssayQuestionFragment();
                essayFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction5 = fragmentManager.beginTransaction();
                fragmentTransaction5.replace(R.id.layoutNewQuestion, essayFrag).commit();
                break;
            case R.id.radioComplete:
                currentFragment = 6;
                completeFrag = new CompleteQuestionFragment();
                completeFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction6 = fragmentManager.beginTransaction();
                fragmentTransaction6.replace(R.id.layoutNewQuestion, completeFrag).commit();
                break;
            case R.id.radioMatching:
                currentFragment = 7;
                matchFrag = new MatchingQuestionFragment();
                matchFrag.setEditMode(false);
                FragmentTransaction fragmentTransaction7 = fragmentManager.beginTransaction();
                fragmentTransaction7.replace(R.id.layoutNewQuestion, matchFrag).commit();
                break;
            default:
                break;
        }

    }

    // Overriding the onResume function.
    @Override
    protected void onResume() {
        super.onResume();

        LOG.trace("onResume started");
        SaveOrPublishClicked = false;
        // Reparses the stored JSON each time the screen returns to the front, so a changed quiz
        // name shows in the title. The list, the count and the total grade are not rebuilt here.
        String currentQuizStr = BuddyPreferences.getCurrentQuiz();
        if(!currentQuizStr.isEmpty())
            try {
                currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(currentQuizStr));
                txtQuizTitle.setText(currentQuiz.getQuizName().trim());
            } catch (JSONException e) {
                LOG.error("Error parsing currentQuiz json ", e);
            }
    }

    // Overriding the onPause function.
    @Override
    protected void onPause() {
        super.onPause();

        LOG.trace("onPause started");
        // Clearing the guard here keeps save and publish usable after another screen, such as the
        // space chooser, has been in front.
        SaveOrPublishClicked = false;
    }

    // Overriding the onDestroy function.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(myReceiver);
    }

    // A BroadCast Receiver to finish current Activity.
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("myReceiver finish quiz editor :onReceive started");
            finish();

        }
    };

    @Override
    public void registerEditText(EditText edittext, ImageButton addEqBtn)
    {
        // Forwards to the CustomKeyboard created in onCreate, so it relies on onCreate having run
        // first.
        mCustomKeyboard.registerEditText(edittext, addEqBtn);
    }

    public void setQuestionTitle (String questionTitle)
    {
        this.questionTitle = questionTitle;
    }
    public String getQuestionTitle ()
    {
        // A title that was never set, or was set to null, reads as an empty string.
        if (questionTitle == null) {
            questionTitle = "";
        }
        return questionTitle;
    }
}
