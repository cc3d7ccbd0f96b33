/*
 * Robolectric tests for MainActivity, which hosts a WebView. Each test calls start() to build the
 * activity with or without a network and keeps its WebView and recording shadow in fields. The
 * tests then drive the WebViewClient, the WebChromeClient, the MyHandler JavaScript interface and
 * the back key directly. They check the dialogs shown, the intents started and the URLs or scripts
 * loaded. Work that the activity posts to the main looper is run by idling the looper before the
 * asserts that depend on it.
 */
package tr.com.selvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.LoadRecorder.class)
public class MainActivityTest {

    /** Keeps every URL the WebView is asked to load; ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class LoadRecorder extends ShadowWebView {
        /**
         * Holds URLs in call order, javascript: URLs included, which is what loadedScript()
         * searches.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so the superclass still updates
            // getLastLoadedUrl(), which the start tests read.
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /**
     * These three fields are set only by start(), so each test must call it before using them.
     */
    private MainActivity activity;
    private WebView web;
    private LoadRecorder shadow;

    /**
     * With online false, the network is cleared before setup() runs the lifecycle, so onCreate
     * already sees no active network.
     */
    private void start(boolean online) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        if (!online) {
            // The activity from get() is constructed but not yet created, so its connectivity
            // service can be changed in advance.
            ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // setup() runs create, start and resume and makes the activity visible.
        activity = controller.setup().get();
        web = activity.findViewById(R.id.webView);
        shadow = Shadow.extract(web);
    }

    private String own(String path) {
        return "https://" + activity.getString(R.string.url_host) + path;
    }

