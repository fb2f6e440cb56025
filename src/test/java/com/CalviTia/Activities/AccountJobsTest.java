package com.CalviTia.Activities;

import static com.CalviTia.buddy.LaunchTest.deviceId;
import static com.CalviTia.buddy.LaunchTest.online;
import static com.CalviTia.buddy.LaunchTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import com.CalviTia.AppTest;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.LaunchTest;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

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
		LaunchTest.bindServices();
		online();
		deviceId();
	}

	/** The message of the alert shown last, once it is up. */
	static String alert() throws Exception {
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		return shadowOf(d).getMessage().toString();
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

		NetworkStateMonitor.mintConnected = false; // the monitor's last probe found no network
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
	}

	@Test
	public void a9_signOutUnregistersCloudIdAndShowsSignIn() throws Exception {
		Store.User u = signedIn(3);
		u.cloudId = "reg-a9";
		Settings st = Robolectric.buildActivity(Settings.class).setup().get();
		st.onSignOutClick(null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.etSignOutPassword)).setText("secret");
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
}
