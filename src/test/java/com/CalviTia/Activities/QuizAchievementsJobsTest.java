package com.CalviTia.Activities;

import static com.CalviTia.Quiz.QuizJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.ChooseListtem;
import com.CalviTia.Managers.UserAccountManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Quiz.QuizJobsTest;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.Store;

/** Achievements, quiz details, grading and assignments (Q8-Q12), with a quiz a student answered. */
public class QuizAchievementsJobsTest extends AppTest {

	private Store.User teacher;
	private Store.User student;
	private Store.Quiz quiz;
	private String localSpace;

	/** What the viewer sends with AnswerQuiz: true/false right (10), essay waiting for a grade (20). */
	private static final String DETAILED = "[{\"questionTitle\":\"The sky is blue\",\"type\":1,\"userScore\":10,"
			+ "\"grade\":10,\"answers\":[\"true\"]},{\"questionTitle\":\"Why?\",\"type\":5,\"userScore\":0,"
			+ "\"grade\":20,\"answers\":[\"Light scatters\"]}]";

	@Before
	public void answeredQuiz() throws Exception {
		online();
		student = signedIn(3);
		teacher = signedIn(2);
		localSpace = QuizJobsTest.space(teacher);
		quiz = new Store.Quiz();
		quiz.id = 600000 + Integer.parseInt(localSpace);
		quiz.name = "Rainbow" + localSpace;
		quiz.totalGrade = 30;
		quiz.passingScore = 50;
		quiz.weight = 50;
		quiz.spaceId = Integer.parseInt(
				Navigator.getInstance(app).getSpaceByLocalID(Integer.parseInt(localSpace)).getServerSpaceId());
		server().store().spaces.get(quiz.spaceId).userShares.put(student.id, 6204L);
		Store.QuizAnswer a = new Store.QuizAnswer();
		a.userId = student.id;
		a.score = 10;
		a.detailedAnswer = DETAILED;
		a.ungraded = 1;
		quiz.answers.put(student.id, a);
		server().store().quizzes.put(quiz.id, quiz);
	}

