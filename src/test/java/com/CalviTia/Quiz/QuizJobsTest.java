package com.CalviTia.Quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class QuizJobsTest extends AppTest {

	private static int spaces = 500000;

	/** A space of the teacher on the server, shared with the groups given, and its local row. */
	static String space(Store.User owner, int... groups) {
		Store.Space s = new Store.Space();
		s.id = ++spaces;
		s.ownerId = owner.id;
		s.name = "Maths" + s.id;
		s.timestamp = System.currentTimeMillis();
		for (int g : groups) {
			s.groupShares.put(g, 6204L);
		}
		server().store().spaces.put(s.id, s);
		Space local = new Space();
		local.setName(s.name);
		local.setServerSpaceId(String.valueOf(s.id));
		local.setSpaceOwner(String.valueOf(owner.id));
		local.setSpaceTimeStamp(String.valueOf(s.timestamp));
		local.setSpaceUUID(s.uuid);
		local.setSpaceLabel("General");
		local.setSpacePermission("8191");
		return String.valueOf(Navigator.getInstance(RuntimeEnvironment.getApplication()).addSpace(local));
	}

	private static void grade(Activity a, int pickerId, int grade) {
		NumberPicker p = a.findViewById(pickerId);
		p.setValue(grade);
		shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, grade);
	}

	/** The editor of a new quiz in the space, after its settings screen took the name. */
	private ActivityController<QuizEditorActivity> newQuiz(String localSpace, String name) {
		BuddyPreferences.setCurrentQuiz("");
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
		grade(e, gradePicker, grade);
	}

	@Test
	public void q1_createQuizWithQuestionsIsSavedLocally() throws Exception {
		Store.User teacher = signedIn(2);
		String localSpace = space(teacher);
		QuizEditorActivity e = newQuiz(localSpace, "Colours").get();
		assertEquals("Colours", ((TextView) e.findViewById(R.id.txtQuizTitle)).getText().toString());

		addQuestion(e, R.id.radioTrueFalse, "The sky is blue", R.id.numberPickerQGrade, 10);
		e.findViewById(R.id.radioTrue).performClick();
		e.onSaveQuestionClick(null);
		addQuestion(e, R.id.radioEssay, "Describe a rainbow", R.id.numberPickerQGrade, 20);
		e.onSaveQuestionClick(null);
		ShadowLooper.idleMainLooper();
		assertEquals("2", ((TextView) e.findViewById(R.id.txtNoOfQuestions)).getText().toString());
		assertEquals("30", ((TextView) e.findViewById(R.id.txtTotalGrade)).getText().toString());

		e.findViewById(R.id.btnSaveQuiz).performClick();
		assertEquals(e.getString(R.string.quiz_saved_sucess), ShadowToast.getTextOfLatestToast());
		assertTrue(e.isFinishing());
		Content saved = null;
		for (Content c : Navigator.getInstance(app).getContentsByLocalParentId(localSpace)) {
			saved = c;
		}
		CurrentQuiz quiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
				new QuizManager(app).getQuizJSON(String.valueOf(saved.getLocalContentId()))));
		assertEquals("Colours", quiz.getQuizName());
		assertEquals(QuestionBase.ESSAY, quiz.getQuestions().get(1).getType());
		assertTrue(((TrueOrFalseQuestion) quiz.getQuestions().get(0)).getAnswers().get(0).isCorrect());
	}
}
