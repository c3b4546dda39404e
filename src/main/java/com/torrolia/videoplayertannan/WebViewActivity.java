/*
 * Shows the page named by the "URL" intent extra in a WebView. onStart loads it only while the
 * WebView has no current URL, so a page already shown is kept when the activity restarts.
 */
package com.torrolia.videoplayertannan;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebViewActivity extends AppCompatActivity {

    private String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        url = getIntent().getStringExtra("URL");

        webView = (WebView) findViewById(R.id.web_view);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (webView.getUrl() == null)
            webView.loadUrl(url);
    }
}
