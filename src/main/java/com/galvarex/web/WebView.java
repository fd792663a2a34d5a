/*
 * Drives a full-screen web dialog for Unity and reports its events back to a Unity object through
 * UnitySendMessage. It acts as the dialog's page-load client, close-button listener and dismiss
 * listener. Initialise queues creation of the WebViewDialog on the UI thread and returns at once.
 * LoadWebsite, SetVisible(true) and SetCloseButton queue their work behind that creation and
 * depend on it having run. hasLoaded follows the page start and finish callbacks so Unity can poll
 * it.
 */
package com.galvarex.web;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

public class WebView extends WebViewClient implements View.OnClickListener, DialogInterface.OnDismissListener
{
    static final String TAG = "WebView";
    
    /**
     * Null until the queued creation in Initialise runs on the UI thread.
     */
    private WebViewDialog dialog;
    private boolean hasLoaded;
    private String messageObject;
    private String onCloseMessage;
    private String onLoadedMessage;
    private String onErrorMessage;

    public boolean Initialise(String messageObject, 
                              String onCloseMessage, 
                              String onLoadedMessage,
                              String onErrorMessage)
    {
        // Store target object and message
        this.messageObject = messageObject;
        this.onCloseMessage = onCloseMessage;
        this.onLoadedMessage = onLoadedMessage;
        this.onErrorMessage = onErrorMessage;

        Log.d(TAG, "Initialise");

        // Need to post to main thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A failure while building the dialog is only logged and leaves dialog null, while
                // Initialise has already returned true.
                try
                {
                    // Create a full screen dialog with a transparent background 
                    // and a webview, progress bar and button.
                    dialog = new WebViewDialog(WebView.this);
                }
                catch (Exception e)
                {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        });

        // Success
        return true;
    }

    public void LoadWebsite(final String siteUrl)
    {
        Log.d(TAG, "LoadWebsite"); 

        // Need to post to main thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The catch also absorbs a null dialog if creation failed, logging instead of
                // throwing on the UI thread.
                try
                {
                    // Start loading website
                    dialog.getWebView().loadUrl(siteUrl);
                }
                catch (Exception e)
                {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
        });
    }

    /**
     * True only between a page's onPageFinished and the next onPageStarted, and false before any
     * load.
     */
    public boolean HasSiteLoaded()
    {
        return hasLoaded;
    }

    public void SetVisible(boolean show)
    {
        if (show)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                     dialog.show();
                }
            });
        }
        else
        {
            // Dont need to post to main thread here
            dialog.dismiss();
        }
    }

    /**
     * WebViewDialog.setCloseButton posts to the UI thread again, so the image change runs one
     * queue turn after this runnable.
     */
    public void SetCloseButton(final String imagePath, final float posX, final float posY, 
                               final float scaleX, final float scaleY)
    {
        // Forward on to the dialog on the main thread, where Initialise creates it
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dialog.setCloseButton(imagePath, posX, posY, scaleX, scaleY);
            }
        });
    }




    // Button Press
    @Override
    public void onClick(View v)
    {
        // Hide the dialog when the close button is clicked
        SetVisible(false);
    }



    /**
     * Runs on each dismissal, whether from the close button, the back key handled by the dialog,
     * or SetVisible(false), so Unity gets one close message per dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        UnityPlayer.UnitySendMessage(messageObject, onCloseMessage, "");
    }



    /**
     * Returning the default false lets the WebView load clicked links itself instead of handing
     * them to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading (android.webkit.WebView view, String url)
    {
        return super.shouldOverrideUrlLoading(view, url);
    }


    @Override
    public void onPageStarted (android.webkit.WebView view, String url, Bitmap favicon)
    {
        Log.d(TAG, "onPageStarted");

        super.onPageStarted(view, url, favicon);
        // Reset after super so HasSiteLoaded reports false while any new page is loading.
        hasLoaded = false;
    }

    @Override
    public void onPageFinished (android.webkit.WebView view, String url)
    {
        Log.d(TAG, "onPageFinished");

        super.onPageFinished(view, url);
        hasLoaded = true;

        // Sent for each finished page, so a page that navigates again produces another loaded
        // message.
        UnityPlayer.UnitySendMessage(messageObject, onLoadedMessage, "");
    }

    @Override 
    public void onLoadResource(android.webkit.WebView view, String url)
    {
        Log.d(TAG, "onLoadResource");

        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
    {
        Log.d(TAG, "onReceivedError: " + description);

        super.onReceivedError(view, errorCode, description, failingUrl);

        // The error's description text is passed as the message parameter, and hasLoaded is left
        // unchanged here.
        UnityPlayer.UnitySendMessage(messageObject, onErrorMessage, description);
    }

}
