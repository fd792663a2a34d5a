package com.galvarex.web;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvarex.Utilities;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class WebViewDialog extends Dialog
{
    private static final String TAG = "WebViewDialog";
    
    private android.webkit.WebView webView;
    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private ImageButton closeButton;

    /**
     * Must run on the UI thread. dialogHandler receives page events, close-button clicks and
     * dismiss events.
     */
    public WebViewDialog(WebView dialogHandler)
    {
        // Create a full screen transparent dialog
        super(UnityPlayer.currentActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window dialogWindow = this.getWindow();
        // The window background is transparent so only the layout's own views draw.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
       
        // Dim behind the dialog, let touches outside it pass through, and go full screen
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // With FLAG_NOT_TOUCH_MODAL, touches outside the dialog's bounds pass to the window behind
        // it.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // Hide all bars 
        Utilities.HideSystemUI(dialogWindow, dialogWindow.getDecorView());

        // Inflate the XML views specified in the layout
        rootLayout = (RelativeLayout) Utilities.GetLayoutResource(this.getLayoutInflater(), null, "webview");
        
        // Store references to all the main elements
        webView = (android.webkit.WebView)Utilities.GetChildView(rootLayout, "webView");
        progressBar = (ProgressBar)Utilities.GetChildView(rootLayout, "progressBar");
        closeButton = (ImageButton)Utilities.GetChildView(rootLayout, "closeButton");

        // Link helper classes
        webView.setWebViewClient(dialogHandler);
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(android.webkit.WebView view, int progress)
            {
                // 100 means loading is done, so the bar is hidden. Any lower value shows the bar
                // and its progress.
                if (progress < 100)
                {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                    progressBar.setProgress(progress);
                }
                else
                {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });

        // Allow the web view to take focus
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // Bind to the close button
        closeButton.setOnClickListener(dialogHandler);

        // Bind to the dismisser
        setOnDismissListener(dialogHandler);

        // display all our new views
        setContentView(rootLayout);
        // FILL_PARENT is the older name for MATCH_PARENT.
        this.getWindow().setLayout(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                                   android.view.ViewGroup.LayoutParams.FILL_PARENT);
    }

    public android.webkit.WebView getWebView()
    {
        return webView;
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the dialog through dismiss, so the close message still reaches Unity.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            dismiss();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * imagePath is relative to the app's assets folder. Scale values multiply the bitmap's pixel
     * size; for example, a 64x32 image with scales 1.5 and 2 gives a 96x64 button.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setCloseButton(final String imagePath, final float posX, final float posY, 
                               final float scaleX, final float scaleY)
    {
        // Needs to occour onn main thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Load the image from the assets folder as a stream
                AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
                // If the asset fails to open, the stream stays null, decoding yields null, and the
                // button is left unchanged.
                InputStream stream = null;
                try
                {
                    stream = assetManager.open(imagePath);
                }
                catch (IOException e)
                {
                    Log.d(TAG, Log.getStackTraceString(e));
                }  
                // Now create a bitmap object from the stream
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                try
                {
                    if (stream != null)
                    {
                        stream.close();
                    }
                }
                catch (IOException e)
                {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
                if (bmp == null)
                {
                    return;
                }
                
                // Now create a drawable object from the bitmap
                Drawable draw = new BitmapDrawable(UnityPlayer.currentActivity.getResources(), bmp);
                
                // Finally assign the drawable object to the your image button
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    closeButton.setBackground(draw);
                }
                else
                {
                    closeButton.setBackgroundDrawable(draw);
                }
                
                // Size the button to the scaled bitmap
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
                layoutParams.width = (int) (bmp.getWidth()*scaleX);
                layoutParams.height = (int) (bmp.getHeight()*scaleY);
                // closeButton is a direct child of rootLayout
                rootLayout.updateViewLayout(closeButton, layoutParams);
            }
        });
    }

}
