/*
 * Checks how the fragment's WebViewClient routes followed links: links for other apps leave as
 * Intents, media and pages open the app's own screens, some links are swallowed, and comment
 * sign-in or sign-out reloads the module. Ordinary launches are read from the application shadow
 * through nextStarted(), while launches made through startActivityIfNeeded are seen only by the
 * shadowed task manager, so the config installs RecordingTaskManager and the tests read its list.
 * The file chooser given to pages is covered as well.
 */
package com.wellaren.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.IActivityTaskManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.wellaren.ScreenTest;
import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = WebFragmentRoutingTest.RecordingTaskManager.class)
public class WebFragmentRoutingTest extends ScreenTest {
    /**
     * Robolectric answers Activity.startActivityIfNeeded without recording it; this records what reaches the task manager.
     */
    @Implements(ActivityTaskManager.class)
    public static class RecordingTaskManager {
        /**
         * Static, so it is shared across tests and cleared before each launch.
         */
        static final List<Intent> started = new ArrayList<>();

        @Implementation
        protected static IActivityTaskManager getService() {
            // The deep proxy supplies default answers for every method; the outer proxy records
            // each startActivity call and then delegates to it.
            final IActivityTaskManager service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) {
                            // The Intent is taken from the fourth argument of startActivity.
                            started.add((Intent) args[3]);
                        }
                        return method.invoke(service, args);
                    });
        }
    }

    private WebViewClient client;

    @Before
    public void openLinkModule() {
        // Cleared before the launch so that only this test's starts are in the list.
        RecordingTaskManager.started.clear();
        launch(1L);
        client = web.getWebViewClient();
    }

    /** A link followed on a page that has finished loading. */
    private boolean follow(String url) {
        // Finishing first matters: while a page is still loading, a link is loaded in place
        // instead of being routed.
        client.onPageFinished(webView, LINK_URL);
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private static Intent lastToTaskManager() {
        return RecordingTaskManager.started.get(RecordingTaskManager.started.size() - 1);
    }

    private Intent openedBy(String url) {
        // Passes only when the client consumed the link and an activity was started through the
        // ordinary route.
        assertTrue(url, follow(url));
        Intent intent = nextStarted();
        assertTrue(url, intent != null);
        return intent;
    }

    private void assertOpens(String url, String action, String data) {
        Intent intent = openedBy(url);
        assertEquals(url, action, intent.getAction());
        assertEquals(url, data, intent.getDataString());
    }

    private void assertOpensScreen(String url, Class<? extends Activity> screen, String extra) {
        Intent intent = openedBy(url);
        assertEquals(url, screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, extra, intent.getStringExtra("URL"));
        // Building the screen from the same Intent checks that it starts up with those extras.
        Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() {
        final Uri[][] picked = new Uri[1][];
        // Returning true means the fragment took over the chooser; the callback stores whatever it
        // receives.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, value -> picked[0] = value, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/photo.jpg")));
        assertEquals(Uri.parse("file:///sdcard/photo.jpg"), picked[0][0]);

        // Starts non-null so that null afterwards proves the single-URI openFileChooser callback
        // ran with null on cancel.
        final Uri[] single = {Uri.EMPTY};
        ((WebFragment.AppWebChromeClient) web.getWebChromeClient()).openFileChooser(value -> single[0] = value);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(single[0]);
    }

    @Test
    public void linksToOtherAppsOpenThem() {
        assertOpens("https://example.com/feed/latest.rss", Intent.ACTION_VIEW, "https://example.com/feed/latest.rss");
        // A protocol-relative link gains the http: scheme before it is opened.
        assertOpens("//redirect.disqus.com/url?url=x", Intent.ACTION_VIEW, "http://redirect.disqus.com/url?url=x");
        assertOpens("market://details?id=com.example.reader", Intent.ACTION_VIEW, "market://details?id=com.example.reader");
        Intent video = openedBy("wellaren.youtube:abc123");
        // The wellaren.youtube: prefix is swapped for vnd.youtube:, and the rest is also passed as
        // the VIDEO_ID extra.
        assertEquals("vnd.youtube:abc123", video.getDataString());
        assertEquals("abc123", video.getStringExtra("VIDEO_ID"));
        // A wtai link becomes a tel: URI with the number after the semicolon, opened with
        // ACTION_VIEW, while a tel: link itself opens with ACTION_DIAL.
        assertOpens("wtai://wp/mc;5551234", Intent.ACTION_VIEW, "tel:5551234");
        assertOpens("tel:5551234", Intent.ACTION_DIAL, "tel:5551234");
        assertOpens("mailto:desk@example.com", Intent.ACTION_SENDTO, "mailto:desk@example.com");

        // A geo: link goes out through startActivityIfNeeded, so only the recording task manager
        // sees it.
        assertTrue(follow("geo:6.5,3.4"));
        Intent other = lastToTaskManager();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("geo:6.5,3.4", other.getDataString());
    }

    @Test
    public void intentLinksOpenTheAppOrItsStorePage() {
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
        // A fake installed app whose activity accepts the maps scheme, so that the intent: link
        // can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("maps");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);

        assertTrue(follow("intent://place#Intent;scheme=maps;package=com.example.maps;component=com.example.maps/.Map;end"));
        Intent opened = lastToTaskManager();
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(opened.getComponent());
        assertEquals("maps://place", opened.getDataString());
        // A selector could name any activity; it is dropped with the component.
        assertTrue(follow("intent://place#Intent;scheme=maps;SEL;component=com.example.maps/.Hidden;end"));
        assertNull(lastToTaskManager().getSelector());

        // When no installed app has the named package, the link opens a store search for that
        // package instead.
        assertOpens("intent://item#Intent;scheme=shop;package=com.example.shop;end",
                Intent.ACTION_VIEW, "market://search?q=pname:com.example.shop");
    }

    @Test
    public void ignoredRepeatedAndInPageLinks() {
        // A link ending in simple-loading.html is consumed without starting anything, since the
        // next assertOpens still finds the mailto Intent first.
        assertTrue(follow("https://example.com/simple-loading.html"));
        // about:blank is left for the WebView to load itself.
        assertFalse(follow("about:blank"));
        assertOpens("mailto:desk@example.com", Intent.ACTION_SENDTO, "mailto:desk@example.com");
        // The same link followed again is consumed without starting a second activity.
        assertTrue(follow("mailto:desk@example.com"));
        assertNull(nextStarted());
        // Coming back to the screen allows the same link again.
        controller.pause().resume();
        assertOpens("mailto:desk@example.com", Intent.ACTION_SENDTO, "mailto:desk@example.com");
    }

    @Test
    public void inAppScreensOpenForMediaAndLinks() {
        assertOpensScreen("wellaren.video:https://example.com/clip.mp4", ExoMediaPlayerActivity.class, "https://example.com/clip.mp4");
        assertOpensScreen("http://wellaren_base/story.html", WebBrowserActivity.class, "http:///story.html");
        // Media and image file extensions go to WebActionActivity, and other pages go to
        // WebBrowserActivity.
        assertOpensScreen("https://example.com/clip.mp4", WebActionActivity.class, "https://example.com/clip.mp4");
        assertOpensScreen("https://example.com/photo.png", WebActionActivity.class, "https://example.com/photo.png");
        assertOpensScreen("https://example.com/story.html", WebBrowserActivity.class, "https://example.com/story.html");

        // After a redirect the URL loads in place, with the language header.
        client.onPageStarted(webView, LINK_URL, null);
        // The start with no finish is what makes this link count as a redirect.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/moved.html"));
        assertNull(nextStarted());
        assertEquals("https://example.com/moved.html", web.getLastLoadedUrl());
        assertEquals("en-US", web.getLastAdditionalHttpHeaders().get("Accept-Language"));
    }

    @Test
    public void audioLinkLoadsThePlayerAndItsScreenPlaysIt() {
        String url = "https://example.com/talk.mp3";
        // Registers media info for the URL so that the shadow player can prepare it; the create
        // listener captures the player the helper builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        Intent screen = openedBy("wellaren.audio:" + url);
        assertEquals(MediaPlayerActivity.class.getName(), screen.getComponent().getClassName());
        // Running the main looper lets preparation finish; the player stays paused because nothing
        // has asked for play yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(created[0].isPlaying());

        Activity player = Robolectric.buildActivity(MediaPlayerActivity.class, screen).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // The second child is the play/pause button; clicking it asks the shared helper to play,
        // and the prepared player starts.
        layout.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(created[0].isPlaying());
    }

    @Test
    public void commentSignInAndOutReloadTheModule() {
        // Starting to load the comment embed page is expected to reload the module URL.
        client.onPageStarted(webView, "http://comment.example.com/embed", null);
        assertEquals(LINK_URL, web.getLastLoadedUrl());

        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        webView.loadUrl("https://example.com/other");
        // A login-success page finishing reloads the module; when the module then finishes, its
        // history is cleared and cookies are kept.
        client.onPageFinished(webView, "http://disqus.com/next/login-success/");
        assertEquals(LINK_URL, web.getLastLoadedUrl());
        client.onPageFinished(webView, LINK_URL);
        assertTrue(web.wasClearHistoryCalled());
        assertTrue(CookieManager.getInstance().hasCookies());

        webView.loadUrl("https://example.com/other");
        // A logout page finishing reloads the module and clears all cookies.
        client.onPageFinished(webView, "http://disqus.com/logout/");
        assertEquals(LINK_URL, web.getLastLoadedUrl());
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
