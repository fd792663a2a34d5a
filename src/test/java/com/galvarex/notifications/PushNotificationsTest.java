/*
 * Checks the registration flow of PushNotifications with GoogleCloudMessaging, whose register
 * builds an id from the package name and the sender id and refuses a sender that is not all
 * digits. Results reach Unity through UnitySendMessage and are read back from the log under tag
 * Unity as Object.Method(message). Registration runs off the main thread and hands its result to
 * the UI thread, so the tests wait by polling and idling the main looper. An id already stored in
 * the Push preferences is sent at once.
 */
package com.galvarex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest
{
    /**
     * The package com.galvarex joined by a colon to sender 123456789, as register builds it, sent
     * to Push.OnRegistered.
     */
    private static final String REGISTERED = "Push.OnRegistered(com.galvarex:123456789)";

    private Activity activity;
    private PushNotifications push;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        push = new PushNotifications();
    }

    private void installGooglePlayServices()
    {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        // Initialise succeeds once a package with that name is installed.
        assertTrue(push.Initialise("Push", "OnRegistered", "OnError"));
    }

    private List<String> unityMessages()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    // Waits for the background registration to hand its result to the UI thread
    private List<String> awaitUnityMessages(int count) throws InterruptedException
    {
        // 40 s leaves room for the slowest case, the retries of a refused sender, which take about
        // 15 s.
        long deadline = System.currentTimeMillis() + 40000;
        while (unityMessages().size() < count && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return unityMessages();
    }

    @Test
    public void initialiseNeedsGooglePlayServices()
    {
        // Without Google Play services Initialise returns false, and a later RegisterDevice sends
        // Unity nothing.
        assertFalse(push.Initialise("Push", "OnRegistered", "OnError"));
        push.RegisterDevice("123456789");
        assertEquals(List.of(), unityMessages());

        installGooglePlayServices();
    }

    @Test
    public void registerDeviceSendsAndStoresTheRegistrationId() throws Exception
    {
        installGooglePlayServices();
        push.RegisterDevice("123456789");
        assertEquals(List.of(REGISTERED), awaitUnityMessages(1));

        // The stored id is sent again at once, without a background registration
        PushNotifications nextLaunch = new PushNotifications();
        nextLaunch.Initialise("Push", "OnRegistered", "OnError");
        nextLaunch.RegisterDevice("123456789");
        // Checked without waiting: the second message is already logged when RegisterDevice
        // returns.
        assertEquals(List.of(REGISTERED, REGISTERED), unityMessages());
        assertEquals("com.galvarex:123456789", activity.getSharedPreferences("Push", 0).getString("registrationId", ""));
    }

    @Test
    public void aNewVersionCodeOrUnregisterDeviceRegistersAgain() throws Exception
    {
        installGooglePlayServices();
        push.RegisterDevice("123456789");
        awaitUnityMessages(1);

        // Raising the installed versionCode makes the stored id stale, so the next RegisterDevice
        // sends nothing at once, registers again in the background, then stores version 2.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.galvarex").versionCode = 2;
        push.RegisterDevice("123456789");
        assertEquals(1, unityMessages().size());
        assertEquals(List.of(REGISTERED, REGISTERED), awaitUnityMessages(2));
        assertEquals(2, activity.getSharedPreferences("Push", 0).getInt("appVersion", 0));

        // UnregisterDevice empties the stored id, which sends the next RegisterDevice back to the
        // background.
        push.UnregisterDevice();
        assertEquals("", activity.getSharedPreferences("Push", 0).getString("registrationId", null));
        push.RegisterDevice("123456789");
        assertEquals(2, unityMessages().size());
        assertEquals(3, awaitUnityMessages(3).size());
    }

    @Test
    public void aRefusedSenderIdSendsTheErrorAfterFiveAttempts() throws Exception
    {
        installGooglePlayServices();
        long start = System.currentTimeMillis();
        // A sender id with a non-digit fails every attempt with INVALID_SENDER.
        push.RegisterDevice("not-a-number");

        assertEquals(List.of("Push.OnError(Error during registration: INVALID_SENDER)"), awaitUnityMessages(1));
        // Waits of 1, 2, 4 and 8 s between the five attempts, none after the last
        long elapsed = System.currentTimeMillis() - start;
        // The waits sum to 1 + 2 + 4 + 8 = 15 s; the upper bound allows for scheduling slack.
        assertTrue("took " + elapsed + " ms", elapsed >= 15000 && elapsed < 25000);
        // Five attempts, each logging a line that starts with Registering device.
        assertEquals(5, ShadowLog.getLogsForTag("UnityPushNotifications").stream()
                               .filter(item -> item.msg.startsWith("Registering device")).count());
    }
}
