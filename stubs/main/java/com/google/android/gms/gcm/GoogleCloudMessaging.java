// Stands in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services
// (play-services-gcm, not served): only the members the push message service calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    /** A message the app's server sent. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** The server dropped messages it held for the device. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A message the app sent upstream could not be delivered. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * The type of a received push message: its message_type extra, a plain message when it has
     * none; null for an intent that is no received push message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
