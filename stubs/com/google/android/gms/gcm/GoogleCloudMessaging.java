/*
 * Stand-in for the Google Cloud Messaging client of Google Play services. The registration server
 * can't be had here and is not rebuilt: a registration id is made from the app's package and the
 * sender id, and a sender id that is not a number is refused with "INVALID_SENDER". Compiled for
 * the tests and the example and left out of the jar, where Google Play services' class takes its place.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging
{
    private final Context context;

    private GoogleCloudMessaging(Context context)
    {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        // New object per call, whereas the real getInstance returns one shared instance.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException
    {
        StringBuilder registrationId = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds)
        {
            if (!senderId.matches("[0-9]+"))
            {
                throw new IOException("INVALID_SENDER");
            }
            registrationId.append(':').append(senderId);
        }
        return registrationId.toString();
    }

    /** No server holds the registration, so there is nothing to drop here. */
    public void unregister() throws IOException
    {
    }
}
