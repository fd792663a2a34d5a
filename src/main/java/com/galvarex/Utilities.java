package com.galvarex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * Helpers shared by the plug-in's classes. Resources are looked up by name in the app's package,
 * because a plug-in's own R class does not match the ids of the Unity app it is built into.
 */
public class Utilities
{
    /**
     * True when the Google Play services package is installed. Only its presence is checked, never
     * its version.
     */
    public static boolean DoesGooglePlayServicesExist()
    {
        try
        {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    // Immersive full screen: the status and navigation bars stay hidden until swiped in
    public static void HideSystemUI(Window window, View decorView)
    {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static View GetLayoutResource(LayoutInflater inflater, ViewGroup root, String name)
    {
        // With a root given, the layout is attached to it and inflate returns root, not the
        // layout's own top view.
        return inflater.inflate(GetResourceId(name, "layout"), root);
    }

    public static View GetChildView(View root, String name)
    {
        return root.findViewById(GetResourceId(name, "id"));
    }

    /**
     * getIdentifier gives 0 when no resource of that name and type exists in the app's package.
     */
    private static int GetResourceId(String name, String type)
    {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
