/*
 * Polls the server for new messages on the stored correspondence keys. It first decrypts each
 * stored key, then builds a GetCorrespondenceStatus request from the site config, the selected
 * language and the selected country, and runs that request asynchronously. The reply sets when the
 * next poll is due, and an unread-message notification opens the dashboard with the postbox login
 * dialog.
 */
package Logics;

import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusIO;
import Services.WB.GetCorrespondenceStatus.GetCorrespondenceStatusRO;
import Services.WB.GetCorrespondenceStatus.IO.GetCorrespondenceStatusKeyWrapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velsafen.grundfoswhistleblowersystem.Dashboard.DashboardActivity;
import com.velsafen.grundfoswhistleblowersystem.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CorrespondenceStatusLogic {
    public static void pullCorrespondenceStatus(final Context context) {

        // Two stores are created so that each is typed to the value it reads or writes: a list of
        // encrypted keys and a poll date.
        final DataStore<List<byte[]>> correspondenceKeysDataStore = new DataStore<>(context);
        final DataStore<Date> nextPollDateDataStore = new DataStore<>(context);

        List<byte[]> encryptedCorrespondenceKeys = correspondenceKeysDataStore.getObject(context.getString(R.string.DATASTORE_CORRESPONDENCE_KEYS));
        // If no keys are stored, an empty list is used, so the request is still sent, just with no
        // keys.
        if (encryptedCorrespondenceKeys == null) {
            encryptedCorrespondenceKeys = new ArrayList<>();
        }

        List<GetCorrespondenceStatusKeyWrapper> keyWrappers = new ArrayList<>();
        // Each key is decrypted on its own. A key that fails is logged and skipped, so the request
        // goes out with the remaining keys.
        for (byte[] encryptedKey : encryptedCorrespondenceKeys) {
            try {
                String key = CryptoUtils.decryptWithIV(context, encryptedKey);
                keyWrappers.add(new GetCorrespondenceStatusKeyWrapper(key));
            } catch (IOException | GeneralSecurityException e) {
                LOG.logError(context, "Could not decrypt Correspondence Key", e);
            }
        }

        // The WB site configuration ID comes from the singleton, so it is null if no service
        // config was ever loaded or stored.
        GetCorrespondenceStatusIO io = new GetCorrespondenceStatusIO(AppConfigSingleton.getInstance(context).getWBSiteConfigurationId(), context.getString(R.string.APP_GUID), PreferenceFactory.getSelectedLanguage(), DataStoreFactory.getSelectedCountry(context).CountryId, keyWrappers);
        RestCallInit request = new RestCallInit<GetCorrespondenceStatusIO, GetCorrespondenceStatusRO>("WB/GetCorrespondenceStatus", io, GetCorrespondenceStatusRO.class);

        RestCall<GetCorrespondenceStatusIO, GetCorrespondenceStatusRO> task = new RestCall<>(null, new RestResponse<GetCorrespondenceStatusRO>() {
            @Override
            public void restCallDone(String tag, GetCorrespondenceStatusRO result) {
                // Any exception thrown while composing these log lines is swallowed, so logging
                // cannot abort the rest of the callback.
                try {
                    LOG.logSimple("GetCorrespondenceStatus finished. New messages: [" + result.NewCommentsCreated + "]");
                    // The date logged here is computed apart from the one stored below, so the two
                    // can differ by milliseconds.
                    LOG.logSimple("NextPollDate set to: [" + new DateTime(DateTimeZone.UTC).plusHours(1).toDate() + "]");
                } catch (Exception ex) {
                }

                // A notification is shown only when the server reports new comments, and no other
                // result field is read here.
                if (result.NewCommentsCreated) {
                    showUnreadMessageNotification(context);
                }

                // After a success, the next poll is due one hour later in UTC. For example, a
                // reply at 10:00 UTC stores 11:00.
                nextPollDateDataStore.setObject(context.getString(R.string.DATASTORE_NEXT_POLL_DATE), new DateTime(DateTimeZone.UTC).plusHours(1).toDate());
            }

            @Override
            public void restCallError(String tag, String result, GetCorrespondenceStatusRO ro) {
                // After a failure, the retry comes sooner, 30 minutes later: an error at 10:00 UTC
                // stores 10:30.
                nextPollDateDataStore.setObject(context.getString(R.string.DATASTORE_NEXT_POLL_DATE), new DateTime(DateTimeZone.UTC).plusMinutes(30).toDate());

                LOG.logError(context, result);
            }
        }, context);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Posts a high-priority notification that opens DashboardActivity. The intent extra asks the
     * dashboard to show the secure postbox login dialog.
     */
    private static void showUnreadMessageNotification(Context context) {

        Intent toDashboardIntent = new Intent(context, DashboardActivity.class);
        toDashboardIntent.putExtra(context.getString(R.string.INTENT_EXTRA_SHOW_SECURE_POSTBOX_LOGIN_DIALOG), true);

        NotificationManager mNotificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));

        // Android O and later require a channel before posting, and creating the same channel
        // again leaves the existing one as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(
                    "got_ethics_channel_id_01", "Compliance app notifications", importance);
            mChannel.setDescription("Unread messages notifications");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras instead of creating a new one each time.
        int requestCode = 1;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, toDashboardIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String unreadMessageNotificationText = context.getString((R.string.unread_message_notification_text));

        // This channel ID must match the one registered above, or on Android O and later the
        // notification is not shown.
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context, "got_ethics_channel_id_01");

        // Auto-cancel dismisses the notification on tap. Local-only keeps it off bridged devices,
        // and DEFAULT_ALL applies the default sound, vibration and lights.
        notBuilder.setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString((R.string.unread_message_notification_title)))
                .setContentText(unreadMessageNotificationText)
                .setLocalOnly(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(unreadMessageNotificationText))
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);


        // The fixed ID from resources makes a new unread-message notification replace the previous
        // one instead of stacking.
        mNotificationManager.notify(context.getResources().getInteger(R.integer.UNREAD_MESSAGES_NOTIFICATION_ID), notBuilder.build());
    }
}
