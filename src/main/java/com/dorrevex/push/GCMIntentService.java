/*
 * Receives GCM callbacks and hands them to AnPush or the notification code. The sender ID comes
 * from AnPush, and registration and unregistration IDs go to AnPush's device calls. Incoming
 * messages have their "payload" extra parsed as JSON and passed to
 * PushBroadcastReceiver.showNotification. ArrownockException from AnPush is swallowed each time,
 * and the error callbacks only log.
 */
package com.dorrevex.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService{
	public static final String LOG_TAG = GCMIntentService.class.getName();
	@Override
	protected String[] getSenderIds(Context context){
		// Starts as an empty array, so if AnPush throws, GCM gets no sender IDs rather than an
		// exception.
		String[] senderIds = new String[0];
		try {
			senderIds = new String[] { 
					AnPush.getInstance(context).getSenderId() 
			};
		} catch (ArrownockException e) {
		}
		return senderIds;
	}
    public void onCreate(){
        super.onCreate();
    }
    @Override
    protected void onRegistered(Context context, String registrationId){
    	Log.d(LOG_TAG, "regId = " + registrationId);
    	try {
    		AnPush.getInstance(context).registerDevice(context, registrationId);
    	} catch (ArrownockException e) {
    	}
    }
    @Override
    protected void onUnregistered(Context context, String registrationId){
    	try {
    		AnPush.getInstance(context).unregisterDevice(context, registrationId);
    	} catch (ArrownockException e) {
    	}
    }
    @Override
    protected void onMessage(Context context, Intent intent){
    	Log.i(LOG_TAG, "Received message");
    	if (intent == null || context == null)
    		return;
    	// Only the RECEIVE action is handled; other actions are dropped without a notification.
    	if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
    		String extra = intent.getStringExtra("payload");
    		JSONObject payload = null;
    		try {
    			// If parsing throws JSONException or NullPointerException, payload stays null and
    			// is still passed to showNotification.
    			payload = new JSONObject(extra);
    		} catch (JSONException | NullPointerException e) {
    		}
    		new PushBroadcastReceiver().showNotification(context, payload);
    	}
    }
    @Override
    protected void onDeletedMessages(Context context, int total){
    	Log.i("GCMBaseIntentService", "Received deleted messages notification");
    }
    
    @Override
    public void onError(Context context, String errorId) {
    	Log.i("GCMBaseIntentService", "Received error: " + errorId);
    }
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	Log.i("GCMBaseIntentService", "Received recoverable error: " + errorId);
    	// The return value, which tells the base service whether to retry, is left to the
    	// superclass.
    	return super.onRecoverableError(context, errorId);
    }
}
