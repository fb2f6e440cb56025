package com.CalviTia.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The stand-ins of stubs/java that jobs rest on: Conceal's encryption and the GCM hand-off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Crypto crypto() {
		return new Crypto(new SharedPrefsBackedKeyChain(app), new SystemNativeCryptoLibrary());
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void concealDecryptsOnlyUnchangedDataUnderTheSameEntity() throws Exception {
		byte[] plain = "page one of the lesson".getBytes("UTF-8");
		ByteArrayOutputStream sealed = new ByteArrayOutputStream();
		OutputStream out = crypto().getCipherOutputStream(sealed, new Entity("TEST"));
		out.write(plain);
		out.close();
		byte[] cipherText = sealed.toByteArray();
		assertFalse(new String(cipherText, "ISO-8859-1").contains("lesson"));

		assertArrayEquals(plain, readAll(crypto().getCipherInputStream(new ByteArrayInputStream(cipherText), new Entity("TEST"))));
		try {
			readAll(crypto().getCipherInputStream(new ByteArrayInputStream(cipherText), new Entity("OTHER")));
			fail("another entity must not decrypt");
		} catch (IOException expected) {
		}
		cipherText[cipherText.length - 20] ^= 1;
		try {
			readAll(crypto().getCipherInputStream(new ByteArrayInputStream(cipherText), new Entity("TEST")));
			fail("changed data must not decrypt");
		} catch (IOException expected) {
		}
	}

	@Test
	public void gcmRegistrationAndPushReachTheAppsIntentService() {
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		String service = app.getPackageName() + ".GCMIntentService";

		GCMRegistrar.register(app, "sender");
		Intent registered = shadowApp.getNextStartedService();
		assertEquals(service, registered.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registered.getAction());
		assertEquals(GCMRegistrar.getRegistrationId(app), registered.getStringExtra("registration_id"));
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "102").putExtra("body", "hi");
		new GCMBroadcastReceiver().onReceive(app, push);
		Intent delivered = shadowApp.getNextStartedService();
		assertEquals(service, delivered.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.RECEIVE", delivered.getAction());
		assertEquals("102", delivered.getStringExtra("type"));
	}
}
