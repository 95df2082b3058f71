/*
 * Reacts to a broadcast by deciding whether to poll correspondence status. When the notifications
 * preference is on, it reads the stored next-poll date and calls the status pull if that date is
 * missing or already past. Any failure pushes the next poll 30 minutes ahead.
 */
package com.velsafen.grundfoswhistleblowersystem.receivers;

import Logics.CorrespondenceStatusLogic;
import Logics.DataStore;
import Logics.LOG;
import Logics.PreferenceFactory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsafen.grundfoswhistleblowersystem.R;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class UserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        DataStore<Date> ds = new DataStore<Date>(context);
        boolean getNotifications = PreferenceFactory.getBooleanPreference(R.string.SHARED_PREF_GET_NOTIFICATIONS, context, true);

        // With notifications switched off, the method returns before any store read, logging or
        // polling.
        if (!getNotifications)
            return;

        try {
            Date nextPollDate = ds.getObject(context.getString(R.string.DATASTORE_NEXT_POLL_DATE));
            if (nextPollDate == null)
                LOG.logSimple("UserPresentReceiver invoked - NextPollDate is not set, so Polling should happen now.");
            else
                LOG.logSimple("UserPresentReceiver invoked - NextPollDate is ["+new DateTime(nextPollDate).toString()+"]");
            // A missing date means poll now; otherwise poll only when the stored instant is
            // strictly earlier than the current UTC time, so an exactly equal timestamp does not
            // poll.
            if (nextPollDate == null || new DateTime(nextPollDate).isBefore(DateTime.now(DateTimeZone.UTC))) {
                CorrespondenceStatusLogic.pullCorrespondenceStatus(context);
            }
        }
        catch(Exception e) {
            // Any exception from reading the date or pulling status stores a time 30 minutes after
            // now in UTC, so a failure at 12:00 UTC sets the next poll to 12:30.
            ds.setObject(context.getString(R.string.DATASTORE_NEXT_POLL_DATE), new DateTime(DateTimeZone.UTC).plusMinutes(30).toDate());
        }

    }

}
