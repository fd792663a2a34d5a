/*
 * Checks the web page dialog of the WebView plug-in class under Robolectric, with a dialog shown
 * for a loaded URL before each test. No page really loads, so the tests play the browser's part by
 * calling the WebViewClient and WebChromeClient that the plug-in registered on the
 * android.webkit.WebView. What goes to Unity is read back from the log under tag Unity, and views
 * are found by their id names, the same way the plug-in's own lookups find them.
 */
package com.galvarex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

// Real bitmap decoding: like Android, it gives null for the stream of a missing asset
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WebViewTest
{
    private static final String URL = "https://news.galvarex.test/today";

    private Activity activity;
    private WebView web;
    private Dialog dialog;
    private android.webkit.WebView page;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        web = new WebView();
        assertTrue(web.Initialise("Browser", "OnClose", "OnLoaded", "OnError"));
        web.LoadWebsite(URL);
        web.SetVisible(true);
        dialog = ShadowDialog.getLatestDialog();
        // The child named webView in the dialog's layout is the page the plug-in loads into.
        page = (android.webkit.WebView) view("webView");
    }

    private View view(String name)
    {
        return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private List<String> unityMessages()
    {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void showsTheLoadedPageFullScreenAndReportsItToUnity()
    {
        assertTrue(dialog.isShowing());
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only the three immersive bits are masked out and compared, so other layout flags do not
        // affect the check.
        assertEquals(immersive, dialog.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        // The browser engine calls the registered client
        WebViewClient client = shadowOf(page).getWebViewClient();
        // onPageStarted clears HasSiteLoaded and sends nothing; onPageFinished sets it and sends
        // OnLoaded; a second start clears it again.
        client.onPageStarted(page, URL, null);
        assertFalse(web.HasSiteLoaded());
        client.onPageFinished(page, URL);
        assertTrue(web.HasSiteLoaded());
        client.onPageStarted(page, URL + "/2", null);
        assertFalse(web.HasSiteLoaded());
        // The error description becomes the OnError argument.
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", URL + "/2");

        assertEquals(List.of("Browser.OnLoaded()", "Browser.OnError(net::ERR_NAME_NOT_RESOLVED)"), unityMessages());
    }

    @Test
    public void theProgressBarFollowsLoading()
    {
        View progressBar = view("progressBar");
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();

        // Below 100 the bar is visible and shows the progress; at 100 it is GONE.
        chrome.onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, ((android.widget.ProgressBar) progressBar).getProgress());
        chrome.onProgressChanged(page, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void setCloseButtonShowsTheAssetImageScaled()
    {
        View closeButton = view("closeButton");
        Drawable before = closeButton.getBackground();
        // A missing asset decodes to null, so the button keeps its old background object, which
        // assertSame checks.
        web.SetCloseButton("missing.png", 0, 0, 1.5f, 2f);
        assertSame(before, closeButton.getBackground());

        web.SetCloseButton("close.png", 0, 0, 1.5f, 2f);
        // The new image and size are applied on the UI thread, so the test idles before reading
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        // The bitmap keeps its 64 px width while the layout scales the button: 64 × 1.5 = 96 wide
        // and 32 × 2 = 64 high.
        assertEquals(64, ((BitmapDrawable) closeButton.getBackground()).getBitmap().getWidth());
        assertEquals(96, closeButton.getLayoutParams().width);
        assertEquals(64, closeButton.getLayoutParams().height);
        assertEquals(96, closeButton.getWidth());
        assertEquals(64, closeButton.getHeight());
    }

    @Test
    public void setCloseButtonRightAfterInitialiseOnTheGameThread() throws InterruptedException
    {
        // Unity calls from its own thread; the dialog is made later, on the UI thread
        WebView gameWeb = new WebView();
        Thread game = new Thread(() ->
        {
            gameWeb.Initialise("Browser", "OnClose", "OnLoaded", "OnError");
            gameWeb.SetCloseButton("close.png", 0, 0, 1.5f, 2f);
            gameWeb.SetVisible(true);
        });
        game.start();
        game.join();
        // Runs the dialog creation that the game thread queued.
        shadowOf(Looper.getMainLooper()).idle();

        dialog = ShadowDialog.getLatestDialog();
        assertEquals(96, view("closeButton").getLayoutParams().width);
    }

    @Test
    public void theCloseButtonTheBackKeyAndSetVisibleFalseEachCloseThePage()
    {
        // The close button dismisses the dialog and sends OnClose.
        view("closeButton").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        web.SetVisible(true);
        // The back key closes the dialog the same way.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        web.SetVisible(true);
        // SetVisible(false) closes it too; each of the three ways sends one OnClose.
        web.SetVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertEquals(List.of("Browser.OnClose()", "Browser.OnClose()", "Browser.OnClose()"), unityMessages());
    }
}
