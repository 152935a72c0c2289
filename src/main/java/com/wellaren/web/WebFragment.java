/*
 * Shows one module's web content in a WebView inside a Fragment. onCreate looks up the module's
 * Web and Module records by the "ModuleId" argument. onViewCreated then configures the WebView,
 * installs a download listener, a JavaScript bridge and the two client classes, and loads the
 * module either as a URL with an Accept-Language header (type "Link") or as inline HTML against
 * baseUrl. AppWebViewClient routes each navigation: custom schemes, media, downloads and other
 * links go to other activities or to DownloadManager instead of loading in place. The fields
 * firstPage, redirected, needsReload and lastUrl are set by the clients as pages start, finish or
 * fail, and the menu methods read them to pick refresh or cancel and to decide how to reload. File
 * uploads start in AppWebChromeClient, which stores a ValueCallback and opens a chooser with
 * request code 1; onActivityResult answers that callback.
 */
package com.wellaren.web;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wellaren.activity.ExoMediaPlayerActivity;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.MediaPlayerActivity;
import com.wellaren.activity.WebActionActivity;
import com.wellaren.activity.WebBrowserActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.core.ErrorLogger;
import com.wellaren.core.Theme;
import com.wellaren.data.Module;
import com.wellaren.data.Web;
import com.wellaren.helper.LanguageUtil;
import com.wellaren.helper.ResourceReleaser;
import com.wellaren.util.FileUtil;
import com.wellaren.util.MimeUtil;
import com.nigerian.news.today.R;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Needs a "ModuleId" long argument and a host activity that is an AppCompatActivity with a support
 * action bar, and a MainActivity by the time onResume runs, because those methods cast
 * getActivity() to these types. It also needs the application object to be an ApplicationContext.
 */
public final class WebFragment extends Fragment {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Wraps the WebView and is released in onDestroy. It stays null if onViewCreated threw before
     * creating it, which is why onDestroy checks it first.
     */
    private ResourceReleaser cleanup;

    private Web web;
    private Module module;
    private ApplicationContext context;
    /**
     * The last URL that shouldOverrideUrlLoading routed. A second call for the same URL is
     * swallowed. onResume clears it, so the same link can be opened again after the user returns
     * from the activity it launched.
     */
    private String lastUrl;
    /**
     * Read with Bundle.getLong, which yields 0 when the argument is absent.
     */
    private Long moduleId;
    /**
     * Set by onReceivedError after the failed page is replaced with the inline error HTML. While
     * it is true, refresh reloads the module's own content; webView.reload() would only reload the
     * error page.
     */
    private boolean needsReload;

    /**
     * Base URL for inline HTML, so relative links in that HTML resolve under this prefix.
     * shouldOverrideUrlLoading sends URLs with this prefix to WebBrowserActivity, and
     * onPageStarted ignores a load of exactly this URL.
     */
    private String baseUrl = "http://wellaren_base";
    /**
     * Starts true, is cleared by onPageStarted and by each shouldOverrideUrlLoading call, and is
     * set again by onPageFinished unless a redirect is in progress. onPrepareOptionsMenu shows
     * refresh only while it is true and redirected is false; otherwise it shows cancel.
     */
    boolean firstPage = true;
    /**
     * Becomes true when shouldOverrideUrlLoading runs while firstPage is already false, as happens
     * for a redirect during a load. While it is true, ordinary URLs are reloaded in this WebView
     * with the language header instead of being sent to another activity. onPageFinished resets
     * it.
     */
    boolean redirected = false;

