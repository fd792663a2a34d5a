/*
 * Stand-in for Unity's player class. The Unity engine is the host that loads this plug-in and it
 * can't be had here: this file only lets the plug-in's code run. It is compiled for the tests and
 * the example and left out of the jar, where Unity's own class takes its place.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** The game's Activity, set by the host before any plug-in call. */
    public static Activity currentActivity;

    /** Logs each message to a Unity object under the tag "Unity", where a run and a test see it. */
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Unity's own method calls the object's method instead of logging.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
