/*
 * Schedules and cancels local notifications for a Unity game through AlarmManager broadcasts to
 * NotificationReceiver. Each notification is keyed by its id, which is written into the Intent's
 * data URI. PendingIntent matching compares the data but not the extras, so that URI alone lets a
 * later call find, replace or cancel the same alarm. Initialise must run first, because every
 * other method does nothing until both system services are obtained.
 */
package com.galvarex.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications 
{
    private static final String NOTIFICATION_DATA_URI = "galvarex://notify?notificationId=";
    private static final String TAG = "UnityLocalNotifications";

    /**
     * Ids scheduled since Initialise, held in memory only, so CancelAllNotifications cannot reach
     * alarms set before a process restart.
     */
    private HashSet<Integer> pendingNotifications;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;
    

    /**
     * Returns false if either service is missing; calling it again empties the tracked id set.
     */
    public boolean Initialise()
    {
        pendingNotifications = new HashSet<Integer>();

        // Get the AlarmManager Service
        alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        return (alarmManager != null && notificationManager != null);
    }



    public void CancelNotification(int notificationId)
    {
        if (alarmManager != null && notificationManager != null)
        {
            // Context
            Context context = UnityPlayer.currentActivity.getApplicationContext();

            // Pending Intent
            Intent intent = new Intent(context, NotificationReceiver.class);
            // The id is dropped from the set even if no alarm is found below.
            pendingNotifications.remove(notificationId);

            // Add Notification Id to URL
            Uri uri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
            // With the matching URI, FLAG_NO_CREATE returns the existing PendingIntent or null,
            // never a new one.
            intent.setData(uri);

            // Create Pending Intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
            

            // Cancel the Pending Alarm
            if (pendingIntent != null)
            {
                // This only stops a pending alarm; the tag-and-id cancel below removes an already
                // shown notification either way.
                alarmManager.cancel(pendingIntent);
                Log.d(TAG, "Canceled Nofitification " + notificationId);
            }

            // Cancel the Notification Itself
            // Local Notifications use their own tag
            notificationManager.cancel("local_notification", notificationId);
        }
    }



    public void CancelAllNotifications()
    {
        if (alarmManager != null && notificationManager != null)
        {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            Intent intent = new Intent(context, NotificationReceiver.class);
            int count = 0;

            for (Integer notificationId : pendingNotifications)
            {
                // Add Notification Id to URL
                Uri uri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
                intent.setData(uri);

                // Create Pending Intent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

                if(pendingIntent != null)
                {
                    // Cancel the Pending Notification
                    alarmManager.cancel(pendingIntent);
                    // Counts only alarms still pending, not ids whose alarm already fired.
                    ++count;
                }
                
                // Cancel the notification itself
                notificationManager.cancel("local_notification", notificationId);
            }

            // Cleared after the loop because removing from a HashSet during for-each iteration
            // throws ConcurrentModificationException.
            pendingNotifications.clear();
            Log.d(TAG, "Canceled " + count + " Notifications");
        }
    }



    /**
     * The fire time is wall-clock epoch milliseconds for AlarmManager.RTC, which does not wake a
     * sleeping device.
     */
    public void ScheduleNotification(int notificationId, String smallIconId, 
                                     String title, String message, long fireTimeInMilliseconds, 
                                     int badgeNumber, String deepLink)
    {
        if (alarmManager != null && notificationManager != null)
        {
            // Context and Intent
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            Intent intent = new Intent(context, NotificationReceiver.class);

            // Add Notification Id to URL
            Uri myUri = Uri.parse(NOTIFICATION_DATA_URI + notificationId);
            // Scheduling an id that is already pending reuses its PendingIntent:
            // FLAG_UPDATE_CURRENT swaps in the new extras and AlarmManager.set replaces the
            // earlier time, so each id keeps one alarm.
            intent.setData(myUri);

            // Store data in intent
            intent.putExtra("local_notification", true);
            // On a JSONException the method returns before anything is scheduled or tracked.
            try
            {
                JSONObject json = new JSONObject();
                json.put("title", title);
                json.put("message", message);
                json.put("notification_id", notificationId);
                json.put("badge_number", badgeNumber);
                json.put("small_icon", smallIconId);

                // Some notifications may not have a Deep Link
                if (deepLink != null)
                {
                    json.put("deep_link", deepLink);
                }

                intent.putExtra("msg", json.toString());
            }
            catch (JSONException e) 
            { 
                Log.e(TAG, Log.getStackTraceString(e)); 
                return;
            }
        
            // Create Pending Intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Store Notification Id so we can cancel when required
            pendingNotifications.add(notificationId);

            // Schedule
            alarmManager.set(AlarmManager.RTC, fireTimeInMilliseconds, pendingIntent);
            Log.d(TAG, "Scheduled Notification " + notificationId + ": " + title);
        }
    }
}
