// Stand-in for Google's GCM client library, which no registry here serves: an IntentService that
// turns GCM's intents into the calls that a subclass overrides.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}

	protected abstract String[] getSenderIds(Context context);
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			else
				onMessage(context, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			// For SERVICE_NOT_AVAILABLE, this stub starts the REGISTER service again at once.
			// Google's library instead schedules the retry through the alarm manager, with a
			// backoff that grows each time.
			if (intent.getStringExtra("registration_id") != null)
				onRegistered(context, intent.getStringExtra("registration_id"));
			else if (intent.getStringExtra("unregistered") != null)
				onUnregistered(context, intent.getStringExtra("unregistered"));
			else if (!"SERVICE_NOT_AVAILABLE".equals(error))
				onError(context, error);
			else if (onRecoverableError(context, error) && getSenderIds(context).length > 0)
				context.startService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf")
						.putExtra("sender", String.join(",", getSenderIds(context))));
		}
	}
}