    /**
     * Each method of this proxy returns the parsed Uri whatever is called, so only getUrl() gives
     * a value of the right type.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void onlineStartLoadsTheSite() {
        start(true);
        assertEquals(activity.getString(R.string.url_string), shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("MyHandler") instanceof JSHandler);
        // A true result means the listener consumes long clicks on the WebView.
        assertTrue(shadow.getOnLongClickListener().onLongClick(web));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineStartLoadsBlankPageAndShowsDialogOnlyItsButtonCloses() {
        start(false);
        // Offline, the blank-page resource is loaded in place of the site.
        assertEquals(activity.getString(R.string.fileBlank), shadow.getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadowDialog = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        // Because the dialog is not cancelable, back or an outside touch cannot close it, so only
        // the negative button can.
        assertFalse(shadowDialog.isCancelable());
        assertEquals(activity.getString(R.string.str_no_network), shadowDialog.getTitle().toString());
        assertEquals(activity.getString(R.string.str_no_net_msg), shadowDialog.getMessage().toString());
        assertEquals(R.drawable.ic_dialog_menu_generic, shadowDialog.getIconId());
        assertEquals(activity.getString(R.string.str_tamam),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs any dismissal posted by the click before isShowing() is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void linksAreRouted() {
        start(true);
        WebViewClient client = shadow.getWebViewClient();

        // The String overload returns true for mailto, and the started intent is a chooser that
        // wraps ACTION_SENDTO with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.str_send_email), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent sendTo = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto:info@example.com", sendTo.getDataString());

        // A request on the site's own host returns false, so the WebView loads it itself and no
        // dialog appears.
        assertFalse(client.shouldOverrideUrlLoading(web, request(own("/page"))));
        assertNull(ShadowDialog.getLatestDialog());

        String other = "https://other.example.org/x";
        // Any other host is intercepted and asks first, and only the positive button then starts
        // ACTION_VIEW on the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request(other)));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.str_dialog_title), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());

        // Yes on a link that no installed app opens must not crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so this passes only if the activity handles that and starts
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pageLoadShowsOneLoadingDialogUntilFinished() {
        start(true);
        WebViewClient client = shadow.getWebViewClient();
        // A second onPageStarted while the loading dialog shows adds no dialog, and the screen
        // orientation stays locked to NOSENSOR while the page loads.
        client.onPageStarted(web, own("/p"), null);
        client.onPageStarted(web, own("/p"), null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.getRequestedOrientation());

        // Finishing closes the dialog, stores the URL in webviewURL, injects a script mentioning
        // topbar__menu and restores SENSOR orientation.
        client.onPageFinished(web, own("/p"));
        assertFalse(loading.isShowing());
        assertEquals(own("/p"), activity.webviewURL);
        assertTrue(loadedScript("topbar__menu"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        client.onPageStarted(web, own("/q"), null);
        // getShownDialogs() keeps every dialog ever shown, so a new page start gives a count of 2,
        // not 1.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        start(true);
        shadow.pushEntryToHistory(own("/1"));
        shadow.pushEntryToHistory(own("/2"));
        // The first press finds history, so goBack runs. The second finds none and finishes the
        // activity, leaving the goBack count at 1.
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Down and up are both sent, as for a real key press, and idling lets work posted in
        // response run before the asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageAlertIsLoggedAndConfirmed() {
        start(true);
        boolean[] confirmed = {false};
        // The one-element array lets the lambda write the result that the page's confirm() or
        // cancel() reports.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadow.getWebChromeClient().onJsAlert(web, own("/"), "merhaba", result));
        assertTrue(confirmed[0]);
        // The alert text is logged under the tag "alert".
        assertEquals("merhaba", ShadowLog.getLogsForTag("alert").get(0).msg);
    }

    private boolean loadedScript(String part) {
        // True when any recorded load is a javascript: URL containing part.
        return shadow.loaded.stream().anyMatch(u -> u.startsWith("javascript:") && u.contains(part));
    }

    @Test
    public void pageScriptResultsReachTheirFields() throws InterruptedException {
        start(true);
        JSHandler handler = (JSHandler) shadow.getJavascriptInterface("MyHandler");
        // setResult runs off the main thread, as calls from page scripts do. The fields are
        // asserted right after join(), while the header script appears only once the looper is
        // idled.
        Thread page = new Thread(() -> {
            handler.setResult("42", "postid");
            handler.setResult(own("/haber"), "url");
            handler.setResult("Başlık", "title");
            // An empty description leaves postDescription null.
            handler.setResult("", "description");
            // The value "false" for is_home leads to the header_main_wrapper script.
            handler.setResult("false", "is_home");
        });
        page.start();
        page.join();
        assertEquals("42", activity.postID);
        assertEquals(own("/haber"), activity.urlGUI);
        assertEquals("Başlık", activity.postTitle);
        assertNull(activity.postDescription);
        assertFalse(loadedScript("header_main_wrapper"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadedScript("header_main_wrapper"));
    }

    @Test
    public void pageQueriesAnswerThroughMyHandler() {
        start(true);
        // Each query loads a javascript: URL that passes its answer back through
        // MyHandler.setResult with the same key.
        activity.callDocumentgetElementById("postid");
        assertTrue(loadedScript("window.MyHandler.setResult(document.getElementById('postid')==null"));
        activity.callDocumentGetMetaValue("description");
        assertTrue(loadedScript("meta[property=\"og:description\"]')['content'],'description')"));
    }

    @Test
    public void eachPageAsksWhetherItIsHomeAndOnlySubPagesHideTheHeader() {
        start(true);
        // Finishing any page injects the is_home query.
        shadow.getWebViewClient().onPageFinished(web, own("/"));
        assertTrue(loadedScript("window.MyHandler.setResult(document.querySelector(\"main[id=home]\")!=undefined,'is_home')"));
        JSHandler handler = (JSHandler) shadow.getJavascriptInterface("MyHandler");
        // A "true" reply logs HOME PAGE under the tag "domVal : isHome---->" and loads no
        // header_main_wrapper script.
        handler.setResult("true", "is_home");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loadedScript("header_main_wrapper"));
        assertEquals("HOME PAGE", ShadowLog.getLogsForTag("domVal : isHome---->").get(0).msg);
    }
}
