/*
 * Base for the Robolectric screen tests: launch() takes MainActivity through its full start-up and
 * keeps the activity, its WebView and that WebView's shadow in fields for subclasses. preferences
 * is the same default store the app reads, so tests change settings through it.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.nigerian.news.today.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the app does and hands the tests its WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected static final String LINK_URL = "https://example.com/news";

    protected final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    protected final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView web;

    protected void launch(long moduleId) {
        launch(new Intent(app, MainActivity.class).putExtra("ModuleId", moduleId));
    }

    protected void launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the fragment has loaded
        // its page before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web);
        web = shadowOf(webView);
    }

    protected Intent nextStarted() {
        // Each call removes and returns the oldest started Intent not yet taken, or null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
