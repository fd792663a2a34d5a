/*
 * Checks LocalNotifications against Robolectric's alarm and notification managers. Scheduling sets
 * an RTC alarm whose broadcast carries the notification, and firing that alarm makes
 * NotificationReceiver post it under tag local_notification and the given id. Alarms are told
 * apart by the data URI of their PendingIntent, which ends in notificationId= and the id. Nothing
 * fires by the clock: fire() sends the broadcast by hand and idles the main looper so the receiver
 * runs before the assertions.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest
{
    /**
     * Computed once when the class loads and shared by every test; since alarms are only fired by
     * hand, it matters only as the trigger time the tests compare.
     */
    private static final long IN_A_MINUTE = System.currentTimeMillis() + 60000;

    private Activity activity;
    private LocalNotifications notifications;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager posted;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        notifications = new LocalNotifications();
        assertTrue(notifications.Initialise());
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fires each scheduled alarm whose URI ends in = and the id, so 1 matches notificationId=1 but
     * not notificationId=11, then idles so the broadcast reaches the receiver.
     */
    private void fire(int notificationId)
    {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            if (shadowOf(alarm.operation).getSavedIntent().getDataString().endsWith("=" + notificationId))
            {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The data URIs of all alarms still scheduled, used to see which ids survive a cancel.
     */
    private List<String> scheduledUris()
    {
        List<String> uris = new ArrayList<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            uris.add(shadowOf(alarm.operation).getSavedIntent().getDataString());
        }
        return uris;
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires()
    {
        // A fully qualified icon name resolves through getIdentifier to the framework's
        // ic_dialog_info.
        notifications.ScheduleNotification(7, "android:drawable/ic_dialog_info", "Energy full",
                                           "Come back and play", IN_A_MINUTE, 3, "galvarex://level/2");
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // RTC, not RTC_WAKEUP, and the trigger time is passed through unchanged.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(IN_A_MINUTE, alarm.getTriggerAtMs());
        // Nothing is posted until the alarm fires.
        assertNull(posted.getNotification("local_notification", 7));

        fire(7);

        Notification notification = posted.getNotification("local_notification", 7);
        assertEquals("Energy full", shadowOf(notification).getContentTitle());
        assertEquals("Come back and play", shadowOf(notification).getContentText());
        assertEquals(3, notification.number);
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        // Auto-cancel removes the notification when it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // With a deep link, the tap intent is ACTION_VIEW on that URI.
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("galvarex://level/2", tap.getDataString());
    }

    @Test
    public void withoutDeepLinkOrKnownIconTheTapOpensTheAppUnderItsIcon()
    {
        // Registering a launcher filter gives getLaunchIntentForPackage an activity to return,
        // which the receiver uses as the tap intent when there is no deep link.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // An icon name that resolves to 0 falls back to the application icon, so the app is given
        // a known one to compare against.
        activity.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;

        notifications.ScheduleNotification(8, "no_such_icon", "Daily reward", "Ready", IN_A_MINUTE, 1, null);
        fire(8);

        Notification notification = posted.getNotification("local_notification", 8);
        assertEquals(android.R.drawable.sym_def_app_icon, notification.getSmallIcon().getResId());
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void schedulingAnIdAgainReplacesItsAlarm()
    {
        // The same id twice: the second call replaces the first alarm, so one alarm is left with
        // the later trigger time and, when fired, posts the second title.
        notifications.ScheduleNotification(5, "", "First", "One", IN_A_MINUTE, 0, null);
        notifications.ScheduleNotification(5, "", "Second", "Two", IN_A_MINUTE + 1000, 0, null);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(IN_A_MINUTE + 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        fire(5);
        assertEquals("Second", shadowOf(posted.getNotification("local_notification", 5)).getContentTitle());
    }

    @Test
    public void cancelNotificationStopsOneAlarmAndRemovesItsNotification()
    {
        // Id 1 is posted and scheduled again, id 2 only scheduled
        notifications.ScheduleNotification(1, "", "One", "1", IN_A_MINUTE, 0, null);
        fire(1);
        notifications.ScheduleNotification(1, "", "One", "1", IN_A_MINUTE + 1000, 0, null);
        notifications.ScheduleNotification(2, "", "Two", "2", IN_A_MINUTE, 0, null);

        // Cancelling id 1 must both drop its pending alarm and remove the notification already
        // posted, while id 2's alarm stays.
        notifications.CancelNotification(1);

        assertEquals(List.of("galvarex://notify?notificationId=2"), scheduledUris());
        assertNull(posted.getNotification("local_notification", 1));
    }

    @Test
    public void cancelAllNotificationsClearsEveryAlarmSinceInitialise()
    {
        notifications.ScheduleNotification(1, "", "One", "1", IN_A_MINUTE, 0, null);
        notifications.ScheduleNotification(2, "", "Two", "2", IN_A_MINUTE, 0, null);
        // One notification posted and one alarm still pending, so CancelAllNotifications is
        // checked against both kinds.
        fire(1);

        notifications.CancelAllNotifications();

        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, posted.size());
    }
}
