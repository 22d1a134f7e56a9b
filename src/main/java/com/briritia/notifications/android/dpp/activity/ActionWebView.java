/*
 * Shows a web page in an embedded WebView, taking the URL and the screen title from the launching
 * intent's extras. CaptiveWebViewConfigurer sets up the view and returns a client, which gets the
 * first chance at every activity result. Downloads are passed to whatever app can view that URL
 * and MIME type. Back steps through the page history before falling back to the default key
 * handling. Extending ActiveActivity marks the polling manager active while this screen is in the
 * foreground.
 */
package com.briritia.notifications.android.dpp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.briritia.notifications.android.dpp.CaptiveWebViewClient;
import com.briritia.notifications.android.dpp.CaptiveWebViewConfigurer;
import com.briritia.notifications.android.dpp.R;

public class ActionWebView extends ActiveActivity
{

    private CaptiveWebViewClient captiveWebViewClient;
    private WebView webView;
    /**
     * Hands a download to another app with ACTION_VIEW; if no app claims the URL and MIME type,
     * the exception is swallowed and the activity stays on the current page.
     */
    private final DownloadListener downloadListener = new DownloadListener()
    {

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimeType, long size)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimeType);
            boolean hasHandler = true;
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                hasHandler = false;
            }
            if (hasHandler)
            {
                // Closes this screen only after another app has taken the download.
                ActionWebView.this.finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this has to come before
        // setContentView below.
        this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();

        // The caller must supply "action_data" (the URL to load) and "display_text" (the title);
        // getExtras returns null when the intent carries no extras.
        Bundle extras = intent.getExtras();
        String url = extras.getString("action_data");

        setContentView(R.layout.main);
        setTitle(extras.getString("display_text"));

        webView = (WebView) findViewById(R.id.embeddedWebView);
        // Kept so onActivityResult can route results to the client that started them.
        captiveWebViewClient = CaptiveWebViewConfigurer.configureWebView(webView, this);
        webView.setDownloadListener(downloadListener);
        webView.loadUrl(url);
    } // End of onCreate().

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Back only pops WebView history while there is some; on the first page it falls through
        // and the activity closes as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            result = true;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    } // End of onKeyDown().

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The client returns true when the result belonged to one of its own requests; anything
        // else goes to the default handling.
        if(!captiveWebViewClient.processedActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    } // End of onActivityResult().
}
