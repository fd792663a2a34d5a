package com.galvarex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Values of the app that the plug-in is built into.
 */
public class Parameters
{
    private static final String TAG = "UnityParameters";

    // The app's versionCode (Unity's bundle version code), or 0 if the package can't be read
    public static int getBundleVersionInteger()
    {
        // currentActivity must be set by the host before this call. A null Activity throws
        // NullPointerException, which the catch below does not handle.
        Activity activity = UnityPlayer.currentActivity;
        try
        {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            return 0;
        }
    }
}
