/*
 * Checks the page chrome around module 1's WebView: the action bar title and progress bar, the
 * options menu, the JavaScript bridge, error handling and the lifecycle. Menu state is read the
 * way the framework builds it, through onCreatePanelMenu then onPreparePanel, so visibility and
 * icons reflect history, loading state, module type and theme at that moment.
 */
package com.wellaren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.nigerian.news.today.R;
import com.wellaren.ScreenTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebFragmentPageTest extends ScreenTest {
    @Before
    public void openLinkModule() {
        launch(1L);
    }

    /**
     * Builds a new menu on each call, so the result reflects the state at the time of the call
     * rather than an earlier preparation.
     */
    private Menu preparedMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /**
     * Selects an item from a freshly prepared menu, going through the activity so that the
     * fragment's menu handler runs.
     */
    private void select(int itemId) {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, preparedMenu().findItem(itemId));
    }

    /**
     * Joins the titles of visible items with single spaces, in menu order; a menu with nothing
     * visible gives an empty string.
     */
    private static String shown(Menu menu) {
        String shown = "";
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown += menu.getItem(i).getTitle() + " ";
            }
        }
        return shown.trim();
    }

    private static int icon(Menu menu, int itemId) {
        // Returns the drawable resource id the item's icon was created from, so icon choice can be
        // compared by id.
        return shadowOf(menu.findItem(itemId).getIcon()).getCreatedFromResId();
    }

    @Test
    public void barShowsAppNameThenPageTitleAndProgressFollowsLoading() {
        assertEquals("News", activity.getSupportActionBar().getTitle());
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onReceivedTitle(webView, "Top stories");
        // An empty title is expected to be ignored, leaving the previous one in place.
        chrome.onReceivedTitle(webView, "");
        assertEquals("Top stories", activity.getSupportActionBar().getTitle());

        ProgressBar progress = activity.findViewById(R.id.web_progress);
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        // At 100 the bar hides; below that it shows the current value.
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void menuFollowsHistoryLoadStateAndTheme() {
        Menu menu = preparedMenu();
        // A fresh page with no history shows only Refresh, with light-theme icons because the
        // theme is unset.
        assertEquals("Refresh", shown(menu));
        assertEquals(R.drawable.ic_refresh_black_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_light_navigation_back, icon(menu, R.id.menu_backward));

        web.pushEntryToHistory("https://example.com/a");
        web.pushEntryToHistory("https://example.com/b");
        web.pushEntryToHistory("https://example.com/c");
        // Three entries and one step back make both back and forward possible; onPageStarted then
        // marks a load in progress, and the next prepare picks up the theme change.
        webView.goBack();
        web.getWebViewClient().onPageStarted(webView, "https://example.com/a", null);
        preferences.edit().putString("theme", "DARK").commit();
        menu = preparedMenu();
        // A Link module keeps Refresh beside Cancel while loading.
        assertEquals("Back Forward Refresh Cancel", shown(menu));
        assertEquals(R.drawable.ic_refresh_white_24dp, icon(menu, R.id.menu_refresh));
        assertEquals(R.drawable.holo_dark_navigation_cancel, icon(menu, R.id.menu_cancel));
        assertEquals(R.drawable.holo_dark_navigation_forward, icon(menu, R.id.menu_forward));
    }

    @Test
    public void htmlModuleNeverShowsRefresh() {
        // Module 2 holds HTML, so there is nothing to refresh; while it loads, only Cancel
        // appears.
        launch(2L);
        assertEquals("", shown(preparedMenu()));
        web.getWebViewClient().onPageStarted(webView, "https://example.com/a", null);
        assertEquals("Cancel", shown(preparedMenu()));
    }

    @Test
    public void menuActionsDriveTheWebView() {
        web.pushEntryToHistory("https://example.com/a");
        web.pushEntryToHistory("https://example.com/b");
        select(R.id.menu_backward);
        select(R.id.menu_forward);
        select(R.id.menu_refresh);
        // Selecting Cancel after Refresh leaves the reload count at one.
        select(R.id.menu_cancel);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals(1, web.getGoForwardInvocations());
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void loadErrorShowsNotFoundPageAndRefreshRetriesTheModule() {
        webView.loadUrl("https://example.com/missing");
        // A failed load shows the error description as a toast and replaces the page with a
        // built-in not-found page.
        web.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://example.com/missing");
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>Page not found</h1>"));

        // After an error, Refresh loads the module again from its URL rather than reloading the
        // error page.
        select(R.id.menu_refresh);
        assertEquals(LINK_URL, web.getLastLoadedUrl());
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
        assertEquals(0, web.getReloadInvocations());
        // Once retried, Refresh reloads the page in place again.
        select(R.id.menu_refresh);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void javascriptBridgeShowsToastAndTellsTheTheme() {
        // The bridge is registered under the name WellaRen; getDisplayTheme returns the current
        // theme's background colour and follows a theme change without a relaunch.
        WebFragment.JsBridge bridge = (WebFragment.JsBridge) web.getJavascriptInterface("WellaRen");
        bridge.showToast("Saved for later");
        assertEquals("Saved for later", ShadowToast.getTextOfLatestToast());
        assertEquals("#FFFFFF", bridge.getDisplayTheme());
        preferences.edit().putString("theme", "DARK").commit();
        assertEquals("#212121", bridge.getDisplayTheme());
    }

    @Test
    public void recreationRestoresThePageAndLifecycleReachesTheWebView() {
        assertTrue(web.wasOnResumeCalled());
        // The Up arrow must be enabled for the home item to reach MainActivity.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        controller.pause();
        assertTrue(web.wasOnPauseCalled());

        ShadowWebView first = web;
        controller.recreate();
        // Recreation destroys the old WebView; the new one neither loads a URL nor loads data, so
        // its page is expected to come from saved state.
        assertTrue(first.wasDestroyCalled());
        ShadowWebView restored = shadowOf((WebView) controller.get().findViewById(R.id.web));
        assertNull(restored.getLastLoadedUrl());
        assertNull(restored.getLastLoadDataWithBaseURL());

        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertTrue(controller.get().isFinishing());
    }
}
