/*
 * Loads the passed URL into a bare WebView that fills the screen, with no WebViewClient and no
 * JavaScript, for media and image links.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * This shows the video, audio or image at the "URL" extra in a WebView.
 */
public final class WebActionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
