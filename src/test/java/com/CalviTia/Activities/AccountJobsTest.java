package com.CalviTia.Activities;

import static com.CalviTia.buddy.LaunchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.CalviTia.AppTest;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.LaunchTest;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;
import java.util.ArrayList;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SmtpServer;
import stubserver.Store;

public class AccountJobsTest extends AppTest {

	@Before
	public void deviceOnline() throws Exception {
		bindable();
		online();
		deviceId();
	}

	/** The alert shown last (not a progress dialog), once it is up. */
	static AlertDialog dialog() throws Exception {
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return d;
	}

	static String alert() throws Exception {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	private SignIn signIn(String email, String password) {
		SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
		type(s, R.id.etSignInEmail, email);
		type(s, R.id.etSignInPassword, password);
		s.findViewById(R.id.btnSignIn).performClick();
		return s;
	}

	private Store.User userOnServer() {
		String name = "pupil" + System.nanoTime() % 1000000;
		return server().store().addUser(name, "secret1", name + "@school.example", "Ann", "Lee", 3,
				BuddyPreferences.getUuID());
	}

	@Test
	public void a4_signInStoresUserSendsLockStatusAndOpensSpaces() throws Exception {
		Store.User u = userOnServer();
		signIn(u.email, "secret1");
		Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		started(SpacesMainGridView.class);
		assertEquals(String.valueOf(u.id), BuddyPreferences.getUserID());
		assertEquals(u.userName, BuddyPreferences.getUserName());
		assertEquals(3, BuddyPreferences.getGroupId());
		waitFor("lock status", () -> server().store().lockStatus.containsKey(u.id));
		assertFalse(server().store().lockStatus.get(u.id).locked);
	}

	@Test
	public void a4_signInErrorsShowTheirAlerts() throws Exception {
		Store.User u = userOnServer();
		SignIn s = signIn(" ", "secret1");
		assertEquals(s.getString(R.string.emailAndPwReq), alert());

		signIn(u.userName, "wrong");
		Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		s = Robolectric.buildActivity(SignIn.class, started(SignIn.class)).setup().get();
		assertEquals(s.getString(R.string.invalidEmailOrPw), alert());

		offline();
		signIn(u.userName, "secret1");
		Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		s = Robolectric.buildActivity(SignIn.class, started(SignIn.class)).setup().get();
		assertEquals(s.getString(R.string.noInternet), alert());
		assertEquals("", BuddyPreferences.getPassword());
	}

	@Test
	public void a6_resetPasswordAnswersRegisteredAndUnknownMail() throws Exception {
		Store.User u = userOnServer();
		SignIn s = Robolectric.buildActivity(SignIn.class).setup().get();
		s.onForgetPasswordClick(null);
		ResetPasswordActivity r = Robolectric.buildActivity(ResetPasswordActivity.class,
				started(ResetPasswordActivity.class)).setup().get();
		type(r, R.id.etResetEmail, u.email);
		r.onBtnResetPwClick(null);
		assertEquals(r.getString(R.string.emailSent) + " " + u.email, alert());
		type(r, R.id.etResetEmail, "nobody@school.example");
		r.onBtnResetPwClick(null);
		assertEquals(r.getString(R.string.emailNotRegistered), alert());
	}

	@Test
	public void a7_changePasswordFromSettings() throws Exception {
		Store.User u = signedIn(3);
		Settings st = Robolectric.buildActivity(Settings.class).setup().get();
		st.onChangePasswordClick(null);
		ChangePasswordDialog d = Robolectric.buildActivity(ChangePasswordDialog.class,
				started(ChangePasswordDialog.class)).setup().get();
		type(d, R.id.etOldPassword, "secret");
		type(d, R.id.etNewPassword, "better7");
		type(d, R.id.etConfirmPassword, "better7");
		d.onSavePwClick(null);
		waitFor("saved", d::isFinishing);
		assertEquals("better7", u.password);
		assertEquals("better7", BuddyPreferences.getPassword());
		assertEquals(d.getString(R.string.changePasswordDone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void a5_licenceRefusedInSettingsAndCharge() throws Exception {
		signedIn(3);
		Settings st = Robolectric.buildActivity(Settings.class).setup().get();
		st.onPinCodeClick(null);
		Dialog licence = ShadowDialog.getLatestDialog();
		waitFor("licence read", () -> "none".equals(
				((TextView) licence.findViewById(R.id.txtLicenseType)).getText().toString()));
		assertEquals("1234", ((TextView) licence.findViewById(R.id.txtPinCode)).getText().toString());
		licence.findViewById(R.id.btnUpgradeNow).performClick();
		ActivateMintDialog charge = Robolectric.buildActivity(ActivateMintDialog.class,
				started(ActivateMintDialog.class)).setup().get();
		type(charge, R.id.etActivationCode, "CODE-1");
		charge.onDoneActivationClick(null);
		TextView answer = charge.findViewById(R.id.txtActivationResponse);
		waitFor("charge answer", () -> answer.getVisibility() == View.VISIBLE);
		assertEquals(charge.getString(R.string.licenseActivationFailed), answer.getText().toString());
		assertFalse(BuddyPreferences.isLicenseValid());
		charge.findViewById(R.id.txtGetMint_link).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		WebViewActivateMint page = Robolectric.buildActivity(WebViewActivateMint.class,
				started(WebViewActivateMint.class)).setup().get();
		assertEquals(BuddyPreferences.getBaseURL() + "licence", shadowOf(page.webView).getLastLoadedUrl());
	}

	@Test
	public void a9_signOutUnregistersCloudIdAndShowsSignIn() throws Exception {
		Store.User u = userOnServer();
		LaunchTest.signInOnNewDevice(u);
		u.password = "changed"; // elsewhere: the next two launches' licence reads get 401
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			started(SpacesMainGridView.class);
		}
		u.password = "secret1"; // back: the sign-out's call must still get a connection
		Settings st = Robolectric.buildActivity(Settings.class).setup().get();
		st.onSignOutClick(null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.etSignOutPassword)).setText("secret1");
		ask.findViewById(R.id.btnSignoutPasswordOk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
		started(SignIn.class);
		assertEquals("", u.cloudId);
		assertEquals("", BuddyPreferences.getPassword());
	}

	@Test
	public void a10_settingsLanguageAboutTutorialAndMailedLogs() throws Exception {
		Store.User u = signedIn(3);
		SmtpServer smtp = SmtpServer.start(0);
		BuddyPreferences.setMailHost("127.0.0.1");
		BuddyPreferences.setMailPort(smtp.port());
		Settings st = Robolectric.buildActivity(Settings.class).setup().get();
		st.onLanguageClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tr", BuddyPreferences.getLocale());
		st.onAboutBuddyClick(null);
		started(AboutBuddy.class);
		st.onTutorialClick(null);
		assertFalse(started(TutorialActivity.class).getBooleanExtra("firstTime", true));
		st.onActivateMintAdmin(null);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(st).getNextStartedActivityForResult().intent.getAction());

		st.onSystemLogsClick(null);
		SystemLogsDialog logs = Robolectric.buildActivity(SystemLogsDialog.class, started(SystemLogsDialog.class))
				.setup().get();
		type(logs, R.id.etUserProblem, "the grid is empty");
		logs.onSendLogClick(null);
		waitFor("mail", () -> !smtp.messages().isEmpty());
		assertTrue(smtp.messages().get(0).data.contains("the grid is empty"));
		assertTrue(smtp.messages().get(0).data.contains(u.userName));
		smtp.stop();
	}

	/** Picks the row of the drop-down list whose text is given, as a tap on it does. */
	static void pick(AutoCompleteTextView list, String text) throws Exception {
		waitFor("rows of the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().contains(text)) {
				list.getOnItemClickListener().onItemClick(null, null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void a2_signUpWithPinCreateProfileTutorialThenSignedIn() throws Exception {
		String name = "kid" + System.nanoTime() % 1000000;
		Robolectric.buildActivity(SignIn.class).setup().get().onSignUpClick(null);
		SignUp up = Robolectric.buildActivity(SignUp.class, started(SignUp.class)).setup().get();
		up.findViewById(R.id.btnStudent).performClick();
		type(up, R.id.etOrgName, "Demo School");
		type(up, R.id.etPinCode, "1234");
		up.onSignUpClick(null);
		CreateProfileActivity cp = Robolectric.buildActivity(CreateProfileActivity.class,
				started(CreateProfileActivity.class)).setup().get();
		pick(cp.findViewById(R.id.autoCompleteTvGroups), "Grade 1");
		type(cp, R.id.etFName, "Sara");
		type(cp, R.id.etLName, "Nour");
		type(cp, R.id.etUserName, name);
		type(cp, R.id.etPassword, "secret9");
		type(cp, R.id.etEmail, name + "@school.example");
		cp.onCreateAccClick(null);
		Intent tutorial = started(TutorialActivity.class);
		assertTrue(tutorial.getBooleanExtra("firstTime", false));
		Store.User u = server().store().users.values().stream().filter(x -> x.userName.equals(name)).findFirst()
				.get();
		assertEquals(3, u.groupId);
		assertEquals("2", BuddyPreferences.getGroupType());
		Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get().onSkipTutorialClick(null);
		Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		started(SpacesMainGridView.class);
		assertEquals(String.valueOf(u.id), BuddyPreferences.getUserID());
	}

	@Test
	public void a3_freeTrialRefusalShows() throws Exception {
		Robolectric.buildActivity(SignIn.class).setup().get().onFreeTrialClicked(null);
		Intent trial = started(CreateProfileActivity.class);
		assertTrue(trial.getBooleanExtra("freeUser", false));
		CreateProfileActivity cp = Robolectric.buildActivity(CreateProfileActivity.class, trial).setup().get();
		AutoCompleteTextView countries = cp.findViewById(R.id.autoSelectCountry);
		countries.getOnItemClickListener().onItemClick(null, null, 0, 0);
		assertEquals(cp.getString(R.string.creatingTrialFailed), alert());
		assertTrue(server().store().trialDevices.contains(BuddyPreferences.getUuID()));
		assertEquals("", BuddyPreferences.getPinCode());
	}

	@Test
	public void a8_editProfileNamesAndGradeChangeSignsOut() throws Exception {
		Store.User u = signedIn(3);
		Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup();
		waitFor("group type", () -> BuddyPreferences.getGroupType().equals("2"));
		BuddyPreferences.setGroupName("Grade 1");
		Robolectric.buildActivity(Settings.class).setup().get().onEditProfileClick(null);
		EditProfileNewActivity ep = Robolectric.buildActivity(EditProfileNewActivity.class,
				started(EditProfileNewActivity.class)).setup().get();
		type(ep, R.id.editProfile_fName_editText, "Maria");
		type(ep, R.id.editProfile_lName_editText, "Stone");
		pick(ep.findViewById(R.id.editProfile_grade), "Grade 2");
		ep.onDoneClick(null);
		AlertDialog gradeQuestion = dialog();
		assertEquals("Maria", u.firstName);
		assertEquals("Stone", BuddyPreferences.getLastName());
		gradeQuestion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent main = started(MainActivity.class);
		assertEquals(4, u.groupId);
		assertEquals(4, BuddyPreferences.getGroupId());
		assertFalse(MainActivity.signOut);
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
