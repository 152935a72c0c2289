/*
 * Keeps one WebView and destroys it on release(); the WebView must not be used after that.
 */
package com.wellaren.helper;

import android.webkit.WebView;

/**
 * This releases a screen's WebView once the screen is destroyed.
 */
public final class ResourceReleaser {
    private final WebView webView;

    public ResourceReleaser(WebView webView) {
        this.webView = webView;
    }

    public void release() {
        this.webView.destroy();
    }
}
