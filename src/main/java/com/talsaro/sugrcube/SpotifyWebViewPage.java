/*
 * Shows a web page whose address and toolbar title come from intent extras, with a progress bar
 * that fills while the page loads and then disappears. A button tries to open the music app by its
 * package name, falling back first to its store listing and then to its website.
 */
package com.talsaro.sugrcube;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

public class SpotifyWebViewPage extends AppCompatActivity implements View.OnClickListener{

    /**
     * Intent extra keys under which callers put the page URL and the toolbar title; either one may
     * be left out.
     */
    public static final String EXTRA_URL = "EXTRA_URL";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    private ProgressBar mProgressBar;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spotify_webview_page);
        getWindow().setBackgroundDrawable(null);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // The toolbar's navigation icon acts like the system Back key.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Initialize ProgressBar
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);

        //Initialize WebView
        WebView webView = (WebView)findViewById(R.id.webview);
        // JavaScript, overview mode and wide viewport let the page use its own viewport width and
        // start zoomed out to fit the screen.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
                // Once loading reaches 100 the bar is hidden, and nothing in this page shows it
                // again for later navigations.
                if(newProgress == 100)
                mProgressBar.setVisibility(View.GONE);
            }
        });

        //Load web page
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL extra the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        mButton = (Button) findViewById(R.id.spotify_button);
        mButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the music button is routed here, with the activity acting as its listener.
        if(v == mButton){
            openSpotifyApp();
        }
    }

    private void openSpotifyApp(){
        Intent intent = AppContext.getInstance().getPackageManager().getLaunchIntentForPackage("com.spotify.music");
        // A null launch intent means the app is not installed. A market: link is tried first; if
        // no app can handle it, startActivity throws ActivityNotFoundException and the website
        // opens instead.
        if(intent == null) {
            try {
                Uri uri = Uri.parse("market://details?id=com.spotify.music");
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com"));
                startActivity(intent);
            }
        } else{
            startActivity(intent);
        }
    }
}
