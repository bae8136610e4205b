/*
 * Reads the GCM sender id and the coordinator base URL from the app's manifest meta-data, then
 * tells the coordinator about registration ids: getInstance builds the object, registerDevice
 * sends a POST and unregisterDevice a DELETE to the device-token endpoint, with the id URL-encoded
 * as the device_token query parameter. Each request runs on the caller's thread and blocks it,
 * sleeps included. A failed attempt is retried after a pause, and after
 * PushConstants.MAX_REQUEST_TIME attempts the failure is only logged, so callers never learn of
 * it.
 */
package com.dorrevex.push;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

/** Hands GCM registration ids to the push coordinator; set up by the app's manifest meta-data. */
public class AnPush {
	public static final String LOG_TAG = AnPush.class.getName();
	public static final String SENDER_ID = "com.dorrevex.push.SENDER_ID";
	public static final String COORDINATOR = "com.dorrevex.push.COORDINATOR";
	private final String senderId;
	private final String coordinator;

	private AnPush(String senderId, String coordinator) {
		this.senderId = senderId;
		this.coordinator = coordinator;
	}

	/**
	 * A NameNotFoundException is swallowed and treated like absent meta-data, so both cases end in
	 * the same ArrownockException.
	 */
	public static AnPush getInstance(Context context) throws ArrownockException {
		Bundle metaData = null;
		try {
			metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (metaData == null || metaData.get(SENDER_ID) == null)
			throw new ArrownockException("No " + SENDER_ID + " meta-data");
		return new AnPush(String.valueOf(metaData.get(SENDER_ID)),
				metaData.getString(COORDINATOR, "https://" + PushConstants.COORDINATOR_URL));
	}

	public String getSenderId() {
		return senderId;
	}

	public void registerDevice(Context context, String registrationId) {
		request("POST", registrationId);
	}

	public void unregisterDevice(Context context, String registrationId) {
		request("DELETE", registrationId);
	}

	private void request(String method, String registrationId) {
		// The attempt counter starts at 1, so attempt equals the number of requests made so far
		// when the catch checks it against the limit.
		for (int attempt = 1;; attempt++) {
			try {
				URL url = new URL(coordinator + "/" + PushConstants.API_VERSION + "/" + PushConstants.DEVICE_TOKEN_URL
						+ "?device_token=" + URLEncoder.encode(registrationId, "UTF-8"));
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod(method);
				int code = connection.getResponseCode();
				connection.disconnect();
				// Any status below 300 counts as success.
				if (code < 300)
					return;
				// Throwing here sends HTTP error statuses down the same retry path as network
				// failures.
				throw new IOException(method + " " + url + ": HTTP " + code);
			} catch (IOException e) {
				// Once the limit is reached the method returns without sleeping; otherwise control
				// falls through to the pause below and loops again.
				if (attempt >= PushConstants.MAX_REQUEST_TIME) {
					Log.e(LOG_TAG, method + " device token failed", e);
					return;
				}
			}
			SystemClock.sleep(PushConstants.REQUEST_RETRY_TIME * 1000L);
		}
	}
}
