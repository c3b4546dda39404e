/*
 * Shows a help page: a WebView loads the address in UrlConfig's googleUrl field, under a toolbar
 * whose up arrow closes the screen. onCreate must set the content view first, because both setup
 * methods look their views up in that layout.
 */
package com.torrolia.videoplayertannan;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

    public class HelpActivity extends android.support.v7.app.AppCompatActivity {
        private Toolbar toolbar;
        private WebView webView;

        private void setupWebView(){
            this.webView = (WebView)this.findViewById(R.id.web_view);
            // A plain WebViewClient makes links clicked in the page load inside this WebView
            // instead of being handed to an external browser.
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.loadUrl(new UrlConfig().googleUrl);
        }

        public void setupToolbar(){
            this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            this.toolbar.setTitle(MyApplication.getAppContext().getString(R.string.txt_help));
            this.setSupportActionBar(this.toolbar);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    finish();
                }
            });
        }

        @Override
        protected void onCreate( Bundle savedInstanceState ) {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_help);
            this.setupWebView();
            this.setupToolbar();
        }
    }
