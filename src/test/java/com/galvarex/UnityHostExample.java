/*
 * Drives the plug-in end to end under Robolectric the way a Unity game would: it builds an
 * Activity, hands it to UnityPlayer.currentActivity, then walks through local notifications, push
 * registration and the web page dialog in turn, printing each result. Messages meant for Unity
 * objects are read back from the log under the tag Unity, where UnityPlayer.UnitySendMessage
 * writes them. The field messagesShown marks how far that log has been printed, so each print
 * shows only new messages. Work queued on the main looper runs only when idle() is called, so each
 * step whose effect lands on the UI thread is followed by it before anything is read.
 */
package com.galvarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.galvarex.notifications.LocalNotifications;
import com.galvarex.notifications.PushNotifications;
import com.galvarex.web.WebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * Plays the Unity game's part: makes the game's Activity, then calls the plug-in as the game's C#
 * scripts would and prints what comes back. Not one of the tests; run it with
 * mvn test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    private Activity activity;
    /**
     * Index into the Unity log of the first message not yet printed; it only grows, and the wait
     * loop in run compares the log's size against it.
     */
    private int messagesShown;

    // Prints the messages that reached Unity objects since the last call
    private void printUnityMessages()
    {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; messagesShown < messages.size(); messagesShown++)
        {
            System.out.println("  to Unity: " + messages.get(messagesShown).msg);
        }
    }

    /**
     * Runs the tasks queued on the paused main looper, such as delivered alarm broadcasts and work
     * the plug-in hands to the UI thread.
     */
    private void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up a dialog's child by its id name in the app's package, the same lookup
     * Utilities.GetChildView makes.
     */
    private View view(Dialog dialog, String name)
    {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void run() throws Exception
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, because the plug-in's code reads the Activity from this
        // field.
        UnityPlayer.currentActivity = activity;

        System.out.println("Local notifications");
        LocalNotifications local = new LocalNotifications();
        System.out.println("  Initialise: " + local.Initialise());
        // 3600000 ms is one hour past now; the alarms are fired by hand, so the times only order
        // them.
        long inAnHour = System.currentTimeMillis() + 3600000;
        local.ScheduleNotification(1, "android:drawable/ic_dialog_info", "Lives refilled",
                                   "Your five lives are waiting", inAnHour, 1, "galvarex://play");
        local.ScheduleNotification(2, "app_icon", "Daily gift", "Open today's chest", inAnHour + 3600000, 2, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        System.out.println("  alarms after scheduling 1 and 2: " + alarms.getScheduledAlarms().size());
        local.CancelNotification(2);
        System.out.println("  alarms after CancelNotification(2): " + alarms.getScheduledAlarms().size());
        // With id 2 cancelled, the next scheduled alarm is id 1's; firing it sends the broadcast,
        // and idle() lets the receiver post the notification under tag local_notification and id
        // 1.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification notification = posted.getNotification("local_notification", 1);
        System.out.println("  alarm 1 fired, posted: \"" + shadowOf(notification).getContentTitle() + "\" / \""
                           + shadowOf(notification).getContentText() + "\", number " + notification.number
                           + ", icon " + activity.getResources().getResourceName(notification.getSmallIcon().getResId())
                           + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // An empty icon name and a third pending alarm give CancelAllNotifications both an alarm
        // and the posted notification 1 to clear.
        local.ScheduleNotification(3, "", "Tournament", "Starts soon", inAnHour, 0, null);
        local.CancelAllNotifications();
        System.out.println("  after CancelAllNotifications: " + alarms.getScheduledAlarms().size()
                           + " alarms, " + posted.size() + " notifications");

        System.out.println("Push notifications");
        PushNotifications push = new PushNotifications();
        System.out.println("  Initialise without Google Play services: " + push.Initialise("Push", "OnRegistered", "OnError"));
        // Initialise reports false until a package named com.google.android.gms is installed in
        // the shadow package manager.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        System.out.println("  Initialise with Google Play services: " + push.Initialise("Push", "OnRegistered", "OnError"));
        // With no stored id yet, the result comes later from a background registration rather than
        // during this call.
        push.RegisterDevice("123456789");
        // Sleeps and idles until at least one Unity message appears past messagesShown; this loop
        // has no time limit.
        while (ShadowLog.getLogsForTag("Unity").size() == messagesShown)
        {
            Thread.sleep(20);
            idle();
        }
        printUnityMessages();
        System.out.println("  RegisterDevice again sends the stored id:");
        // The id saved by the first registration is sent at once, so no wait is needed before
        // printing.
        push.RegisterDevice("123456789");
        printUnityMessages();
        push.UnregisterDevice();
        // UnregisterDevice leaves the stored id as an empty string rather than removing the key.
        System.out.println("  after UnregisterDevice the stored id is \""
                           + activity.getSharedPreferences("Push", 0).getString("registrationId", null) + "\"");

        System.out.println("Web page");
        WebView web = new WebView();
        System.out.println("  Initialise: " + web.Initialise("Browser", "OnClose", "OnLoaded", "OnError"));
        // The URL is loaded before SetVisible(true) shows the dialog, which getLatestDialog then
        // returns.
        web.LoadWebsite("https://news.galvarex.test/today");
        web.SetVisible(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        android.webkit.WebView page = (android.webkit.WebView) view(dialog, "webView");
        System.out.println("  dialog showing: " + dialog.isShowing() + ", loading " + shadowOf(page).getLastLoadedUrl());
        // The browser engine's part: it calls the clients that the plug-in registered
        WebViewClient client = shadowOf(page).getWebViewClient();
        // No page really loads under Robolectric, so the example calls the registered clients
        // itself in the order a browser would: start, progress, finish.
        client.onPageStarted(page, "https://news.galvarex.test/today", null);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 60);
        System.out.println("  at 60%: progress bar shown " + view(dialog, "progressBar").isShown() + ", HasSiteLoaded " + web.HasSiteLoaded());
        // onPageFinished sets HasSiteLoaded and sends OnLoaded to the Browser object; progress 100
        // hides the bar.
        client.onPageFinished(page, "https://news.galvarex.test/today");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        System.out.println("  finished: progress bar shown " + view(dialog, "progressBar").isShown() + ", HasSiteLoaded " + web.HasSiteLoaded());
        // A failed load passes its description string to OnError.
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", "https://news.galvarex.test/archive");
        printUnityMessages();

        View closeButton = view(dialog, "closeButton");
        // The image is 64x32, so the scales 1.5 and 2 give a 96x64 button; idle() runs the layout
        // that applies the new size before its width and height are read.
        web.SetCloseButton("close.png", 0, 0, 1.5f, 2f);
        idle();
        System.out.println("  close button from the 64x32 close.png at 1.5 x 2: " + closeButton.getWidth() + "x" + closeButton.getHeight());
        // The close button, the back key and SetVisible(false) each dismiss the dialog and send
        // OnClose, so the dialog is shown again before the next way is tried.
        closeButton.performClick();
        idle();
        System.out.println("  close button clicked, dialog showing: " + dialog.isShowing());
        web.SetVisible(true);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        System.out.println("  back key, dialog showing: " + dialog.isShowing());
        web.SetVisible(true);
        web.SetVisible(false);
        idle();
        System.out.println("  SetVisible(false), dialog showing: " + dialog.isShowing());
        // Prints the three OnClose messages gathered from the three ways of closing.
        printUnityMessages();
    }
}
