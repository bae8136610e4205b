/*
 * Robolectric tests that drive GCMIntentService with GCM intents built by hand. Each test installs
 * manifest meta-data naming the sender id "4711" and a local CoordinatorStub HTTP server on a free
 * port. The tests check three things: registration ids reach the coordinator's token set and leave
 * it again, RECEIVE payloads become notifications only when they are valid JSON, and
 * SERVICE_NOT_AVAILABLE starts a new REGISTER request only while a sender id is configured.
 */
package com.dorrevex.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import coordinator.CoordinatorStub;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private HttpServer coordinator;
	private Application app;
	/**
	 * This same Bundle object becomes the package meta-data, so a test can change it later and the
	 * service reads the change.
	 */
	private Bundle metaData = new Bundle();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port, which is read back when the coordinator URL is
		// built.
		coordinator = CoordinatorStub.start(0);
		app = RuntimeEnvironment.getApplication();
		// This writes into Robolectric's mutable package info, so getApplicationInfo with
		// GET_META_DATA returns this Bundle.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		metaData.putString(AnPush.SENDER_ID, "4711");
		metaData.putString(AnPush.COORDINATOR, "http://localhost:" + coordinator.getAddress().getPort());
	}

	@After
	public void tearDown() {
		coordinator.stop(0);
	}

	private void handle(String action, String key, String value) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).putExtra(key, value);
		// handleIntent runs onHandleIntent synchronously on the test thread, and AnPush's HTTP
		// call blocks, so the assertions that follow already see the result.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void registrationReachesCoordinatorAndUnregistrationDropsIt() {
		handle("REGISTRATION", "registration_id", "device-1");
		// CoordinatorStub.tokens is static and therefore shared by every test in the run.
		assertTrue(CoordinatorStub.tokens.contains("device-1"));
		handle("REGISTRATION", "unregistered", "device-1");
		assertFalse(CoordinatorStub.tokens.contains("device-1"));
	}

	@Test
	public void messagePostsNotificationAndMalformedPayloadPostsNone() {
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		handle("RECEIVE", "payload", "{\"alert\":\"Hello\",\"title\":\"News\"}");
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		// Malformed JSON and a missing payload extra must both post nothing, so the count stays at
		// 1.
		handle("RECEIVE", "payload", "{not json");
		handle("RECEIVE", "other", "no payload");
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}

	@Test
	public void serviceNotAvailableRegistersAgainWithSenderId() {
		handle("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		// getNextStartedService removes the intent it returns, so the null check after the second
		// error shows that this second error started nothing new.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("4711", register.getStringExtra("sender"));
		// With no sender id, the service is expected to skip re-registration altogether.
		metaData.remove(AnPush.SENDER_ID);
		handle("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertNull(shadowOf(app).getNextStartedService());
	}
}
