package com.CalviTia.Quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Activities.ReaderChooseLabelPopup;
import com.CalviTia.Activities.ReaderChooseSpacePopup;
import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.Activities.SpaceSettingsActivity;
import com.CalviTia.AppTest;
import com.CalviTia.Entities.Content;
import com.CalviTia.Managers.UserAccountManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class QuizJobsTest extends AppTest {

	private static int spaces = 500000;

	/** A space of the teacher on the server, shared with the groups given, and its local row. */
	public static String space(Store.User owner, int... groups) throws Exception {
		Store.Space s = new Store.Space();
		s.id = ++spaces;
		s.ownerId = owner.id;
		s.name = "Maths" + s.id;
		s.timestamp = System.currentTimeMillis();
		for (int g : groups) {
			s.groupShares.put(g, 6204L);
		}
		s.parentId = owner.mySpaces;
		server().store().spaces.put(s.id, s);
		return String.valueOf(synced(s.id).getLocalSpaceId());
	}

	/** The next activity of that class the app starts (others, like MainActivity's return, are skipped). */
	Intent started(Class<?> activity) throws Exception {
		return started(app, activity);
	}

	public static Intent started(Application app, Class<?> activity) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(activity.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The text the user sees in that view. */
	public static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void grade(Activity a, int pickerId, int grade) {
		NumberPicker p = a.findViewById(pickerId);
		p.setValue(grade);
		shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, grade);
	}

	/** The editor of a new quiz in the space, after its settings screen took the name. */
	private ActivityController<QuizEditorActivity> newQuiz(String localSpace, String name) {
		ActivityController<QuizEditorActivity> c = Robolectric.buildActivity(QuizEditorActivity.class,
				new Intent().putExtra("spaceID", localSpace).putExtra("quizLabel", "").putExtra("quizMode", 1))
				.setup();
		Intent settings = shadowOf(c.get()).getNextStartedActivity();
		QuizSettingsActivity s = Robolectric.buildActivity(QuizSettingsActivity.class, settings).setup().get();
		((EditText) s.findViewById(R.id.etQuizName)).setText(name);
		((NumberPicker) s.findViewById(R.id.npQuizTime)).setValue(30);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.setTimeInMillis(System.currentTimeMillis() + 86400000L);
		((DatePicker) s.findViewById(R.id.dPSubDeadline)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		s.findViewById(R.id.switchDisplayResults).performClick();
		s.onSettingsDoneClick(null);
		assertTrue(s.isFinishing());
		c.pause().resume();
		return c;
	}

	private static void addQuestion(QuizEditorActivity e, int radio, String title, int gradePicker, int grade) {
		e.findViewById(R.id.btnAddQ).performClick();
		e.findViewById(radio).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) e.findViewById(R.id.editTextQTitle)).setText(title);
		if (gradePicker != 0) {
			grade(e, gradePicker, grade);
		}
	}

	@Test
	public void q1_createQuizWithQuestionsIsSavedLocally() throws Exception {
		String localSpace = space(signedIn(2));
		QuizEditorActivity e = newQuiz(localSpace, "Colours").get();

		addQuestion(e, R.id.radioTrueFalse, "The sky is blue", R.id.numberPickerQGrade, 10);
		e.findViewById(R.id.radioTrue).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioEssay, "Describe a rainbow", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioSingleChoice, "Warm colour", R.id.singleChoiceGradePicker, 5);
		LinearLayout answers = rows(e, R.id.singleChoiceAddAnswerBtn, R.id.singleChoiceLayout, 0, "red", "blue");
		((LinearLayout) answers.getChildAt(0)).getChildAt(1).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioSeq, "Rainbow order", R.id.npSequenceGrade, 5);
		rows(e, R.id.btnSeqAddAnswer, R.id.LayoutSeqAnswers, 0, "red", "orange");
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioMatching, "Match", R.id.npMatchQGrade, 10);
		rows(e, R.id.btnMatchInsertPair, R.id.layoutMatch, 1, "sky", "blue", "grass", "green");
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioMCQ, "Primary colours", 0, 0);
		answers = rows(e, R.id.MCQAddAnswerBtn, R.id.MCQLayout, 0, "red", "green");
		for (int i = 0; i < 2; i++) {
			((EditText) ((LinearLayout) answers.getChildAt(i)).getChildAt(4)).setText("5");
		}
		((LinearLayout) answers.getChildAt(0)).getChildAt(1).performClick();
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnAddQ).performClick();
		e.findViewById(R.id.radioComplete).performClick();
		ShadowLooper.idleMainLooper();
		EditText title = e.findViewById(R.id.etCompleteQTitle);
		title.setText("Earth has  moon, Mars has  moons");
		e.findViewById(R.id.switchAutoGraded).performClick();
		title.setSelection(26);
		e.findViewById(R.id.btnInsertBlank).performClick();
		title.setSelection(10);
		e.findViewById(R.id.btnInsertBlank).performClick();
		e.findViewById(R.id.btnInsertBlank).performClick();
		rows(e, 0, R.id.LayoutCompleteBlanks, 1, "2", "1", "0");
		answers = rows(e, 0, R.id.LayoutCompleteBlanks, 2, "2", "3", "4");
		((LinearLayout) answers.getChildAt(2)).getChildAt(3).performClick();
		assertEquals("5", text(e, R.id.txtCompleteQGrade));
		e.onSaveQuestionClick(null);
		assertEquals("7", text(e, R.id.txtNoOfQuestions));
		assertEquals("60", text(e, R.id.txtTotalGrade));

		e.findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(e.getString(R.string.quiz_saved_sucess), ShadowToast.getTextOfLatestToast());
		assertTrue(e.isFinishing());
		String id = String.valueOf(Navigator.getInstance(app).getContentsByLocalParentId(localSpace).get(0)
				.getLocalContentId());
		CurrentQuiz quiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(new QuizManager(app).getQuizJSON(id)));
		assertEquals("Colours", quiz.getQuizName());
		int[] types = { 1, 5, 3, 4, 7, 2, 6 };
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], quiz.getQuestions().get(i).getType());
		}
		assertEquals(1, ((SequenceQuestion) quiz.getQuestions().get(3)).getAnswers().get(1).getCorrectOrder());
		assertEquals(-5, ((MultipleChoiceQuestion) quiz.getQuestions().get(5)).getAnswers().get(1).getGrade());
		assertEquals("Earth has __field2__ moon, Mars has __field1__ moons", quiz.getQuestions().get(6).getQuestionTitle());
	}

	@Test
	public void q1_completeQuestionTurnedToManualGradingTakesAGradeFromThePicker() throws Exception {
		QuizEditorActivity e = newQuiz(space(signedIn(2)), "Blanks").get();
		e.findViewById(R.id.btnAddQ).performClick();
		e.findViewById(R.id.radioComplete).performClick();
		ShadowLooper.idleMainLooper();
		EditText title = e.findViewById(R.id.etCompleteQTitle);
		title.setText("Earth has  moon");
		e.findViewById(R.id.switchAutoGraded).performClick();
		title.setSelection(10);
		e.findViewById(R.id.btnInsertBlank).performClick();
		e.findViewById(R.id.btnInsertBlank).performClick();
		rows(e, 0, R.id.LayoutCompleteBlanks, 1, "1", "one");
		LinearLayout blanks = rows(e, 0, R.id.LayoutCompleteBlanks, 2, "5", "5");
		((LinearLayout) blanks.getChildAt(1)).getChildAt(3).performClick();
		e.findViewById(R.id.switchAutoGraded).performClick();
		assertTrue(e.findViewById(R.id.npCompleteQGrade).isEnabled());
		grade(e, R.id.npCompleteQGrade, 4);
		e.onSaveQuestionClick(null);
		assertEquals("1", text(e, R.id.txtNoOfQuestions));
		assertEquals("4", text(e, R.id.txtTotalGrade));
	}

	/** Fills the panel's answer rows in order (adding rows as needed), texts going into the row's fields from first. */
	private static LinearLayout rows(Activity e, int add, int layout, int first, String... texts) {
		LinearLayout l = e.findViewById(layout);
		int perRow = layout == R.id.layoutMatch ? 2 : 1;
		for (int i = 0; i < texts.length / perRow; i++) {
			if (l.getChildCount() <= i) {
				e.findViewById(add).performClick();
			}
			for (int k = 0; k < perRow; k++) {
				((EditText) ((LinearLayout) l.getChildAt(i)).getChildAt(first + k)).setText(texts[i * perRow + k]);
			}
		}
		return l;
	}

	/** A quiz (true/false 10, essay 20) made in the editor and published through the space and label popups. */
	Store.Quiz published(String localSpace, String name) throws Exception {
		online();
		startQueues();
		QuizEditorActivity e = newQuiz(localSpace, name).get();
		addQuestion(e, R.id.radioTrueFalse, "The sky is blue", R.id.numberPickerQGrade, 10);
		e.findViewById(R.id.radioTrue).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioEssay, "Why?", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnPublishQuiz).performClick();
		ReaderChooseSpacePopup spaces = Robolectric
				.buildActivity(ReaderChooseSpacePopup.class, shadowOf(e).getNextStartedActivity()).setup().get();
		// Spaces of earlier tests stay in the database: lay out every row so this one shows.
		ExpandableListView rows = spaces.findViewById(R.id.expListReaderSpaces);
		rows.layout(0, 0, 1000, 100000);
		spaces.onNextClick(null);
		ReaderChooseLabelPopup labels = Robolectric
				.buildActivity(ReaderChooseLabelPopup.class, started(ReaderChooseLabelPopup.class)).setup().get();
		((EditText) labels.findViewById(R.id.etNewLabel)).setText("Tests");
		labels.onDoneClick(null);
		ShadowLooper.idleMainLooper();
		assertTrue(e.isFinishing());
		waitFor("quiz on the server", () -> quizNamed(name) != null);
		Navigator nav = Navigator.getInstance(app);
		waitFor("published", () -> nav.getContentsByLocalParentId(localSpace).stream()
				.anyMatch(c -> c.getName().equals(name) && "true".equals(c.getContentStatus())));
		Store.Quiz q = quizNamed(name);
		waitFor("label sent", () -> server().store().spaceContents.values().stream()
				.anyMatch(sc -> sc.contentId == q.contentId && sc.label.equals("Tests")));
		return q;
	}

	static Store.Quiz quizNamed(String name) {
		for (Store.Quiz q : server().store().quizzes.values()) {
			if (q.name.equals(name)) {
				return q;
			}
		}
		return null;
	}

	@Test
	public void q5_publishQuizCreatesItOnServerAndKeepsItsId() throws Exception {
		String localSpace = space(signedIn(2), 3);
		Store.Quiz q = published(localSpace, "Sky");
		assertEquals(30, q.totalGrade);
		Navigator nav = Navigator.getInstance(app);
		assertEquals(String.valueOf(q.id), nav.getContentsByLocalParentId(localSpace).get(0).getAnimation());
	}

	@Test
	public void q6_studentTakesQuizAndSeesResults() throws Exception {
		String localSpace = space(signedIn(2), 3);
		Navigator nav = Navigator.getInstance(app);
		Store.Quiz q = published(localSpace, "Sky" + localSpace);
		Store.Space s = server().store().spaces.get(q.spaceId);
		waitFor("label's time kept", () -> nav.getSpaceByLocalID(Integer.parseInt(localSpace)).getSpaceTimeStamp()
				.equals(String.valueOf(s.timestamp))); // the teacher's last step
		new UserAccountManager(app).deleteUserAccount(); // as SignIn does when another user signs in
		Store.User student = signedIn(3);
		String mine = String.valueOf(synced(s.id).getLocalSpaceId());
		// The pupil turns on the space's auto-download, then browses it.
		Robolectric.buildActivity(SpaceSettingsActivity.class, new Intent().putExtra("spaceID", mine)).setup().get()
				.findViewById(R.id.checkDownloadAutomatically).performClick();
		Robolectric.buildActivity(SpaceBrowseExpandableActivity.class, new Intent().putExtra("spaceID", mine)).setup();
		// downloaded, and the queue idle again (encrypting the quiz is its last step)
		waitFor("downloaded", () -> ExecuteBind.mBoundDownloadService.thread.getState() == Thread.State.WAITING
				&& nav.getContentsByLocalParentId(mine).stream().anyMatch(c -> "true".equals(c.getContentStatus().trim())));
		String id = String.valueOf(nav.getContentsByLocalParentId(mine).get(0).getLocalContentId());
		Intent open = new QuizManager(app).openQuiz(id, mine, "Tests");
		QuizIntroductionPage intro = Robolectric.buildActivity(QuizIntroductionPage.class, open).setup().get();
		assertEquals("2", text(intro, R.id.quiz_introduction_tvNoOfQuestions));
		assertEquals("00:30", text(intro, R.id.quiz_introduction_tvQuizTime));
		intro.findViewById(R.id.quiz_introduction_btnStart).performClick();
		QuizViewerActivity v = Robolectric.buildActivity(QuizViewerActivity.class, started(QuizViewerActivity.class))
				.setup().get();
		v.findViewById(R.id.radioTrueViewer).performClick();
		v.findViewById(R.id.btnNextQ).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) v.findViewById(R.id.etEssayAnswer)).setText("Light scatters");
		v.findViewById(R.id.btnSubmitAnswers).performClick();
		waitFor("answer stored", () -> q.answers.containsKey(student.id));
		Store.QuizAnswer a = q.answers.get(student.id);
		assertEquals(10.0, a.score, 0);
		assertEquals(1, a.ungraded);
		assertTrue(a.detailedAnswer.contains("Light scatters"));
		QuizResultsPage results = Robolectric.buildActivity(QuizResultsPage.class, started(QuizResultsPage.class))
				.setup().get();
		assertEquals("10.0/30", text(results, R.id.txtQuizTotalResult));
		assertEquals("1", text(results, R.id.txtToBeGradedQuestionsNo));
	}

	@Test
	public void q6_pickedAnswerHoldingACommaScoresAndStaysPicked() throws Exception {
		String localSpace = space(signedIn(2));
		QuizEditorActivity e = newQuiz(localSpace, "Capitals").get();
		addQuestion(e, R.id.radioMCQ, "Capital of France", 0, 0);
		LinearLayout answers = rows(e, R.id.MCQAddAnswerBtn, R.id.MCQLayout, 0, "Paris, France", "Rome");
		for (int i = 0; i < 2; i++) {
			((EditText) ((LinearLayout) answers.getChildAt(i)).getChildAt(4)).setText("5");
		}
		((LinearLayout) answers.getChildAt(0)).getChildAt(1).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioEssay, "Why?", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnSaveQuiz).performClick();
		String id = String.valueOf(Navigator.getInstance(app).getContentsByLocalParentId(localSpace).get(0)
				.getLocalContentId());
		// The quiz taken, as its introduction page opens the viewer.
		QuizViewerActivity v = Robolectric.buildActivity(QuizViewerActivity.class, new Intent().putExtra("contentID", id)
				.putExtra("localContentId", id).putExtra("quizMode", QuizManager.MODE_TAKE_QUIZ)).setup().get();
		LinearLayout picks = v.findViewById(R.id.MCQViewerLayout);
		((LinearLayout) picks.getChildAt(0)).getChildAt(0).performClick();
		v.onNextQuestionClick(null);
		ShadowLooper.idleMainLooper();
		CurrentQuiz quiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		assertEquals(5, quiz.getQuestions().get(0).getUserScore(), 0);
		v.onPrevQuestionClick(null);
		ShadowLooper.idleMainLooper();
		picks = v.findViewById(R.id.MCQViewerLayout);
		assertTrue(((CheckBox) ((LinearLayout) picks.getChildAt(0)).getChildAt(0)).isChecked());
	}

	private static ListView questions(QuizEditorActivity e) {
		ListView l = e.findViewById(R.id.ListViewQuizQuestions);
		l.measure(0, 0);
		l.layout(0, 0, 1000, 2000);
		return l;
	}

	@Test
	public void q3_editAndDeleteQuestions() throws Exception {
		QuizEditorActivity e = newQuiz(space(signedIn(2)), "Edits").get();
		addQuestion(e, R.id.radioTrueFalse, "Grass is red", R.id.numberPickerQGrade, 10);
		e.findViewById(R.id.radioFalse).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioEssay, "Describe grass", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);

		ListView l = questions(e);
		l.performItemClick(l.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, e.findViewById(R.id.layoutQTypes).getVisibility());
		((EditText) e.findViewById(R.id.editTextQTitle)).setText("Grass is green");
		e.findViewById(R.id.radioTrue).performClick();
		e.onSaveQuestionClick(null);
		l = questions(e);
		assertEquals("Grass is green", text(l.getChildAt(0), R.id.txtQuestionTitleQuiz));

		e.findViewById(R.id.btnDeleteQ).performClick();
		e.findViewById(R.id.btnConfirmDelete).performClick();
		assertEquals(e.getString(R.string.mustChooseQ), ShadowToast.getTextOfLatestToast());
		questions(e).getChildAt(0).findViewById(R.id.checkboxDelete).performClick();
		e.findViewById(R.id.btnConfirmDelete).performClick();
		assertEquals("1", text(e, R.id.txtNoOfQuestions));
		assertEquals("20", text(e, R.id.txtTotalGrade));
		CurrentQuiz left = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(BuddyPreferences.getCurrentQuiz()));
		assertEquals("Describe grass", left.getQuestions().get(0).getQuestionTitle());
		assertEquals(0, left.getQuestions().get(0).getOrder());
	}

	@Test
	public void q3_questionWithoutTitleGradeOrAnswerIsRefused() throws Exception {
		QuizEditorActivity e = newQuiz(space(signedIn(2)), "Refusals").get();
		addQuestion(e, R.id.radioTrueFalse, "", R.id.numberPickerQGrade, 10);
		e.onSaveQuestionClick(null);
		assertEquals(e.getString(R.string.qTitleEmpty), ShadowToast.getTextOfLatestToast());
		((EditText) e.findViewById(R.id.editTextQTitle)).setText("Snow is white");
		grade(e, R.id.numberPickerQGrade, 0);
		e.onSaveQuestionClick(null);
		assertEquals(e.getString(R.string.qGradeEmpty), ShadowToast.getTextOfLatestToast());
		grade(e, R.id.numberPickerQGrade, 5);
		e.onSaveQuestionClick(null);
		assertEquals(e.getString(R.string.mustChooseAns), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void q4_previewShowsQuestionsWithoutSubmit() throws Exception {
		String localSpace = space(signedIn(2));
		QuizEditorActivity e = newQuiz(localSpace, "Look").get();
		addQuestion(e, R.id.radioEssay, "Sea::<eq>sqrt2</eq>", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnQuizPreview).performClick();
		QuizViewerActivity v = Robolectric.buildActivity(QuizViewerActivity.class, started(QuizViewerActivity.class))
				.setup().get();
		assertEquals(View.GONE, v.findViewById(R.id.btnSubmitAnswers).getVisibility());
		assertTrue(shadowOf((WebView) v.findViewById(R.id.webRender)).getLastLoadDataWithBaseURL().data.contains("\\\\sqrt2"));
		assertEquals("Look", text(v, R.id.quizViewerTitle));
	}

	@Test
	public void q4_previewKeepsWordsThatHoldAMathName() throws Exception {
		QuizEditorActivity e = newQuiz(space(signedIn(2)), "Words").get();
		addQuestion(e, R.id.radioEssay, "Move the fractions over::<eq>sqrt2</eq>", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnQuizPreview).performClick();
		QuizViewerActivity v = Robolectric.buildActivity(QuizViewerActivity.class, started(QuizViewerActivity.class))
				.setup().get();
		String page = shadowOf((WebView) v.findViewById(R.id.webRender)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Move the fractions over") && page.contains("\\\\sqrt2"));
	}

	@Test
	public void q2_settingsRenameSavedQuiz() throws Exception {
		String localSpace = space(signedIn(2));
		QuizEditorActivity e = newQuiz(localSpace, "Draft").get();
		addQuestion(e, R.id.radioEssay, "Describe the moon", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		e.findViewById(R.id.btnSaveQuiz).performClick();
		String id = String.valueOf(Navigator.getInstance(app).getContentsByLocalParentId(localSpace).get(0)
				.getLocalContentId());

		ActivityController<QuizEditorActivity> c = Robolectric
				.buildActivity(QuizEditorActivity.class, new QuizManager(app).openQuiz(id, localSpace, "")).setup();
		c.get().findViewById(R.id.btnQuizSetting).performClick();
		QuizSettingsActivity s = Robolectric.buildActivity(QuizSettingsActivity.class, started(QuizSettingsActivity.class))
				.setup().get();
		EditText name = s.findViewById(R.id.etQuizName);
		assertEquals("Draft", name.getText().toString());
		name.setText("Final");
		s.onSettingsDoneClick(null);
		c.pause().resume();
		assertEquals("Final", text(c.get(), R.id.txtQuizTitle));
		c.get().findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(c.get().getString(R.string.quiz_saved_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals("Final", Navigator.getInstance(app).getContentByLocalID(Integer.parseInt(id)).getName());
		assertTrue(new QuizManager(app).getQuizJSON(id).contains("Describe the moon"));
	}

	@Test
	public void q7_modelAnswersThenEditAfterPublishAsNewQuiz() throws Exception {
		String localSpace = space(signedIn(2), 3);
		published(localSpace, "Model");
		String id = String.valueOf(Navigator.getInstance(app).getContentsByLocalParentId(localSpace).get(0)
				.getLocalContentId());
		QuizViewerActivity v = Robolectric
				.buildActivity(QuizViewerActivity.class, new QuizManager(app).openQuiz(id, localSpace, "Tests")).setup()
				.get();
		assertTrue(((RadioButton) v.findViewById(R.id.radioTrueViewer)).isChecked());

		v.findViewById(R.id.btnEditQuiz).performClick();
		ActivityController<QuizEditorActivity> c = Robolectric.buildActivity(QuizEditorActivity.class,
				started(QuizEditorActivity.class)).setup();
		QuizEditorActivity e = c.get();
		assertEquals("2", text(e, R.id.txtNoOfQuestions));
		e.findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(e.getString(R.string.please_change_quizname), ShadowToast.getTextOfLatestToast());
		e.findViewById(R.id.btnQuizSetting).performClick();
		QuizSettingsActivity s = Robolectric.buildActivity(QuizSettingsActivity.class, started(QuizSettingsActivity.class))
				.setup().get();
		((EditText) s.findViewById(R.id.etQuizName)).setText("Model 2");
		s.onSettingsDoneClick(null);
		c.pause().resume();
		e.findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(e.getString(R.string.quiz_saved_sucess), ShadowToast.getTextOfLatestToast());
		List<Content> quizzes = Navigator.getInstance(app).getContentsByLocalParentId(localSpace);
		assertEquals(2, quizzes.size());
		assertEquals("Model", Navigator.getInstance(app).getContentByLocalID(Integer.parseInt(id)).getName());
	}

	@Test
	public void q7_previewOfRenamedQuizAfterPublishSavesItAsNewAndKeepsEditing() throws Exception {
		String localSpace = space(signedIn(2), 3);
		published(localSpace, "Peek");
		String id = String.valueOf(Navigator.getInstance(app).getContentsByLocalParentId(localSpace).get(0)
				.getLocalContentId());
		Robolectric.buildActivity(QuizViewerActivity.class, new QuizManager(app).openQuiz(id, localSpace, "Tests"))
				.setup().get().findViewById(R.id.btnEditQuiz).performClick();
		ActivityController<QuizEditorActivity> c = Robolectric.buildActivity(QuizEditorActivity.class,
				started(QuizEditorActivity.class)).setup();
		QuizEditorActivity e = c.get();
		e.findViewById(R.id.btnQuizSetting).performClick();
		QuizSettingsActivity s = Robolectric.buildActivity(QuizSettingsActivity.class, started(QuizSettingsActivity.class))
				.setup().get();
		((EditText) s.findViewById(R.id.etQuizName)).setText("Peek 2");
		s.onSettingsDoneClick(null);
		c.pause().resume();
		e.findViewById(R.id.btnQuizPreview).performClick();
		assertFalse(e.isFinishing());
		String copy = started(QuizViewerActivity.class).getStringExtra("contentID");
		assertEquals("Peek 2", Navigator.getInstance(app).getContentByLocalID(Integer.parseInt(copy)).getName());
		e.findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(2, Navigator.getInstance(app).getContentsByLocalParentId(localSpace).size());
	}
}
