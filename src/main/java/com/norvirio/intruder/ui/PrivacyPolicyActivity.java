/*
 * Shows the privacy policy web page in a WebView with a toolbar back arrow. The URL comes from the
 * link_privacy_policy string, and a progress bar stays visible until the page finishes loading.
 * The WebView is set to fit the page width and allow pinch zoom, and Home in the toolbar closes
 * the screen.
 */
package com.norvirio.intruder.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvirio.intruder.R;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private Context context;

    private Toolbar toolbar;
    private android.support.v7.app.ActionBar supportActionBar;
    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(R.drawable.ic_ab_back);
        try {
            // Any error while installing the toolbar as the action bar is swallowed, and the
            // screen continues with whatever getSupportActionBar returns.
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
        }

        supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        progressBar = (ProgressBar) findViewById(R.id.processingView);
        webView = (WebView) findViewById(R.id.lisenceweb);
        
        // The null check lets the screen open from a layout without the WebView, just without the
        // page.
        if (webView != null) {
            webView.loadUrl(getResources().getString(R.string.link_privacy_policy));
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Called each time a page finishes. The bar is hidden after the first load and
                    // is not shown again on later navigation.
                    progressBar.setVisibility(View.GONE);
                }
            });
            WebSettings webSettings = webView.getSettings();
            // Wide viewport together with overview mode scales the page to fit the screen width.
            webSettings.setUseWideViewPort(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // setDisplayZoomControls exists from Honeycomb on. Pinch zoom stays on while the
                // on-screen zoom buttons are hidden.
                webSettings.setDisplayZoomControls(false);
            }
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setDefaultFontSize(13);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish returns to the previous activity, and super still runs afterward.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