	private static <A extends Activity> A open(Class<A> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	private static ListView list(Activity a, int id) throws Exception {
		ListView l = a.findViewById(id);
		waitFor("rows", () -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		l.measure(0, 0);
		l.layout(0, 0, 1000, 2000);
		return l;
	}

	private ListView achievements() throws Exception {
		return list(open(AchievementsNewActivity.class,
				new Intent(app, AchievementsNewActivity.class).putExtra("spaceID", localSpace)), R.id.listview_achievements_quizzes);
	}

	/** Achievements of the space, then the quiz's row. */
	private QuizDetailsView details() throws Exception {
		ListView quizzes = achievements();
		quizzes.performItemClick(quizzes.getChildAt(0), 0, 0);
		return open(QuizDetailsView.class, QuizJobsTest.started(app, QuizDetailsView.class));
	}

	@Test
	public void q8_spaceAchievementsListQuizWithItsTakers() throws Exception {
		View row = achievements().getChildAt(0);
		assertEquals(quiz.name, text(row, R.id.txtQuizName));
		assertEquals("1/1", text(row, R.id.txtQuizTaken));
		assertEquals("0 %", text(row, R.id.txtUserPassed));
		waitFor("bubble", () -> {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			return ShadowDialog.getLatestDialog().findViewById(R.id.txtAchievementSmallPopup) != null;
		});
	}

	@Test
	public void q9_quizDetailsShowWhoAnswered() throws Exception {
		View row = list(details(), R.id.listview_quiz_users).getChildAt(0);
		assertEquals("First Last", text(row, R.id.txtUserNameQuizDetails));
		assertEquals("10/30", text(row, R.id.txtQuizDetailsUserScore));
		assertEquals(app.getString(R.string.correct),
				text(row, R.id.checkAnswers));
	}

	private QuizAnswersNewActivity answers() throws Exception {
		QuizDetailsView d = details();
		list(d, R.id.listview_quiz_users).getChildAt(0).findViewById(R.id.checkAnswers).performClick();
		QuizAnswersNewActivity a = open(QuizAnswersNewActivity.class, shadowOf(d).getNextStartedActivity());
		list(a, R.id.listview_QuizAnswers);
		return a;
	}

	@Test
	public void q10_teacherGradesEssay() throws Exception {
		QuizAnswersNewActivity a = answers();
		ListView l = a.findViewById(R.id.listview_QuizAnswers);
		((EditText) l.getChildAt(0).findViewById(R.id.gradeEditText)).setText("15");
		a.findViewById(R.id.submitGradesBtn).performClick();
		waitFor("graded", () -> quiz.answers.get(student.id).ungraded == 0);
		assertEquals(25.0, quiz.answers.get(student.id).score, 0);
		assertEquals(1, quiz.answers.get(student.id).passed);
		waitFor("toast", () -> app.getString(R.string.gradesSubmitted).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void q10_ungradedEssayOrGradeAboveFullIsRefused() throws Exception {
		QuizAnswersNewActivity a = answers();
		EditText grade = ((ListView) a.findViewById(R.id.listview_QuizAnswers)).getChildAt(0)
				.findViewById(R.id.gradeEditText);
		assertEquals("", grade.getText().toString());
		a.findViewById(R.id.submitGradesBtn).performClick();
		assertEquals("1 " + app.getString(R.string.questionsNeedGrading), ShadowToast.getTextOfLatestToast());
		grade.setText("21");
		a.findViewById(R.id.submitGradesBtn).performClick();
		assertEquals(app.getString(R.string.questionGradeGreaterThanTotal), ShadowToast.getTextOfLatestToast());
		ShadowLooper.idleMainLooper();
		assertEquals(1, quiz.answers.get(student.id).ungraded);
	}

	@Test
	public void q11_memberAchievementsParentAndRoleChange() throws Exception {
		Store.User parent = server().store().addUser("parent" + student.id, "secret", "p" + student.id + "@school.example",
				"Pat", "Parent", 5, "");
		parent.childId = student.id;
		Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup(); // its GetGroupTypeTask stores "a teacher"
		waitFor("group type", () -> BuddyPreferences.getGroupType().equals("1"));
		// The extras CommunityActivity sends for a member's tile.
		UserAchievementProfilePopup p = open(UserAchievementProfilePopup.class,
				new Intent(app, UserAchievementProfilePopup.class).putExtra("userId", String.valueOf(student.id))
						.putExtra("userName", student.userName).putExtra("school", "Demo School")
						.putExtra("class", "Grade 1").putExtra("role", "Collaborator").putExtra("achievement", "33.3")
						.putExtra("spaceID", localSpace));
		assertEquals("33 %", text(p, R.id.txtUserAchievement));
		View row = list(p, R.id.listview_ach_popup).getChildAt(0);
		assertEquals(quiz.name, text(row, R.id.txtQuizName));
		assertEquals("10", text(row, R.id.txtQuizUserScore));
		assertEquals(View.VISIBLE, p.findViewById(R.id.btnContactParent).getVisibility());
		p.findViewById(R.id.btnContactParent).performClick();
		assertEquals(String.valueOf(parent.id),
				QuizJobsTest.started(app, MessagingActivity.class).getStringExtra("userId"));
		p = open(UserAchievementProfilePopup.class, p.getIntent());
		p.findViewById(R.id.radioViewerAch).performClick();
		p.onDoneClick(null);
		waitFor("role changed", () -> server().store().spaces.get(quiz.spaceId).userShares.get(student.id) == 6200L);
	}

	@Test
	public void q12_chooseAssignmentFileListsOnlyAssignmentsAndReturnsThePath() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		new File(downloads, "notes.txt").createNewFile();
		File sheet = new File(downloads, "sheet.pdf");
		sheet.createNewFile();
		ChooseAssignmentActivity c = open(ChooseAssignmentActivity.class,
				new Intent(app, ChooseAssignmentActivity.class).putExtra("type", ChooseAssignmentActivity.TYPE_ASSIGNMENT));
		ShadowLooper.idleMainLooper();
		ListView files = list(c, R.id.listview_Dir);
		int last = files.getAdapter().getCount() - 1;
		assertEquals("sheet.pdf", ((ChooseListtem) files.getAdapter().getItem(last)).name);
		files.performItemClick(files.getChildAt(last), last, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(sheet.getAbsolutePath(), shadowOf(c).getResultIntent().getStringExtra("pathSlcted"));
	}

	/** SignIn's account switch to u; the app then syncs and downloads the sheet. */
	private Intent sheetAs(Store.User u) throws Exception {
		new UserAccountManager(app).deleteUserAccount();
		signInAs(u);
		String space = String.valueOf(synced(quiz.spaceId).getLocalSpaceId());
		return Navigator.getInstance(app).openContentWithID(downloaded(space), space);
	}

	@Test
	public void q12_studentSubmitsAssignmentAndTeacherMarksItCorrected() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("sheet.png"));
		}
		Store.SpaceContent sc = server().store().addContent(teacher.id, quiz.spaceId, "sheet", "assignment",
				"sheet.png", zip.toByteArray());
		startQueues();

		ImageActivity mine = open(ImageActivity.class, sheetAs(student));
		mine.findViewById(R.id.btnSubmitAssignment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("submitted", () -> sc.assignment.getOrDefault(student.id, 0) == 1);

		ImageActivity image = open(ImageActivity.class, sheetAs(teacher));
		StickyListHeadersListView students = image.findViewById(R.id.studentsList);
		waitFor("students", () -> students.getAdapter() != null && students.getAdapter().getCount() == 1);
		image.findViewById(R.id.btnSubmitAssignment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("corrected", () -> sc.assignment.get(student.id) == 2);
	}

	@Test
	public void q12_teacherOpensTheSheetBeforeAnySubmissionAndMayDraw() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("sheet.png"));
		}
		server().store().addContent(teacher.id, quiz.spaceId, "sheet", "assignment", "sheet.png", zip.toByteArray());
		startQueues();

		ImageActivity image = open(ImageActivity.class, sheetAs(teacher));
		StickyListHeadersListView students = image.findViewById(R.id.studentsList);
		waitFor("students", () -> students.getAdapter() != null && students.getAdapter().getCount() == 1);
		org.junit.Assert.assertFalse(com.fenranix.annotation.AnnotationManager.getInstance(app).isStopDrawing());
	}
}
