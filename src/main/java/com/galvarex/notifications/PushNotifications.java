package com.galvarex.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.galvarex.Parameters;
import com.galvarex.Utilities;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

/**
 * Registers the device for Google Cloud Messaging and reports the registration id, or an error,
 * back to a Unity object through UnitySendMessage.
 */
public class PushNotifications 
{
    private static final String PROPERTY_REG_ID = "registrationId";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String TAG = "UnityPushNotifications";

    private String senderId;
    private String registrationId;
    private GoogleCloudMessaging gcm;
    private String unityObject;
    private String onRegisteredMessage;
    private String onErrorMessage;

    /**
     * The three names are Unity targets for UnitySendMessage. unityObject also names the
     * SharedPreferences file that holds the stored id.
     */
    public boolean Initialise(String unityObject, 
                              String onRegisteredMessage, 
                              String onErrorMessage)
    {
        // Store Unity Object that is receiveing messages so we can SendUnityMessage
        this.unityObject = unityObject;
        this.onRegisteredMessage = onRegisteredMessage;
        this.onErrorMessage = onErrorMessage;
        
        // Use Google Cloud Messaging
        if (Utilities.DoesGooglePlayServicesExist())
        {
            // Will need a Google Project Id for this to be valid
            gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity.getApplicationContext());
        }
        
        // Success based on whether we can use Google Cloud Messaging
        return (gcm != null);
    }


    
    // Registration
    public void RegisterDevice(String senderId)
    {
        // Attempt to Register Google Cloud Messaging
        this.senderId = senderId;
        Log.d(TAG, "Registering for Push Notifications using id: " + this.senderId);
        if (gcm != null)
        {
            registrationId = getRegistrationId();
            if (registrationId.isEmpty())
            {
                // Register asynchronously on a background thread
                registerInBackground();
            }
            else
            {
                // Send back over to Unity
                UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
            }
        }
        else
        {
            // Failing as GCM is not available
            Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
        }
    }

   
    // Un registration, runs on the calling thread
    public void UnregisterDevice()
    {
        // Attempt to Unregister Google Cloud Messaging
        if (gcm != null)
        {
            try
            {
                // Unregister, then clear the stored registration id
                gcm.unregister();//throws IOException
                registrationId = "";
                // Stores an empty id, so the next RegisterDevice registers again.
                storeRegistrationId();
            }
            catch (IOException e)
            {
                // Unregistering failed.
                Log.e(TAG, "Error while unregistering: " + e.getMessage());
            }
        }
        else
        {
            Log.e(TAG, "GoogleCloudMessaging is required for push notifications");
        }
    }

    // Get the stored registration id, or empty if a new one is needed
    private String getRegistrationId() 
    {
        // Fetch registration key from local storage
        final SharedPreferences prefs = getGCMPrefereces();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty())
        {
            // Registration ID not found
            Log.d(TAG, "No registration id");
            return "";
        }
        
        // Did the version change since we last stored the id?
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Parameters.getBundleVersionInteger();
        if (registeredVersion != currentVersion)
        {
            Log.d(TAG, "App version changed; Registering new id");
            return "";
        }
        
        return registrationId;
    }
    
    // Store registration Id using local storage
    private void storeRegistrationId() 
    {
        Log.d(TAG, "Saving registration");
        final SharedPreferences prefs = getGCMPrefereces();
        int appVersion = Parameters.getBundleVersionInteger();
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putString(PROPERTY_REG_ID, registrationId);
        // commit writes to disk synchronously before returning.
        editor.commit();
    }
    
    // Preferences are stored under the Unity object's name
    private SharedPreferences getGCMPrefereces() 
    {
        return UnityPlayer.currentActivity.getSharedPreferences(unityObject, Context.MODE_PRIVATE);
    }


    // Async Task (Binding between the UI thread and the worker thread)
    private void registerInBackground() 
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
                new AsyncTask<Void, Void, String>()
                {
                    // Background 
                    @Override
                    protected String doInBackground(Void... params) 
                    {
                        String msg = "";
                        if (gcm != null)
                        {
                            // Cleared first, so an empty value in onPostExecute means every
                            // attempt failed.
                            registrationId = "";

                            // Five attempts with waits of 1000, 2000, 4000 and 8000 ms between
                            // them, about 15 s in all. No wait follows the last attempt, since the
                            // loop ends after it.
                            int MAX_ATTEMPTS = 5;
                            int BACKOFF_MILLI_SECONDS = 1000;
                            for (int i = 1; i <= MAX_ATTEMPTS; ++i)
                            {
                                // Register with Google Cloud Messaging
                                try 
                                {
                                    Log.d(TAG, "Registering device with Google Cloud Messaging. Attempt " + i);

                                    // Must be called on a background thread
                                    registrationId = gcm.register(senderId);//throws IOException
                                    msg = "Device Registered: " + registrationId;
                                } 
                                catch (IOException ex) 
                                {
                                    msg = "Error during registration: " + ex.getMessage();
                                }

                                 // Break if we got our Id
                                if (!registrationId.isEmpty() || i >= MAX_ATTEMPTS)
                                {
                                    return msg;
                                }
           
                                // Wait before the next attempt, doubling the delay each time
                                try
                                {
                                    Thread.sleep(BACKOFF_MILLI_SECONDS);
                                }
                                catch (InterruptedException e2)
                                {
                                    // Restore the interrupt flag
                                    Thread.currentThread().interrupt();
                                }
                                BACKOFF_MILLI_SECONDS *= 2;
                            }
               
                            return msg;
                        }

                        return "No Google Cloud Messaging Instance";
                    }

                    // UI Thread
                    @Override
                    protected void onPostExecute(String msg)
                    {
                        Log.d(TAG, msg);

                        // Check if we got a registration Id
                        if (!registrationId.isEmpty())
                        {
                            // Save in local shared data
                            storeRegistrationId();
                            // Pass back to Unity
                            UnityPlayer.UnitySendMessage(unityObject, onRegisteredMessage, registrationId);
                        }
                        else
                        {
                            // Pass back to Unity
                            UnityPlayer.UnitySendMessage(unityObject, onErrorMessage, msg);
                        }
                    }
                }.execute(null, null, null);
            }
        });
    }
    
}
