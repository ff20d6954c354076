/*
 * Turns incoming Google Cloud Messaging intents into notifications unless the app settings
 * suppress push. onHandleIntent reads the message type and routes it. Send-error and
 * deleted-message types go to a generic error notification, and ordinary messages go to a sale
 * notification. Any exception on these paths is logged and swallowed. Both paths end in
 * showNotification, and the wake lock held for the intent is released whatever happens.
 */
package com.torrofen.printhand.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GcmIntentService extends IntentService {
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    private void showNotification(PendingIntent pending, String title, String message) {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.printhand_notification);
        mBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        mBuilder.setStyle(style);
        mBuilder.setContentText(message);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pending);

        // The fixed id 1 means every notification posted here replaces the previous one rather
        // than stacking.
        int mNotificationId = 1;
        notificationManager.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Expects four string extras: "header" and "message" naming string resources, "salePercent"
     * holding an integer, and "expirationDate" as yyyy-MM-dd. A bad resource name or a non-numeric
     * percent throws, and onHandleIntent catches and logs it.
     */
    private void showSaleNotification(Bundle extras) {
        String percent =  extras.getString("salePercent");
        String header =
                getResources().getString(
                        getResources().getIdentifier(extras.getString("header"), "string", PrintHand.getContext().getPackageName())
                );
        String message = getResources().getString(
                getResources().getIdentifier(extras.getString("message"), "string", PrintHand.getContext().getPackageName())
        );

        String expirationDate = extras.getString("expirationDate");
        // The resolved text is used as a format pattern taking the integer percent, so a pattern
        // such as "%d%% off" with "30" gives "30% off".
        message = String.format(message, Integer.parseInt(percent));

        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = new Bundle();
        bundle.putBoolean("sale", true);
        bundle.putString("saleHeader", header);
        bundle.putString("saleMessage", message);
        bundle.putInt("saleValue", Integer.parseInt(percent));

        // expDate is created before currentDate, so if parsing fails it keeps a time no later than
        // currentDate and the after() test below rejects the sale.
        Date expDate = new Date();
        Date currentDate = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            expDate = dateFormat.parse(expirationDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a future expiration date stores the sale in the "GMC" preferences and shows the
        // notification. A date equal to today parses to its midnight, which has already passed, so
        // it is dropped.
        if(expDate.after(currentDate)) {
            SharedPreferences preferences = PrintHand.getContext().getSharedPreferences("GMC", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("saleValue", Integer.parseInt(percent));
            editor.putString("expirationDate", expirationDate);
            editor.apply();

            intent.putExtras(bundle);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
            // newest sale extras are the ones delivered.
            PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            showNotification(pending, header, message);
        }

    }

    /**
     * Opens ActivityMain with no sale extras; used for the send-error and deleted-messages types.
     */
    private void showErrorNotification(String message) {
        Intent intent = new Intent(PrintHand.getContext(), ActivityMain.class);
        PendingIntent pending = PendingIntent.getActivity(PrintHand.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        showNotification(pending, "Error", message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            // With push suppressed the message is dropped silently, but the wake lock is still
            // released below.
            if (!PrintHand.app.getAppSettings().isPushSuppressed()) {
                /**
                 * Filter messages based on message type; any other message
                 * types are ignored.
                 */
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    try {
                        showErrorNotification("Send error: " + extras.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    try {
                        showErrorNotification("Deleted messages on server: " + extras.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    try {
                        showSaleNotification(extras);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
