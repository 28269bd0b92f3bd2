// Stand-in for Google Cloud Messaging, a push service that no registry serves and that is not rebuilt here:
// register hands out a registration id for this device and sender, and a push is a broadcast of
// com.google.android.c2dm.intent.RECEIVE that a run delivers as the device would, its type in the extra
// "message_type" (a plain message when absent).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... sender_ids) throws IOException {
		if (sender_ids.length == 0)
			throw new IOException("MISSING_SENDER");
		// This stub builds the id locally from the package, the first sender and a random UUID,
		// while the real library makes a blocking call to Google's servers.
		return context.getPackageName() + ":" + sender_ids[0] + ":" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