    /**
     * Single-Uri callback used by the openFileChooser variants of older WebViews. The array form
     * below comes from onShowFileChooser. onActivityResult answers whichever is set and then
     * clears both.
     */
    private ValueCallback<Uri> filePathCallback;
    private ValueCallback<Uri[]> filePathCallbacks;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later use of context (data, theme, download and connection helpers) relies on this
        // cast, so the application class must be ApplicationContext.
        this.context = (ApplicationContext) this.getActivity().getApplicationContext();
        this.moduleId = this.getArguments().getLong("ModuleId");
        // Both records are keyed by the same module id; web holds the type ("Link" or inline) and
        // the data, and module supplies the guid recorded at the end of onViewCreated.
        this.web = this.context.dataManager.getWeb(this.moduleId);
        this.module = this.context.dataManager.getModule(this.moduleId);
        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the root leaves the layout's root unattached; the FragmentManager adds
        // the returned view to the container itself.
        return inflater.inflate(R.layout.web_toolbar, null);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        // The whole setup sits in one try: an exception anywhere is logged and the remaining steps
        // are skipped, which can leave a WebView with no page loaded. onPause, onResume and
        // onPrepareOptionsMenu check webView for null.
        try {
            this.progressBar = rootView.findViewById(R.id.web_progress);
            // Matches the 0–100 range that WebChromeClient.onProgressChanged reports.
            this.progressBar.setMax(100);
            this.webView = rootView.findViewById(R.id.web);
            // Created as soon as the WebView is found, so onDestroy can release it even if a later
            // setup step fails.
            this.cleanup = new ResourceReleaser(this.webView);
            // DOM storage (localStorage) is only set on API 7 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
                this.webView.getSettings().setDomStorageEnabled(true);
            }

            // Form data and passwords are not stored. JavaScript is enabled because pages use the
            // WellaRen bridge, but scripts may not open windows without a user gesture.
            this.webView.getSettings().setSaveFormData(false);
            this.webView.getSettings().setSavePassword(false);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

            // Every request from this WebView carries the application-wide user agent string.
            this.webView.getSettings().setUserAgentString(this.context.userAgent);
            this.webView.getSettings().setSupportZoom(false);
            this.webView.getSettings().setBuiltInZoomControls(false);
            // Plugins, extra windows and geolocation are turned off, so pages cannot open popups
            // or request location through this WebView.
            this.webView.getSettings().setPluginState(WebSettings.PluginState.OFF);
            this.webView.getSettings().setSupportMultipleWindows(false);
            this.webView.getSettings().setLoadWithOverviewMode(false);
            this.webView.getSettings().setGeolocationEnabled(false);

