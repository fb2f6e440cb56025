package com.CalviTia.buddy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.CalviTia.Activities.SignIn;
import com.CalviTia.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LaunchTest extends AppTest {

	@Test
	public void a1_signedOutLaunchShowsSignIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
	}
}
