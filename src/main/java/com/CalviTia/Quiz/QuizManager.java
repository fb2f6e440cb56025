/*
 * Creates, stores, opens, publishes and grades quizzes, each kept as one JSON text file in a
 * per-user directory on external storage and tracked as a Content record through Navigator. The
 * editor path relies on addQuestionToCurrentQuiz keeping the quiz JSON in BuddyPreferences, and
 * saveQuizWithStringResponse writes that JSON to "<storage>/<app name>/<user>/<name><local
 * id>unzipped/<name><local id>.txt". publishQuiz and submitQuizAnswers turn a saved quiz into Task
 * objects for the bound service. getQuizJSON, isCreatedFromQuizTool and publishQuiz rebuild the
 * directory from the stored name and local id, so they depend on the save keeping that path and
 * the database in step. publishQuiz with createNewQuiz reads the savedQuiz field left by the save
 * it runs on the same instance.
 */
package com.CalviTia.Quiz;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Conceal;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.buddy.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizManager {

    private final String LOCAL_CONTENT_ID_INTENT_TAG = "contentID";
    /**
     * Values passed as the "quizMode" intent extra; openQuiz itself chooses among create, edit,
     * take and show-model-answers.
     */
    public static final int MODE_CREATE_QUIZ = 1;
    public static final int MODE_EDIT_QUIZ = 2;
    public static final int MODE_PREVIEW_QUIZ = 3;
    public static final int MODE_TAKE_QUIZ = 4;
    public static final int MODE_SHOW_MODEL_ANSWERS = 5;
    public static final int MODE_COPY_QUIZ = 6;

    final Logger LOG = LoggerFactory.getLogger(QuizManager.class);

    Context ctx;
    Navigator nav;
    /**
     * Content from the last successful save on this instance; publishQuiz reads it straight after
     * calling saveQuiz, so it is not meaningful across instances.
     */
    private Content savedQuiz;

    public QuizManager(Context context) {
        ctx = context;
        nav = Navigator.getInstance(ctx);
    }

    /**
     * Chooses the screen for a quiz and returns the Intent, or null. A null or empty id opens the
     * editor in create mode with empty JSON. When the content owner equals the current user, an
     * unpublished quiz not made by the quiz tool opens for editing and any other opens the viewer
     * with model answers. Anyone else gets the introduction page, or the viewer once the deadline
     * has passed. Null comes back on unparsable quiz JSON, or on a missed deadline when model
     * answers are not allowed, so callers must check it.
     */
    public Intent openQuiz(String localContentId, String localSpaceId, String quizLabel) {

        Intent i;
        if (localContentId == null || localContentId.isEmpty()) {
            // unknown quiz (does not have quiz's content id) - create new quiz
            LOG.info("NEW QUIZ");

            i = new Intent(ctx, QuizEditorActivity.class);
            i.putExtra("spaceID", localSpaceId);
            i.putExtra("quizLabel", quizLabel);
            i.putExtra("quizMode", MODE_CREATE_QUIZ);
            i.putExtra("json", "");

        } else {
            LOG.info("OPEN QUIZ: QUIZ ALREADY FOUND");
            // Integer.parseInt throws NumberFormatException for a non-numeric id; nothing here
            // catches it.
            Content quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
            String json = getQuizJSON(localContentId);
            LOG.trace(String.format("JSON: %s ", json.toString()));
            LOG.debug("contentOwnerId " + quizContent.getContentOwner());
            LOG.debug("myId " + BuddyPreferences.getUserID());
            // getContentOwner() is called with equals, so a content with a null owner throws here.
            if (quizContent.getContentOwner().equals(BuddyPreferences.getUserID())) {
                // teacher opened a quiz he created

                QuizManager quiz = new QuizManager(ctx);

                // Editing is allowed only while the quiz has no server id (null or empty) and no
                // "_meta" file sits beside it; for example an empty server id with just the quiz
                // .txt in the directory gives MODE_EDIT_QUIZ.
                if ((quizContent.getServerContentID() == null || quizContent.getServerContentID().isEmpty()) && !quiz.isCreatedFromQuizTool(localContentId)) {
                    LOG.info("TEACHER EDIT: QUIZ NOT PUBLISHED");
                    i = new Intent(ctx, QuizEditorActivity.class);
                    i.putExtra("spaceID", localSpaceId);
                    i.putExtra("quizLabel", quizLabel);
                    i.putExtra("quizMode", MODE_EDIT_QUIZ);
                    i.putExtra("contentID", localContentId);
                    i.putExtra("localContentId", localContentId);
                } else {
                    LOG.info("TEACHER PREVIEW: QUIZ PUBLISHED OR CREATED FROM TOOL");
                    // The toast text differs only by whether the quiz came from the quiz tool;
                    // both cases open the same viewer.
                    if (!quiz.isCreatedFromQuizTool(localContentId)) {
                        AlertBuilder.showToastFromBackThread(ctx, ctx.getResources().getString(R.string.quizPublishedShowAnswers), Toast.LENGTH_LONG);
                    } else {
                        AlertBuilder.showToastFromBackThread(ctx, ctx.getResources().getString(R.string.quizToolShowAnswers), Toast.LENGTH_LONG);
                    }
                    i = new Intent(ctx, QuizViewerActivity.class);
                    i.putExtra("contentID", localContentId);
                    i.putExtra("quizMode", MODE_SHOW_MODEL_ANSWERS);
                    i.putExtra("allowEditAfterPublish", true);
                    i.putExtra("localContentId", localContentId);
                }
            } else {
                // student opened a quiz he downloaded from teacher
                LOG.info("STUDENT PREVIEW");
                // The default object is replaced by the parsed quiz; on a parse error the method
                // returns null before any toast or intent.
                CurrentQuiz currentQuiz = new CurrentQuiz();
                try {
                    currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(json));
                } catch (JSONException e) {
                    LOG.error("STUDENT PREVIEW - JSONException : " + e);
                    return null;
                }
                LOG.info("Quiz deadline " + currentQuiz.getQuizDeadline());
                int mode = MODE_TAKE_QUIZ;

                // The deadline check happens only for non-owners; owners are never blocked by it.
                if (!IsValidSubmissionDeadline(currentQuiz.getQuizDeadline())) {
                    // submitting answers/ recording grades no longer is acceptable (user missed the deadline)
                    AlertBuilder.showToastFromBackThread(ctx, ctx.getResources().getString(R.string.missedDeadline), Toast.LENGTH_LONG);
                    // Past the deadline the missed-deadline toast is already shown, and without
                    // permission to view model answers nothing is opened.
                    if (!currentQuiz.isViewModelAnswers())
                        return null;
                    mode = MODE_SHOW_MODEL_ANSWERS;
                    i = new Intent(ctx, QuizViewerActivity.class);
                } else {
                    // taking quiz is still acceptable
                    i = new Intent(ctx, QuizIntroductionPage.class);
                }

                // Both student branches share these extras; mode is MODE_TAKE_QUIZ for the
                // introduction page and MODE_SHOW_MODEL_ANSWERS for the viewer.
                i.putExtra("contentID", localContentId);
                i.putExtra("quizMode", mode);
                i.putExtra("localContentId", localContentId);
            }
        }
        return i;
    }

    /**
     * Boolean form of the save; true exactly when a local id string came back.
     */
    public boolean saveQuiz(String localSpaceId, String localContentId, String quizLabel) {
        return (saveQuizWithStringResponse(localSpaceId, localContentId, quizLabel) != null);
    }

    /**
     * Writes the quiz JSON held in BuddyPreferences to disk and to the content database, returning
     * the local id as a string or null on any failure. A null or empty localContentId inserts a
     * new content, links it to the space and sets its entry point; otherwise the existing record's
     * name and label are updated. A changed name also renames the directory and the .txt file.
     * Every exception, including NullPointerException, is logged and turned into null.
     */
    public String saveQuizWithStringResponse(String localSpaceId, String localContentId, String quizLabel) {
        LOG.trace("saveQuiz started with localSpaceId: " + localSpaceId + " ," + "and localContentId: " + localContentId + " ," + "and quizLabel: " + quizLabel);

        CurrentQuiz currentQuiz;
        try {
            // The stored JSON is parsed first, so invalid JSON returns null before the database or
            // files are touched.
            currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
        } catch (JSONException e) {
            LOG.error("JSONException Error saving quiz " + e);
            return null;
        }

        try {
            String quizName = currentQuiz.getQuizName();
            LOG.debug(String.format("quiz name: %s ", quizName));
            long localId;
            Content quizContent;
            FileOutputStream fileOutputStream = null;
            String localIdStr = null;

            if (localContentId == null || localContentId.isEmpty() || localContentId.equalsIgnoreCase("")) {
                // new quiz, save quiz as a new local content
                LOG.info("Saving NEW quiz");
                quizContent = new Content();
                quizContent.setName(quizName);
                quizContent.setAppType("quiz");
                quizContent.setOreStringaion("3");
                quizContent.setEntryPoString(quizName + ".txt");
                quizContent.setContentTimeStamp("");
                quizContent.setContentOwner(BuddyPreferences.getUserID().trim());
                quizContent.setContentPermission("1");
                quizContent.setIsNewContent("true");
                quizContent.setContentStatus("true");
                quizContent.setFavorite(false);
                quizContent.setContentLabel(quizLabel);
                quizContent.setFileSize("0");
                // The entry point can only include the id after the insert returns it; for name
                // "Quiz" and id 12 it becomes "Quiz12.txt", replacing the "Quiz.txt" set above.
                localId = nav.saveContent(quizContent);
                // The long id is narrowed through a string; an id beyond int range throws
                // NumberFormatException, which the outer catch turns into null.
                quizContent.setLocalContentId(Integer.parseInt(String.valueOf(localId)));
                // Links the new content to the space so it is listed under that space.
                nav.saveRelationsByLocalIDs(String.valueOf(localId), localSpaceId);
                nav.updateContentEntryPointByLocalId(Integer.parseInt(String.valueOf(localId)), quizName + localId + ".txt");
            } else {
                // existing quiz, update the local quiz content
                LOG.info("Saving Quiz(Already found)");
                quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
                // Only the database name changes here; quizContent keeps the old name, and the
                // rename check further down relies on that to move the files.
                if (!quizContent.getName().trim().equals(quizName)) {
                    // quiz name has been changed since last save operation
                    LOG.debug("NEW QUIZ NAME: UPDATING DATABASE");
                    nav.updateContentNameByLocalID(quizContent.getLocalContentId(), quizName);
                }
                nav.updateContentLabelByLocalID(Integer.parseInt(localContentId), quizLabel);
                // From here on localId is the id for both new and existing quizzes.
                localId = quizContent.getLocalContentId();
            }

            // localId can be used for storing the quiz files (*.txt) for either new or already saved quizzes
            //Create the file structure for the content
            //Build the file path automatically
            String createFilePath = Environment.getExternalStorageDirectory().toString()
                    .concat("/").concat(ctx.getString(R.string.app_name))
                    .concat("/")
                    .concat(BuddyPreferences.getUserName()).concat("/")
                    .concat(quizContent.getName()).concat(String.valueOf(localId)).concat("unzipped/");

            // For name "Quiz" and id 12 the directory ends in "/Quiz12unzipped/"; it uses the name
            // stored before this save.
            File quizDir = new File(createFilePath);
            if (!quizDir.exists()) {
                // The mkdirs result is not checked; a directory that cannot be made surfaces as an
                // IOException from createNewFile and a null result.
                quizDir.mkdirs();
            }

            // The database file path is set on every save, not only for new quizzes.
            nav.updateContentFilePathByLocalId(Integer.parseInt(String.valueOf(localId)), createFilePath);

            // The file name repeats the directory stem, for example "Quiz12.txt" inside
            // "Quiz12unzipped/".
            File jsonFile = new File(quizDir, quizContent.getName() + localId + ".txt");
            if (!jsonFile.exists()) {
                jsonFile.createNewFile();
            }

            // Opening with append false truncates the file to zero length, so the RandomAccessFile
            // write below, which does not truncate, leaves no bytes from a longer earlier version.
            try {
                // opening the txt file, overwriting its content
                fileOutputStream = new FileOutputStream(jsonFile, false);
            } catch (IOException exception) {
                LOG.error("IOException Error saving quiz Create file " + exception);
                return null;
            }

            // For a new quiz the content name was just set from quizName, so this is true only for
            // an existing quiz that was renamed in the editor.
            if (!quizContent.getName().trim().equals(quizName)) {
                // quiz name has changed

                // updating quiz directory name

                LOG.debug("NEW QUIZ NAME: UPDATING JSON FILE");
                String newPath = Environment.getExternalStorageDirectory().toString()
                        .concat("/").concat(ctx.getString(R.string.app_name))
                        .concat("/")
                        .concat(BuddyPreferences.getUserName()).concat("/")
                        .concat(quizName).concat(String.valueOf(localId)).concat("unzipped/");
                // The whole directory moves to the new stem and quizDir is rebound to it, because
                // later steps and the rollback use quizDir.
                quizDir.renameTo(new File(newPath));
                quizDir = new File(newPath);

                // updating json txt file name (now in the renamed directory), written below

                File renamedJson = new File(quizDir, quizName + localId + ".txt");
                // The file inside the moved directory still has the old name; for old name "Old"
                // and new name "New" with id 12, "New12unzipped/Old12.txt" becomes
                // "New12unzipped/New12.txt".
                new File(quizDir, jsonFile.getName()).renameTo(renamedJson);
                jsonFile = renamedJson;
                // The database path is updated again so readers that rebuild the path from the new
                // name find the moved directory.
                nav.updateContentFilePathByLocalId(Integer.parseInt(String.valueOf(localId)), newPath);
            }


            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile(jsonFile, "rw");
                // getBytes() uses the platform default charset; the text written is the same JSON
                // read at the start of the method.
                f.write(BuddyPreferences.getCurrentQuiz().getBytes());
                f.close();


                // The Conceal step runs only after the RandomAccessFile is closed, so it sees the
                // complete written content.
                Conceal.encryptFilesRecursive(jsonFile, ctx);

                fileOutputStream.flush();
                fileOutputStream.close();

            } catch (IOException e) {
                LOG.error("IOException Error saving quiz " + e);
                // Rollback applies only to a newly inserted quiz: its database row, file and
                // directory are removed, while an existing quiz keeps its record. File.delete on a
                // directory succeeds only when it is empty.
                if (localContentId == null || localContentId.isEmpty()) {
                    nav.deleteContentByLocalId((int) localId);
                    jsonFile.delete();
                    quizDir.delete();
                }
                return null;
            } finally {
                // Both streams are closed again quietly; closing an already closed stream has no
                // effect, and this also covers the failure paths.
                closeQuietly(f);
                closeQuietly(fileOutputStream);
            }

            if (quizContent != null) {
                LOG.trace(String.format("saveQuiz ended with quizContent: %s ", quizContent.toString()));
            } else {
                LOG.error("quizContent is equal == NULL");
            }
            // Stored for publishQuiz, which reads it right after calling saveQuiz.
            savedQuiz = quizContent;
            localIdStr = String.valueOf(localId);

            return localIdStr;


        } catch (NullPointerException e) {
            // Any null from Navigator or BuddyPreferences during the save ends here and gives a
            // null result.
            LOG.error("NullPointerException Error saving quiz " + e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Exception Error saving quiz " + e);
            return null;
        }


    }

    /**
     * Marks a quiz as "waiting", runs the Conceal step on its JSON file into the app's internal
     * "encrypted" directory, and queues a "createQuiz" task pointing at that copy. With
     * createNewQuiz the quiz is saved first and the saved content is used; otherwise it is loaded
     * by localContentId. New quizzes also queue an "EditContentLabel" task, and existing ones have
     * their favorite and label synced through Navigator.
     */
    public void publishQuiz(String localSpaceId, String localContentId, String quizLabel, boolean createNewQuiz) {
        LOG.debug("publishQuiz started with " + localSpaceId + " " + localContentId + " " + quizLabel + " " + createNewQuiz);
        Content quizContent = null;
        if (createNewQuiz) {
            boolean quizSaved = saveQuiz(localSpaceId, localContentId, quizLabel);
            if (quizSaved) {
                quizContent = savedQuiz;
            } else {
                LOG.error("publishQuiz: quiz could not be saved");
                // A failed save ends the publish with nothing queued and the status unchanged.
                return;
            }
        } else {
            quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
        }
        // The status is set before the broadcast, so receivers refreshing on "updateUI" already
        // see "waiting".
        nav.updateContentStatusWithLocalID(quizContent.getLocalContentId(), "waiting");

        Intent updateIntent = new Intent();
        updateIntent.setAction("updateUI");
        ctx.sendBroadcast(updateIntent);

        String createFilePath = Environment.getExternalStorageDirectory().toString()
                .concat("/").concat(ctx.getString(R.string.app_name))
                .concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat(quizContent.getName())
                .concat(String.valueOf(quizContent.getLocalContentId())).concat("unzipped/");

        //Loop to locate the quiz json txt file
        if (!isCreatedFromQuizTool(String.valueOf(quizContent.getLocalContentId()))) {
            // Only quizzes not made by the quiz tool get a file name appended to the directory
            // path; a quiz from the tool keeps the bare directory path.
            File directory = new File(createFilePath);
            String[] filesInDirectory = directory.list();
            if (filesInDirectory != null) {
                // File.list gives no guaranteed order, so if several non-"_meta" .txt files exist,
                // whichever is listed first is used.
                for (int i = 0; i < filesInDirectory.length; i++) {
                    if (filesInDirectory[i].endsWith(".txt") && !filesInDirectory[i].contains("_meta")) {
                        createFilePath = createFilePath.concat(filesInDirectory[i]);
                        break;
                    }
                }
            }
        }

        // -- Conceal
        String decryptedFileName = createFilePath.substring(createFilePath.lastIndexOf("/"));
        File quizDecryptedFileDir = new File(this.ctx.getFilesDir() + "/encrypted");
        // decryptedFileName keeps its leading slash, so no separator is added:
        // ".../Quiz12unzipped/Quiz12.txt" gives "/Quiz12.txt" and
        // ".../files/encrypted/Quiz12.txt". When the path still ends in "/", the name taken is
        // just "/".
        String decryptedFilePath = quizDecryptedFileDir + decryptedFileName;

        File decryptedFile = new File(decryptedFilePath);

        if (!quizDecryptedFileDir.exists()) {
            // mkdir makes only the last level; its parent is the app's files directory.
            quizDecryptedFileDir.mkdir();
        }

        Log.d("quizMngr", "dir exists? " + quizDecryptedFileDir.exists());

        // An empty target file is created beforehand; an IOException here is only printed and
        // publishing continues.
        if (!decryptedFile.exists()) {
            try {
                decryptedFile.createNewFile();

                Log.d("quizMngr", "file exists? " + decryptedFile.exists());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Conceal.decryptFilesRecursiveExternalDir(new File(createFilePath), this.ctx, decryptedFilePath);

        Task item = new Task();
        item.setType("createQuiz");
        item.setSpaceID(localSpaceId);
        Log.i("quiz", "publishQuiz: quizDecryptedFileDir" + quizDecryptedFileDir.getPath());
        Log.i("quiz", "publishQuiz: decryptedFilePath" + decryptedFilePath);
        item.setLink(decryptedFilePath);
        item.setContentID(String.valueOf(quizContent.getLocalContentId()));
        // Priority is the current time in milliseconds as a string, so later tasks carry larger
        // values.
        item.setPriority(String.valueOf(System.currentTimeMillis()));
        item.setfileName(String.valueOf(quizContent.getName()));

        // When no service is bound and any of the three services has not started, ExecuteBind is
        // run to start them. The task is then added only if mBoundService is non-null at the check
        // right after this; otherwise it is not queued by this call.
        if (ExecuteBind.mBoundService == null) {
            if (!(BlockingQueueService.serviceStarted) || !(UploadDownloadQueue.serviceStarted) || !(XMPPService.serviceStarted)) {
                ExecuteBind eb = new ExecuteBind(ctx);
                eb.execute(true, true, false);
            }
        }

        if (ExecuteBind.mBoundService != null) {
            ExecuteBind.mBoundService.addTask(item);
        }



        // New quizzes send their label as a separate task, with the label in the fileName field,
        // and existing ones go through syncContentFavAndLabel.
        if (createNewQuiz) {
            // task to edit quiz label
            Task contentLabelTask = new Task();
            contentLabelTask.setSpaceID(localSpaceId);
            contentLabelTask.setContentID(String.valueOf(quizContent.getLocalContentId()));
            contentLabelTask.setfileName(quizContent.getContentLabel());
            contentLabelTask.setType("EditContentLabel");
            contentLabelTask.setPriority(String.valueOf(System.currentTimeMillis()));
            if (ExecuteBind.mBoundService != null) {
                ExecuteBind.mBoundService.addTask(contentLabelTask);
            }
        } else {
            nav.syncContentFavAndLabel(String.valueOf(quizContent.getLocalContentId()), localSpaceId);
        }

    }

    /**
     * True when any content in the space has trimmed application type "quiz" and a trimmed name
     * exactly equal to quizName. The match is case-sensitive and quizName itself is not trimmed,
     * so "Quiz " never matches a stored "Quiz".
     */
    public boolean quizNameExists(String quizName, String localSpaceId) {
        LOG.debug(String.format("quizNameExists started %s, %s", quizName, localSpaceId));
        List<Content> contentsList = nav.getContentsByLocalParentId(localSpaceId);
        boolean result = false;
        for (int i = 0; i < contentsList.size(); i++) {
            if (contentsList.get(i).getApplicationType().trim().equals("quiz") && contentsList.get(i).getName().trim().equals(quizName)) {
                result = true;
                break;
            }
        }
        LOG.trace(String.format("quizNameExists ended with result: %s", result));
        return result;
    }

    /**
     * Same test, but the content whose local id equals localContentId is skipped. Renaming a quiz
     * to its own current name is therefore not a clash. Ids are compared as strings, ignoring
     * case.
     */
    public boolean quizNameExists(String quizName, String localSpaceId, String localContentId) {
        LOG.debug(String.format("quizNameExists started %s, %s, %s", quizName, localSpaceId, localContentId));
        List<Content> contentsList = nav.getContentsByLocalParentId(localSpaceId);
        boolean result = false;
        for (int i = 0; i < contentsList.size(); i++) {
            if (!localContentId.equalsIgnoreCase(String.valueOf(contentsList.get(i).getLocalContentId()))) {
                if (contentsList.get(i).getApplicationType().trim().equals("quiz") && contentsList.get(i).getName().trim().equals(quizName)) {
                    result = true;
                    break;
                }
            }
        }
        LOG.trace(String.format("quizNameExists ended with result: %s", result));
        return result;
    }

    /**
     * Grades the stored quiz answers and queues a "submitAnswers" task. Task fields carry other
     * values: contentID holds the content's getAnimation() value, fileName the rounded grade, link
     * the answers summary JSON, spaceID the count of ungraded questions, and parentSpaceID the
     * pass flag as "true" or "false". JSON errors are only printed and nothing is queued.
     */
    public void submitQuizAnswers(String localContentId) {
        try {
            String quizJson = getQuizJSON(localContentId);
            String answePsJson = this.getQuestionsAndAnswersJson(quizJson);
            org.json.JSONObject jsonObject = new JSONObject(quizJson);

            CurrentQuiz currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(jsonObject);
            double userTotalGrade = getUserTotalGradeInQuiz(currentQuiz);
            boolean passed = false;
            // A zero total skips the pass test and rounding, so passed stays false. Otherwise
            // passing needs total × passing score / 100; with total 20 and passing score 60, 12.0
            // passes and 11.5 fails.
            if (userTotalGrade != 0) {
                passed = (userTotalGrade >= (currentQuiz.getTotalGrade() * currentQuiz.getQuizPassingScore() / 100.0));

                // Locale.ENGLISH gives a "." decimal point that Double.valueOf can parse; "#.##"
                // keeps at most two decimals, so 7.456 becomes 7.46.
                DecimalFormat twoDForm = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
                twoDForm.applyPattern("#.##");
                userTotalGrade = Double.valueOf(twoDForm.format(userTotalGrade));
            }


            // number of ungraded questions
            int count = 0;
            // Counts type 5 questions and type 6 questions that are not automatically graded; the
            // cast assumes every type 6 question is a CompleteQuestion.
            for (int i = 0; i < currentQuiz.getQuestions().size(); i++) {
                if (currentQuiz.getQuestions().get(i).getType() == 5 || (currentQuiz.getQuestions().get(i).getType() == 6 && !((CompleteQuestion) currentQuiz.getQuestions().get(i)).isAutomaticallyGraded())) {
                    count++;
                }
            }

            LOG.debug(String.format("No. of ungraded questions: %d", count));
            LOG.debug(String.format("passed: %b", passed));
            LOG.debug(String.format("userTotalGrade: %f", userTotalGrade));
            LOG.debug(String.format("questionsAndAnswersJson: %s", answePsJson));

            // The content is looked up only after grading; its getAnimation() value, not the local
            // id, is sent as the task's content id.
            Content quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));

            Task userAnswersTask = new Task();
            userAnswersTask.setType("submitAnswers");
            userAnswersTask.setContentID(quizContent.getAnimation());
            userAnswersTask.setfileName(String.valueOf(userTotalGrade));
            userAnswersTask.setLink(answePsJson);
            userAnswersTask.setSpaceID(String.valueOf(count));
            userAnswersTask.setParentSpaceID(String.valueOf(passed));
            userAnswersTask.setPriority(String.valueOf(System.currentTimeMillis()));

            // Unlike publishQuiz, no attempt is made to start the services, so without a bound
            // service the submission is not queued.
            if (ExecuteBind.mBoundService != null) {
                ExecuteBind.mBoundService.addTask(userAnswersTask);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a JSON array with one object per question holding questionTitle, type, userScore,
     * grade and an "answers" array of display strings, plus autoGraded for COMPLETE questions. Any
     * question with no answer gets the localized noAnswer string as its only entry. On a
     * JSONException the questions built so far are returned, or "[]" if none were.
     */
    private String getQuestionsAndAnswersJson(String currentQuizJson) {
        JSONArray questionsArr = null;
        JSONArray answersArr = null;
        JSONArray newQuestionsArr = new JSONArray();
        JSONObject newQuestionObj = null;
        ArrayList<SequenceQuestion.SequenceAnswer> seqAnswers = null;
        SequenceQuestion.SequenceAnswer sequenceAnswer = null;
        ArrayList<MatchingQuestion.MatchingAnswer> matchingAnswers = null;
        MatchingQuestion.MatchingAnswer matchingAnswer = null;
        String noAnswer = ctx.getString(R.string.noAnswer);

        try {
            JSONObject currentQuiz = new JSONObject(currentQuizJson);
            questionsArr = currentQuiz.getJSONArray("Questions");

            for (int i = 0; i < questionsArr.length(); i++) {
                newQuestionObj = new JSONObject();
                answersArr = new JSONArray();
                int j;
                int count = 0;
                newQuestionObj.put("questionTitle", questionsArr.getJSONObject(i).get("QuestionTitle"));
                newQuestionObj.put("type", questionsArr.getJSONObject(i).get("Type"));
                newQuestionObj.put("userScore", questionsArr.getJSONObject(i).get("UserScore"));
                newQuestionObj.put("grade", questionsArr.getJSONObject(i).get("Grade"));

                // The cast requires "Type" to be held as an Integer; a type matching none of the
                // cases is still added with an empty answers array.
                switch ((int) questionsArr.getJSONObject(i).get("Type")) {
                    case QuestionBase.TRUE_FALSE:
                    case QuestionBase.SINGLE_CHOICE:
                    case QuestionBase.ESSAY:
                        // A blank answer or the text "null", which JSONObject.NULL prints as,
                        // counts as no answer.
                        if (questionsArr.getJSONObject(i).get("UserAnswer").toString().trim().isEmpty() || questionsArr.getJSONObject(i).get("UserAnswer").toString().trim().equals("null")) {
                            answersArr.put(noAnswer);
                        } else
                            answersArr.put(questionsArr.getJSONObject(i).get("UserAnswer"));
                        break;

                    case QuestionBase.MCQ:
                        if (questionsArr.getJSONObject(i).get("UserAnswer").toString().trim().isEmpty() || questionsArr.getJSONObject(i).get("UserAnswer").toString().trim().equals("null")) {
                            answersArr.put(noAnswer);
                        } else {
                            String userAnswersStr = questionsArr.getJSONObject(i).get("UserAnswer").toString();
                            // Each answer text is looked for whole, as a text may hold a comma.
                            JSONArray choices = questionsArr.getJSONObject(i).getJSONArray("Answers");
                            // Commas are added on both sides so a choice matches only as a whole
                            // entry: user answer "Red,Blue" matches choice "Blue" via
                            // ",Red,Blue,". Matches are listed in the order of the choices, not
                            // the order the user picked them.
                            for (j = 0; j < choices.length(); j++)
                                if (("," + userAnswersStr + ",").contains("," + choices.getJSONObject(j).get("Text") + ","))
                                    answersArr.put(choices.getJSONObject(j).get("Text"));
                        }
                        break;

                    case QuestionBase.SEQUENCE:
                        JSONArray arrSeq = questionsArr.getJSONObject(i).getJSONArray("Answers");
                        // A UserOrder of 0 marks an unplaced item; if every item has 0, the
                        // question is shown as unanswered. An empty list also gives noAnswer,
                        // since 0 equals the length 0.
                        seqAnswers = new ArrayList<>();
                        sequenceAnswer = new SequenceQuestion().new SequenceAnswer();
                        count = 0;

                        for (j = 0; j < arrSeq.length(); j++) {
                            sequenceAnswer = new SequenceQuestion().new SequenceAnswer();
                            sequenceAnswer.setText(arrSeq.getJSONObject(j).get("Text").toString());
                            sequenceAnswer.setCorrectOrder((int) arrSeq.getJSONObject(j).get("CorrectOrder"));
                            sequenceAnswer.setUserOrder((int) arrSeq.getJSONObject(j).get("UserOrder"));
                            seqAnswers.add(sequenceAnswer);
                            if ((int) arrSeq.getJSONObject(j).get("UserOrder") == 0) {
                                count++;
                            }
                        }

                        if (count == arrSeq.length()) {
                            answersArr.put(noAnswer);
                        } else {
                            // The texts are sorted with SequenceAnswer's seqAnswerComparator and
                            // listed in that order.
                            Collections.sort(seqAnswers, sequenceAnswer.seqAnswerComparator);
                            for (j = 0; j < seqAnswers.size(); j++) {
                                answersArr.put(seqAnswers.get(j).getText());
                            }
                        }
                        break;

                    case QuestionBase.COMPLETE:
                        // autoGraded is copied only for COMPLETE questions, alongside the common
                        // fields.
                        newQuestionObj.put("autoGraded", questionsArr.getJSONObject(i).get("AutoGraded"));
                        JSONArray arr = questionsArr.getJSONObject(i).getJSONArray("Answers");
                        for (j = 0; j < arr.length(); j++) {
                            // Only blanks with a non-blank UserAnswer are listed; if none are, the
                            // single noAnswer entry is used.
                            if (!arr.getJSONObject(j).get("UserAnswer").toString().trim().isEmpty()) {
                                answersArr.put(arr.getJSONObject(j).get("UserAnswer"));
                            }
                        }
                        if (answersArr.length() == 0) {
                            answersArr.put(noAnswer);
                        }
                        break;

                    case QuestionBase.MATCHING:
                        JSONArray arrFirstCol = questionsArr.getJSONObject(i).getJSONArray("FirstColumn");
                        JSONArray arrSecCol = questionsArr.getJSONObject(i).getJSONArray("SecondColumn");
                        matchingAnswers = new ArrayList<>();
                        matchingAnswer = new MatchingQuestion().new MatchingAnswer();
                        int count1 = 0;

                        for (j = 0; j < arrSecCol.length(); j++) {
                            matchingAnswer = new MatchingQuestion().new MatchingAnswer();
                            matchingAnswer.setText(arrSecCol.getJSONObject(j).get("Text").toString());
                            matchingAnswer.setCorrectOrder((int) arrSecCol.getJSONObject(j).get("CorrectOrder"));
                            matchingAnswer.setUserOrder((int) arrSecCol.getJSONObject(j).get("UserOrder"));
                            matchingAnswers.add(matchingAnswer);
                            // Matching items use -1, not 0, to mark an item the user did not
                            // place.
                            if ((int) arrSecCol.getJSONObject(j).get("UserOrder") == -1) {
                                count1++;
                            }
                        }
                        if (count1 == arrSecCol.length()) {
                            answersArr.put(noAnswer);
                        } else {
                            Collections.sort(matchingAnswers, matchingAnswer.matchAnswerComparator);
                            for (j = 0; j < matchingAnswers.size(); j++) {
                                // After sorting, the j-th first-column entry is paired with the
                                // j-th sorted second-column text, such as "A : x". If the first
                                // column is shorter, get(j) throws JSONException and the partial
                                // result is returned.
                                answersArr.put(arrFirstCol.get(j) + " : " + matchingAnswers.get(j).getText());
                            }
                        }
                        break;

                }

                // The answers array is attached after the switch, so every question object gets an
                // "answers" key.
                newQuestionObj.put("answers", answersArr);
                newQuestionsArr.put(newQuestionObj);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newQuestionsArr.toString();
    }

    /**
     * Returns the quiz JSON text for a local content id, or an empty string for a null or empty
     * id. It rebuilds the quiz directory from the stored name and id and picks the first .txt
     * without "_meta". Conceal writes a copy to a hidden ".encrypted" file in that directory; the
     * copy is read if it exists, otherwise the original file. Every line gets a trailing '\n', and
     * read errors leave whatever was read so far.
     */
    public String getQuizJSON(String localContentId) {
        String result;

        String json = "";
        if (localContentId != null && !localContentId.equals("")) {
            Content quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
            String path = Environment.getExternalStorageDirectory().toString()
                    .concat("/").concat(ctx.getString(R.string.app_name))
                    .concat("/").concat(BuddyPreferences.getUserName())
                    .concat("/").concat(quizContent.getName())
                    .concat(String.valueOf(quizContent.getLocalContentId()))
                    .concat("unzipped/");
            LOG.error("path " + path);
            File dir = new File(path);
            String[] filesInDirectory = dir.list();
            // Loop to locate the quiz json txt file
            if (filesInDirectory != null) {
                for (int i = 0; i < filesInDirectory.length; i++) {
                    if (filesInDirectory[i].endsWith(".txt") && !filesInDirectory[i].contains("_meta")) {
                        LOG.debug("found " + filesInDirectory[i]); // quiz json txt file found
                        path = path.concat(filesInDirectory[i]);
                        break;
                    }
                }
            }

            // The copy sits inside the quiz directory and is deleted in the finally block, so it
            // lasts only for this read.
            File decryptedQuizFile = new File(dir.getPath() + "/.encrypted");
            Conceal.decryptFilesRecursiveExternalDir(new File(path), this.ctx, decryptedQuizFile.getPath());

            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            try {
                if (decryptedQuizFile != null && decryptedQuizFile.exists()) {
                    br = new BufferedReader(new FileReader(decryptedQuizFile));
                } else {
                    // When no .txt file was found, path is still the directory; FileReader then
                    // throws, which is caught, and the result is empty.
                    br = new BufferedReader(new FileReader(path));
                }

                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }

                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(br);
                // Deletion runs on both success and failure; its result is only logged.
                boolean deleted = decryptedQuizFile.delete();
                Log.d("QuizManager", "decryptedQuizFile deleted? " + deleted);
            }
            LOG.debug("json length: " + text.length());
            json = text.toString();
        }
        result = json;
        return result;
    }

    /**
     * Sums each question's user score; a quiz with no questions gives 0.
     */
    public double getUserTotalGradeInQuiz(CurrentQuiz currentQuiz) {
        double totalGrade = 0;
        for (int i = 0; i < currentQuiz.getQuestions().size(); i++) {
            totalGrade += currentQuiz.getQuestions().get(i).getUserScore();
        }

        LOG.debug(String.format("getUserTotalGradeInQuiz ended with totalGrade: %f", totalGrade));
        return totalGrade;
    }

    /**
     * Adds or replaces a question in the quiz JSON kept in BuddyPreferences, starting a new quiz
     * when none is stored. A new question gets order equal to the current count, so with three
     * questions it gets order 3 and goes last. In edit mode the edited question's order is used as
     * the list position, so orders must match list positions and editedQuestion must not be null.
     * Parse errors are logged and nothing is stored.
     */
    public void addQuestionToCurrentQuiz(QuestionBase question, QuestionBase editedQuestion, boolean editMode) {
        CurrentQuiz currentQuiz;
        try {
            if (BuddyPreferences.getCurrentQuiz().isEmpty()) {
                currentQuiz = new CurrentQuiz();
            } else {
                currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
            }

            if (!editMode) {
                question.setOrder(currentQuiz.getQuestions().size());
                currentQuiz.getQuestions().add(question);
            } else {
                question.setOrder(editedQuestion.getOrder());
                // remove old question and insert the new quesiton at the same order
                currentQuiz.getQuestions().remove(editedQuestion.getOrder());
                currentQuiz.getQuestions().add(editedQuestion.getOrder(), question);
            }

            // The whole quiz is serialized and written back; BuddyPreferences is the only copy the
            // editor and the save read from.
            String currentQuizStr = CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString();
            BuddyPreferences.setCurrentQuiz(currentQuizStr);
        } catch (JSONException e) {
            LOG.error("Error parsing currentQuiz json ", e);
        }
    }

    /**
     * True while the deadline has not passed; compareTo > 0 means strictly after, so a time equal
     * to the deadline is still valid. Without time lock only the device clock is used. With time
     * lock, a device time past the deadline is rechecked against the MintTimeUtils cloud time:
     * with deadline 1000, device 1500 and cloud 900 the result is true.
     */
    public boolean IsValidSubmissionDeadline(long submissionDeadline) {
        boolean result = false;
        Date now = new Date(System.currentTimeMillis());
        LOG.debug("Date Now : " + now.toString());
        Date mintCloudDate = new Date(MintTimeUtils.getMintCloud_Calendar_InMillis());
        LOG.debug("Date mintCloud : " + mintCloudDate.toString());
        LOG.debug("now: " + now.toString());
        Date submissDate = new Date(submissionDeadline);
        LOG.debug("submission date and time: " + submissDate.toString());
        if (BuddyPreferences.isTimeLock_User()) {
            if (now.compareTo(new Date(submissionDeadline)) > 0) {

                LOG.trace("Invalid Date - Check using Cloud Calendar");
                if (mintCloudDate.compareTo(new Date(submissionDeadline)) > 0) {
                    result = false;
                    LOG.trace("Invalid Date - user can open the Quiz and see Model answer");
                } else {
                    result = true;
                    LOG.trace("a Valid Date - user have to take the quiz and answer it, No model Answer");
                }

            } else {
                result = true;
                LOG.trace("valid Date");
            }

        } else {
            if (now.compareTo(new Date(submissionDeadline)) > 0) {
                // invalid
                LOG.trace("Invalid Date");
            } else {
                result = true;
                LOG.trace("valid Date");
            }

        }
        return result;
    }

    /**
     * Mirror of the deadline check for the start: valid once the start is not after the current
     * time. With time lock, a start after the device clock is rechecked against the cloud time and
     * allowed if the cloud time has reached it.
     */
    public boolean isValidStartDate(long startDate) {

        boolean result = false;
        Date now = new Date(System.currentTimeMillis());
        LOG.debug("Date Now : " + now.toString());
        Date mintCloudDate = new Date(MintTimeUtils.getMintCloud_Calendar_InMillis());
        LOG.debug("Date mintCloud : " + mintCloudDate.toString());
        LOG.debug("now: " + now.toString());
        Date startDateTime = new Date(startDate);
        LOG.debug("start date and time: " + startDateTime.toString());

        if (BuddyPreferences.isTimeLock_User()) {
            if (new Date(startDate).compareTo(now) > 0) {
                LOG.trace("Invalid Date - Check using Cloud Calendar");
                if (new Date(startDate).compareTo(mintCloudDate) > 0) {
                    result = false;
                    LOG.trace("Invalid Date - user can not open the Quiz");
                } else {
                    result = true;
                    LOG.trace("a Valid Date - user have to take the quiz and answer it, No model Answer");
                }

            } else {
                result = true;
                LOG.trace("valid Date");
            }

        } else {
            if (new Date(startDate).compareTo(now) > 0) {
                LOG.trace("Invalid Date");
            } else {
                result = true;
                LOG.trace("valid Date");
            }

        }

        return result;
    }

    /**
     * True when the quiz directory lists a name containing "_meta" and holds more than one entry.
     * For example "Quiz12.txt" with "Quiz12_meta.txt" gives true, while a lone "_meta" file or a
     * missing directory gives false. The path is rebuilt from the stored name and local id, and a
     * non-numeric id throws NumberFormatException.
     */
    public boolean isCreatedFromQuizTool(String localContentId) {
        boolean result = false;
        Content quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
        String jsonFilePath = Environment.getExternalStorageDirectory().toString()
                .concat("/").concat(ctx.getString(R.string.app_name))
                .concat("/").concat(BuddyPreferences.getUserName())
                .concat("/").concat(quizContent.getName())
                .concat(String.valueOf(quizContent.getLocalContentId()))
                .concat("unzipped/");
        LOG.error("jsonFilePath: " + jsonFilePath);
        File directory = new File(jsonFilePath);
        LOG.error("dir: " + directory.getAbsolutePath());
        String[] filesInDirectory = directory.list();
        // check if quiz was created from quiz tool
        if (filesInDirectory != null) {
            for (int i = 0; i < filesInDirectory.length; i++) {
                if (filesInDirectory[i].contains("_meta") && filesInDirectory.length > 1) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Closes a stream if present and ignores close errors, so cleanup in finally blocks cannot
     * replace the method's result.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
