package com.galvarex.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the broadcast of an alarm that LocalNotifications scheduled and posts the notification
 * that its "msg" extra describes, under the tag and id that LocalNotifications cancels.
 */
public class NotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "UnityNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Every key read below except deep_link is required. A missing one throws
            // JSONException, so nothing is posted and the error is only logged.
            JSONObject json = new JSONObject(intent.getStringExtra("msg"));
            int notificationId = json.getInt("notification_id");

            // The small icon is a drawable named by the game, else the app's own icon
            int smallIcon = context.getResources().getIdentifier(json.getString("small_icon"), "drawable", context.getPackageName());
            // getIdentifier gives 0 when no drawable of that name exists. A full name such as
            // android:drawable/ic_dialog_info also resolves.
            if (smallIcon == 0)
            {
                smallIcon = context.getApplicationInfo().icon;
            }

            // A tap opens the deep link, or the app when there is none
            Intent tapIntent;
            if (json.has("deep_link"))
            {
                tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("deep_link")));
            }
            else
            {
                tapIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            }
            // The notification id is the request code, so each id keeps its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes only that id's intent.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(json.getString("title"))
                .setContentText(json.getString("message"))
                .setNumber(json.getInt("badge_number"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This tag and id must match what LocalNotifications cancels. Posting the same id
            // again replaces its notification.
            notificationManager.notify("local_notification", notificationId, notification);
        }
        catch (JSONException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }
}