            // setDisplayZoomControls exists only from API 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.webView.getSettings().setDisplayZoomControls(false);
            }

            // With the wide viewport off, pages are laid out at the view's width rather than at a
            // desktop-sized virtual viewport.
            this.webView.getSettings().setUseWideViewPort(false);


            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The activity is passed so the chrome client can reach the application context for
            // its video progress view.
            this.webView.setWebChromeClient(new AppWebChromeClient((AppCompatActivity) this.getActivity()));
            this.webView.setWebViewClient(new AppWebViewClient());
            this.webView.setFocusableInTouchMode(true);
            this.webView.setFocusable(true);
            this.webView.setHorizontalScrollBarEnabled(false);
            // Touches request focus so that form fields in the page get keyboard input. Returning
            // false lets the WebView still handle the same event for scrolling and clicks.
            this.webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });

            // Called when the WebView meets a response it cannot display, such as a file
            // attachment. The request is handed to the system DownloadManager with the same
            // settings as the download branch of shouldOverrideUrlLoading.
            this.webView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // DownloadManager exists only from API 9, so older devices pass the URL to
                    // whichever app handles ACTION_VIEW.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                        // Writing to external storage needs this permission. Without it, the else
                        // branch only asks for it, and the user has to start the download again
                        // after granting.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            context.downloadHelper.prepare();
                            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                            Request request = new Request(Uri.parse(url));
                            // The first argument is passed as null; the name comes from the URL
                            // and the server's MIME type, and the destination Uri is built from
                            // that name.
                            String fileName = context.downloadHelper.buildFileName(null, url, mimetype);
                            request.setDestinationUri(context.downloadHelper.buildDestinationUri(fileName));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                // Before API 11 only a running notification can be requested; from
                                // API 11 the notification also stays after completion.
                                request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            } else {
                                request.setShowRunningNotification(true);
                            }
                            // Follows the app's Wi-Fi-only setting; when it is off, both Wi-Fi and
                            // mobile data are allowed. Roaming is never allowed.
                            if (context.connectionSettings.isWifiOnly()) {
                                request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
                            } else {
                                request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
                            }
                            request.setAllowedOverRoaming(false);
                            // set our meta data
                            request.setTitle(fileName);
                            request.setDescription(url);
                            request.setMimeType(mimetype);
                            // start download
                            dm.enqueue(request);
                            // Confirms the start, for example "Downloading: report.pdf", built
                            // from the string resource and the file name.
                            Toast.makeText(
                                    context,
                                    getString(R.string.downloading) + ": " + fileName,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // Request code 123 identifies this permission request to
                            // EasyPermissions.
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.downloads_need_storage), 123, perms);
                        }
                    }
                }
            });

            // Pages reach this object as window.WellaRen. Only methods annotated with
            // @JavascriptInterface are exposed from API 17.
            this.webView.addJavascriptInterface(new JsBridge(this.getActivity()), "WellaRen");

            // CookieSyncManager.createInstance must come before getInstance on older platforms.
            // Any cookie-setup failure is logged and the page still loads.
            try {
                CookieSyncManager.createInstance(this.getActivity());
                CookieManager cm = CookieManager.getInstance();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From API 21, WebView rejects third-party cookies by default; accepting them
                    // lets embedded frames from other hosts keep their sessions.
                    cm.setAcceptThirdPartyCookies(this.webView, true);
                }

                CookieSyncManager.getInstance().sync();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            // Make sure webview didn't get killed by system
            if (savedInstanceState != null) {
                // After recreation the WebView restores the history and current page saved by
                // onSaveInstanceState instead of loading the module again. needsReload keeps its
                // default of false on the new instance.
                this.webView.restoreState(savedInstanceState);
            } else {
                // For "Link" the data is a URL to fetch; for any other type it is an HTML document
                // loaded against baseUrl, with an empty history URL.
                if (this.web.getType().equals("Link")) {
                    Map<String, String> headersMap = new HashMap<>();
                    // Sent so the server can answer in the language the user selected in the app;
                    // the same header is built again wherever the module is reloaded.
                    headersMap.put("Accept-Language", LanguageUtil.getLanguageHeader(this.context));
                    this.webView.loadUrl(web.getData(), headersMap);
                } else {
                    this.webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                }
                this.needsReload = false;
            }
            // Only reached when every step above succeeded, so a failed setup leaves the tracker
            // on its previous guid.
            this.context.moduleTracker.setCurrentGuid(this.module.getGuid());
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Exposed to page scripts under the name given at addJavascriptInterface. For example, a page
     * calling window.WellaRen.getDisplayTheme() receives the current theme's primary background
     * colour as a string.
     */
    public final class JsBridge {
        /**
         * Shadows the fragment's own context field, which is why getDisplayTheme reaches the
         * ApplicationContext through WebFragment.this.
         */
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showToast(String msg) {
            // Shows the page-supplied text for a short time using the activity context passed in
            // at setup.
            Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getDisplayTheme() {
            // Reads the theme at call time, so a page that asks again after a theme change gets
            // the new colour.
            return WebFragment.this.context.themeManager.theme.PrimaryBgColor;
        }
    }

    /**
     * Drives the page progress bar and the action bar title, supplies a video loading view, and
     * starts the file chooser for upload fields.
     */
    final class AppWebChromeClient extends WebChromeClient {
        private ProgressBar progressView;
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.CENTER
        );
        private ApplicationContext applicationContext;
        private AppCompatActivity activity;

        public AppWebChromeClient(AppCompatActivity activity) {
            super();
            this.activity = activity;
            // Kept so getVideoLoadingProgressView can build a ProgressBar without going through
            // the fragment.
            this.applicationContext = (ApplicationContext) this.activity.getApplicationContext();
        }



        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            filePathCallback = uploadMsg;
            Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("*/*");
            // Started through the fragment, so the result arrives in this fragment's
            // onActivityResult with request code 1.
            startActivityForResult(
                    Intent.createChooser(chooseFileIntent, "File Chooser"),
                    1);
        }

        /**
         * Takes a raw ValueCallback, which is stored unchecked in the Uri-typed field. acceptType
         * is ignored and every file type is offered.
         */
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(chooseFileIntent, "File Chooser"),
                    1);
        }


        /**
         * acceptType and capture are both ignored, so camera capture hints from the page have no
         * effect.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            filePathCallback = uploadFile;

            Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(chooseFileIntent, "File Chooser"),
                    1);
        }

        /**
         * Used from API 21. Returning true tells the WebView that the stored callback will be
         * answered; onActivityResult does that with one Uri or with null. fileChooserParams is
         * ignored.
         */
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallbacks,
                WebChromeClient.FileChooserParams fileChooserParams) {
            // Written through WebFragment.this because the parameter has the same name as the
            // field.
            WebFragment.this.filePathCallbacks = filePathCallbacks;
            Intent chooseFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            chooseFileIntent.setType("*/*");
            startActivityForResult(
                    Intent.createChooser(chooseFileIntent, "File Chooser"),
                    1);
            return true;
        }


        /**
         * Built lazily and reused on later calls, so the WebView always gets the same view
         * instance.
         */
        @Override
        public View getVideoLoadingProgressView() {
            if (this.progressView == null) {
                this.progressView = new ProgressBar(this.applicationContext);
            }
            return this.progressView;
        }

        /**
         * Progress arrives from 0 to 100. For example, 45 shows the bar at 45; 100 hides it and
         * resets it to 0, so the next load starts from empty.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            } else {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(0);
            }
        }

        /**
         * Empty titles are skipped, so inline HTML without a title keeps the previous title. If
         * the fragment is detached, getActivity() returns null and the resulting exception is
         * logged.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                if (!TextUtils.isEmpty(title)) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Pauses the WebView's activity while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            // WebView.onPause is public only from API 11, so older versions call it by reflection;
            // a failure there only prints a stack trace.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.webView.onPause();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onPause").invoke(this.webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Cleared so a link that launched another activity can be opened again after the user
        // comes back.
        this.lastUrl = null;
        if (this.webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.webView.onResume();
            } else {
                try {
                    Class.forName("android.webkit.WebView").getMethod("onResume").invoke(this.webView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Casts to MainActivity, so this fragment may only be hosted there. It enables the Up
        // arrow in the toolbar.
        ActionBar toolbar = ((MainActivity) this.getActivity()).getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setHomeButtonEnabled(true);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView's resources before the framework finishes destroying the fragment.
        if (this.cleanup != null) {
            this.cleanup.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each navigation action invalidates the menu, so onPrepareOptionsMenu recomputes which of
        // back, forward, refresh and cancel are visible.
        switch (item.getItemId()) {
            case R.id.menu_backward:
                this.webView.goBack();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_cancel:
                this.webView.stopLoading();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_forward:
                this.webView.goForward();
                getActivity().supportInvalidateOptionsMenu();
                break;
            case R.id.menu_refresh:
                // After an error, the current page is the inline error HTML, so the module's
                // original content is loaded again and needsReload is cleared. Otherwise a "Link"
                // module reloads whatever page is current, and an inline module reloads its HTML.
                if (this.needsReload) {
                    if (this.web.getType().equals("Link")) {
                        Map<String, String> headersMap = new HashMap<>();
                        headersMap.put("Accept-Language", LanguageUtil.getLanguageHeader(this.context));
                        this.webView.loadUrl(web.getData(), headersMap);
                    } else {
                        this.webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                    this.needsReload = false;
                } else {
                    if (this.web.getType().equals("Link")) {
                        this.webView.reload();
                    } else {
                        this.webView.loadDataWithBaseURL(baseUrl, web.getData(), "text/html", "UTF-8", "");
                    }
                }
                getActivity().supportInvalidateOptionsMenu(); // Basic repaint
                break;
            default:
                break;
        }
        // Fragment's default returns false, so the activity can still see the same item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the back, forward, refresh and cancel items; their visibility and icons are set
        // in onPrepareOptionsMenu.
        inflater.inflate(R.menu.web_fragment_option_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Prepare the navigation: forward, backward
        if(this.webView != null && this.webView.canGoBack()) {
            menu.findItem(R.id.menu_backward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_backward).setVisible(false);
        }

        if (this.webView != null && this.webView.canGoForward()) {
            menu.findItem(R.id.menu_forward).setVisible(true);
        } else {
            menu.findItem(R.id.menu_forward).setVisible(false);
        }

        // Prepare the navigation: refresh, cancel
        if(this.firstPage && !this.redirected) {
            menu.findItem(R.id.menu_cancel).setVisible(false);
            menu.findItem(R.id.menu_refresh).setVisible(true);
        } else {
            menu.findItem(R.id.menu_cancel).setVisible(true);
            menu.findItem(R.id.menu_refresh).setVisible(false);
        }

        MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
        MenuItem itemCancel = menu.findItem(R.id.menu_cancel);
        MenuItem itemForward = menu.findItem(R.id.menu_forward);
        MenuItem itemBack = menu.findItem(R.id.menu_backward);

        // Picks light icons for the dark theme and dark icons otherwise, so the items stay visible
        // on the toolbar.
        Theme.Mode mode = context.themeManager.getCurrentTheme();
        if (mode == Theme.Mode.DARK) {
            itemRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
            itemCancel.setIcon(R.drawable.holo_dark_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_dark_navigation_forward);
            itemBack.setIcon(R.drawable.holo_dark_navigation_back);

        } else {
            itemRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
            itemCancel.setIcon(R.drawable.holo_light_navigation_cancel);
            itemForward.setIcon(R.drawable.holo_light_navigation_forward);
            itemBack.setIcon(R.drawable.holo_light_navigation_back);
        }

        // This overrides the earlier refresh choice. For a "Link" module that is loading, refresh
        // and cancel are both visible; for an inline module refresh is always hidden, even when
        // the page is idle.
        if (this.web.getType().equals("Link")) {
            itemRefresh.setVisible(true);
        } else {
            itemRefresh.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView's history into the same bundle that onViewCreated later passes to
        // restoreState.
        this.webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the one used by every file chooser start in AppWebChromeClient.
        if(requestCode==1) {

            if( null != filePathCallback ) {
                Uri result = null;
                // A cancelled chooser or a missing intent yields null, which the callback receives
                // as "no file chosen".
                if (null == intent || resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    result = intent.getData();
                }
                if (null != result){
                    String filePath = FileUtil.getPath(getActivity(), result);
                    Uri filePathUri = Uri.fromFile(new File(filePath));
                    // Every stored callback is answered, with a file or with null, because the
                    // WebView waits for that answer before it will open another chooser.
                    filePathCallback.onReceiveValue(filePathUri);
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            }

            if( null != filePathCallbacks ) {
                Uri result = null;
                if (null == intent || resultCode != Activity.RESULT_OK) {
                    result = null;
                } else {
                    result = intent.getData();
                }
                if (null != result){
                    String filePath = FileUtil.getPath(getActivity(), result);
                    Uri filePathUri = Uri.fromFile(new File(filePath));
                    filePathCallbacks.onReceiveValue(new Uri[] {filePathUri});
                } else {
                    filePathCallbacks.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared, so a later chooser result cannot answer a request that
            // has already been handled.
            filePathCallback = null;
            filePathCallbacks = null;
        }
    }

    /**
     * Decides where each navigation goes and tracks page start and finish. The start and finish
     * handlers update firstPage and redirected for the menu, reload the module after comment,
     * sign-in and sign-out pages, and clear history after those reloads.
     */
    final class AppWebViewClient extends WebViewClient {
        /**
         * Set when a sign-in or sign-out reloads the module; history is cleared once that load finishes.
         */
        private boolean clearHistoryOnFinish;



        /**
         * This older callback signature is the one overridden here. The error description is shown
         * as a toast, needsReload is set for the refresh button, and the failed page is replaced
         * with an inline "page not found" document built from the string resources.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
            needsReload = true;
            webView.loadDataWithBaseURL(baseUrl, "<html><head>" +
                    "<meta charset=\"utf-8\">" +
                    " <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">" +
                    " <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
                    " <title>" + getString(R.string.page_not_found) + "</title> <style type=\"text/css\">" +
                    " body{" +
                    "padding-top:40px;background-color:#F7F7F7;-webkit-font-smoothing:antialiased;font-style:normal;font-family:sans-serif}" +
                    " .material404{background-color:#757575;box-shadow:0px 4px 6px rgba(187, 187, 187, 1);padding:25px;}" +
                    " .container{width:95%;vertical-align:middle;}" +
                    " div.material404 h1{color:#FFFFFF;font-size:1.75em;}" +
                    " div.material404 p{color:#FFFFFF;font-size:1.4em;}" +
                    " @media only screen and (min-width : 990px) {" +
                    " .container{width:80%;}div.material404 h1{color:#FFFFFF;font-size:3em;}" +
                    "div.material404 p{color:#FFFFFF;font-size:2.0em;} " +
                    "} " +
                    "</style> " +
                    "</head> " +
                    "<body> <center> <div class=\"container\"> " +
                    "<center><div class=\"material404\"><h1>" + getString(R.string.page_not_found) + "</h1>" +
                    " <br /> <p>" + getString(R.string.page_not_found_desc) + "<br></p></div></center> <br /> </div> </center> </body> </html>" ,"text/html", "UTF-8", "");
        }
        /**
         * Returning true means the URL was handled here and the WebView does not load it;
         * returning false lets the WebView load it. Checks run in order, and the first rule that
         * matches decides.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Runs before any routing, so even URLs that are then sent to another app update the
            // redirect state.
            if (!firstPage) {
                redirected = true;
            }

            firstPage = false;

            if (url.endsWith("simple-loading.html")) {
                // Ignore the placeholder loading page
                return true;
            } else if (url.endsWith("/latest.rss")) {
                // Feed URLs are passed to any app that handles ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            } else if ((url.contains("//redirect.disqus.com")
                    || url.startsWith("https://www.facebook.com/sharer.php")
                    || url.startsWith("https://twitter.com/intent/tweet?url=")
                    || url.equals("http://disqus.com/")
                    || url.equals("http://disqus.com/account/")
                    || url.startsWith("http://docs.disqus.com/kb"))) {

                if(url.startsWith("//"))
                {
                    url = "http:" + url;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            } else if (url == null) {
                return false;
            } else if (lastUrl != null && lastUrl.equals(url)) {
                // Duplicate call for the same URL
                return true;
            } else {
                // Recorded before routing, so a second call for the same URL is swallowed even if
                // the first one failed.
                lastUrl = url;
                try {
                    // Store links are passed to whichever app handles the market: scheme.
                    if (url != null && url.startsWith("market://")) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }

                    try {
                        if (url != null && url.startsWith("wellaren.youtube:")) {
                            String youtubeKey = "wellaren.youtube:";
                            // This requires at least one character after the prefix. For example,
                            // "wellaren.youtube:abc" opens "vnd.youtube:abc" with VIDEO_ID "abc";
                            // the bare prefix falls through to the later rules.
                            if (url.startsWith(youtubeKey) && url.length() > youtubeKey.length()) {
                                String videoUrl = url.substring(youtubeKey.length());
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
                                        + videoUrl));
                                intent.putExtra("VIDEO_ID", videoUrl);
                                startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url != null && url.startsWith("wellaren.video:")) {
                            String videoUrl = url.replace("wellaren.video:", "");

                            try {
                                Intent videoIntent = new Intent(context, ExoMediaPlayerActivity.class);
                                videoIntent.putExtra("URL", videoUrl);
                                startActivity(videoIntent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }

                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url != null && url.startsWith("wellaren.audio:")) {
                            // Loads the stripped URL into the app-wide media player, passing it as
                            // both arguments and leaving it stopped, then opens
                            // MediaPlayerActivity to control playback.
                            String audioUrl = url.replace("wellaren.audio:", "");

                            try {
                                // set media url
                                context.mediaPlayer.load(audioUrl, audioUrl);
                                context.mediaPlayer.setPlaying(false);

                                Intent audioIntent = new Intent(getActivity(), MediaPlayerActivity.class);
                                startActivity(audioIntent);
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }

                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        if (url != null && url.startsWith("http://wellaren_base")) {
                            Intent i = new Intent(getActivity(), WebBrowserActivity.class);
                            i.putExtra("URL", url.replace("http://wellaren_base", "http://"));
                            getActivity().startActivity(i);
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                    try {
                        // wtai://wp/mc;number
                        // number=string(min=1)
                        if (url != null && url.startsWith("wtai://wp/")) {
                            String wtaikey = "wtai://wp/mc;";
                            if (url.startsWith(wtaikey)) {
                                String phoneNumber = url.substring(wtaikey.length());
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"
                                        + phoneNumber));
                                startActivity(intent);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    try {
                        if (url != null && url.startsWith("tel:")) {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(i);
                            return true;
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                        return false;
                    }

                    // about: pages are left to the WebView; mailto: links open a mail composer
                    // through ACTION_SENDTO.
                    if (url != null && url.startsWith("about:")) {
                        return false;
                    } else if (url != null && url.startsWith("mailto:")) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(i);
                        return true;
                    } else {
                        /**
                         * After redirection, we reload the page manually to update the accept-language to use
                         * user's selected language.
                         */
                        if (redirected) {
                            try {
                                Map<String, String> headersMap = new HashMap<String, String>();
                                headersMap.put("Accept-Language", LanguageUtil.getLanguageHeader(context));
                                view.loadUrl(url, headersMap);
                                return true;
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }

                        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            // The type is looked up from the URL. Video, audio and image types
                            // open in WebActionActivity. Other "application" types, except xhtml,
                            // are downloaded on API 9 and up. Everything else opens in
                            // WebBrowserActivity. For example, "application/pdf" is downloaded,
                            // while "application/xhtml+xml" opens in the browser activity.
                            String mimeType = MimeUtil.getMimeType(url);

                            if (mimeType != null
                                    && (mimeType.contains("video") || mimeType.contains("audio") || mimeType.contains("image"))) {
                                Intent i = new Intent(getActivity(), WebActionActivity.class);
                                i.putExtra("URL", url);
                                getActivity().startActivity(i);
                            } else if (mimeType != null
                                    && mimeType.contains("application")
                                    && !mimeType.contains("xhtml")
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};
                                // Same DownloadManager setup as the download listener, except that
                                // the MIME type comes from the lookup above instead of the server
                                // response.
                                if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                                    context.downloadHelper.prepare();
                                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                    Request request = new Request(Uri.parse(url));
                                    String fileName = context.downloadHelper.buildFileName(null, url, mimeType);
                                    request.setDestinationUri(context.downloadHelper.buildDestinationUri(fileName));
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                    } else {
                                        request.setShowRunningNotification(true);
                                    }
                                    if (context.connectionSettings.isWifiOnly()) {
                                        request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
                                    } else {
                                        request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
                                    }
                                    request.setAllowedOverRoaming(false);
                                    // set our meta data
                                    request.setTitle(fileName);
                                    request.setDescription(url);
                                    request.setMimeType(mimeType);
                                    // start download
                                    dm.enqueue(request);
                                    Toast.makeText(
                                            context,
                                            getString(R.string.downloading) + ": " + fileName,
                                            Toast.LENGTH_LONG
                                    ).show();
                                } else {
                                    EasyPermissions.requestPermissions(getActivity(), getString(R.string.downloads_need_storage), 123, perms);
                                }
                            } else {
                                Intent i = new Intent(getActivity(), WebBrowserActivity.class);
                                i.putExtra("URL", url);
                                getActivity().startActivity(i);
                            }
                            // Every http and https URL is handled here, so none of them load
                            // inside this WebView unless the redirect branch above reloaded it.
                            return true;
                        } else if (url != null) {
                            Intent intent;
                            try {
                                // Non-http schemes are parsed as intent URIs; a URI that cannot be
                                // parsed is left to the WebView.
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            } catch (URISyntaxException ex) {
                                Log.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
                                return false;
                            }

                            try {
                                if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                                    String packagename = intent.getPackage();
                                    if (packagename != null) {
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:" + packagename));
                                        marketIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        startActivity(marketIntent);
                                        return true;
                                    }
                                }
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                                return false;
                            }

                            // sanitize the Intent, ensuring web pages can not bypass browser
                            // security (only access to BROWSABLE activities).
                            if (intent != null) {
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                            }

                            try {
                                // A request code of -1 asks for no result. startActivityIfNeeded
                                // returns false when no new activity was started, and then the
                                // fallback below runs.
                                if (getActivity().startActivityIfNeeded(intent, -1)) {
                                    return true;
                                }
                            } catch (ActivityNotFoundException e) {
                                // No application can handle this request.
                                ErrorLogger.log(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // Reached after a logged exception or when no earlier rule returned. The URL is
                // tried once more with a plain ACTION_VIEW, and the method returns false only if
                // that also fails.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(browserIntent);
                    return true;
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    return false;
                }
            }
        }

        /**
         * Loads the module's own content the same way onViewCreated does. It is used to come back
         * from comment pages and after sign-in or sign-out, and any failure is only logged.
         */
        private void loadPage(WebView view) {
            try {
                if (web.getType().equals("Link")) {
                    Map<String, String> headersMap = new HashMap<String, String>();
                    headersMap.put("Accept-Language", LanguageUtil.getLanguageHeader(context));
                    view.loadUrl(web.getData(), headersMap);
                } else {
                    view.loadDataWithBaseURL(baseUrl, web.getData(), "text/html",
                            "UTF-8", "");
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each start clears firstPage and refreshes the menu, so cancel replaces refresh while
            // the page loads.
            firstPage = false;
            if (getActivity() != null) {
                getActivity().supportInvalidateOptionsMenu();
            }
            // A start at exactly baseUrl is the module's own inline HTML, so nothing more is done.
            if (url.equals("http://wellaren_base")) {
                return;
            } else if (url.startsWith("http://comment")) {
                loadPage(view);
            } else {
                if (url.startsWith("http://disqus.com/_ax/google/complete/")
                        || url.startsWith("http://disqus.com/_ax/facebook/complete/")) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // On a normal finish, firstPage becomes true and the menu is refreshed, so refresh
            // shows again. During a redirect, firstPage stays false and redirected is reset, so
            // the next finish counts as normal.
            if (!redirected) {
                firstPage = true;
            }

            if (firstPage && !redirected) {
                if (getActivity() != null) {
                    getActivity().supportInvalidateOptionsMenu();
                }
            } else {
                redirected = false; // Reset ourself
            }

            // Logging out clears every cookie and reloads the module. Clearing history once the
            // reload has finished stops Back from returning to pages of the ended session.
            if (url.startsWith("http://disqus.com/logout")) {
                // special handling for logout, clear all cookie
                CookieManager.getInstance().removeAllCookie();
                loadPage(view);
                clearHistoryOnFinish = true;
            } else if (url.startsWith("http://disqus.com/next/login-success/")
                    || url.startsWith("http://disqus.com/_ax/twitter/complete/")) {
                // reload the page after login
                loadPage(view);
                clearHistoryOnFinish = true;
            } else if (clearHistoryOnFinish) {
                clearHistoryOnFinish = false;
                webView.clearHistory();
            }
        }
    }
}
