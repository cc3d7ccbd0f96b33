/*
 * Hosts a WebView that shows one site, loading the configured URL when a network is available and
 * a local page with a notice otherwise. Link taps go through handleUri: mail links open a chooser,
 * links on the configured host load in place, and any other link asks before handing off to
 * another app. When a page finishes, script is injected to hide a menu and ask whether the page is
 * the home page. The answer returns through the MyHandler bridge into javascriptCallFinished,
 * which stores page values or, for is_home, moves to the UI thread to hide the header on sub
 * pages.
 */
package tr.com.selvitra;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Lets anonymous listeners and the inner clients pass the activity where an Activity or
     * Context is needed.
     */
    final Activity thisActivity = this;
    WebView theBrowser;
    /**
     * Non-null only while a page load is in progress: onPageStarted creates it and onPageFinished
     * dismisses and clears it.
     */
    private ProgressDialog progressDialog;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Fills assoc before any meta lookup can read it.
        createAssocArray();

        //gets url as string
        String url_string = getResources().getString(R.string.url_string);

        theBrowser = findViewById(R.id.webView);
        theBrowser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        theBrowser.setScrollbarFadingEnabled(true);
        WebSettings webSettings = theBrowser.getSettings();
        // Script must be on, because the injected javascript: URLs and the MyHandler bridge both
        // depend on it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        theBrowser.setWebViewClient(new MyWebViewClient());
        theBrowser.setWebChromeClient(new MyWebChromeClient());

        //Add JS interface
        // Exposed to pages as window.MyHandler. The call* helpers build scripts against this exact
        // name.
        theBrowser.addJavascriptInterface(new JSHandler(this), "MyHandler");

        //checks if internet/mobile data is on
        if(isOnline()){
            try {

                // validates the url before loading it
                new URL(url_string);
                theBrowser.loadUrl(url_string);


            } catch (MalformedURLException e) {
                // On a malformed URL nothing is loaded and only the stack trace is printed.
                e.printStackTrace();
            }

        }
        else{

            String fileString = getResources().getString(R.string.fileBlank);
            String strNoNetwork = getResources().getString(R.string.str_no_network);
            String strNoNetMsg = getResources().getString(R.string.str_no_net_msg);
            String strOK = getResources().getString(R.string.str_tamam);

            // While offline, shows the fallback page named in resources.
            theBrowser.loadUrl(fileString);

            AlertDialog.Builder noNetworkDialogBuilder = new AlertDialog.Builder(thisActivity);

            // The dialog is not cancelable, so back or an outside tap can't close it; only the
            // button does.
            noNetworkDialogBuilder.setTitle(strNoNetwork)
                    .setMessage(strNoNetMsg)
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_dialog_menu_generic)
                    .setNegativeButton(strOK, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});
            AlertDialog alert = noNetworkDialogBuilder.create();
            alert.show();
        }
        // Consumes every long press by returning true, so the WebView's default long-press
        // handling never starts.
        theBrowser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }
    /**
     * Asks the page for an element's innerHTML; a missing element yields an empty string, which
     * javascriptCallFinished turns into null. div is also sent back as the id, so it must be a
     * divID constant name.
     */
    public void callDocumentgetElementById(String div){
        String js = "document.getElementById('"+div+"')==null ? '':document.getElementById('"+div+"').innerHTML" ;
        theBrowser.loadUrl("javascript:window.MyHandler.setResult(" + js + ",'"+ div +"')");
    }
    public void callDocumentGetIsHome(){
        // True when the page has a main element whose id is home; the result comes back under the
        // id is_home.
        String queryString ="document.querySelector(\"main[id=home]\")!=undefined";
        Log.d("isHome---->",queryString);
        theBrowser.loadUrl("javascript:window.MyHandler.setResult(" + queryString + ",'is_home')");
    }


    public void callDocumentGetMetaValue(String metaName){
        // Maps the short key through assoc, so title becomes og:title, and reads that meta tag's
        // content. The reply carries the short key as its id, so for title it lands in postTitle.
        String js = "document.querySelector('meta[property=\"" + assoc.get(metaName) +"\"]')['content']";
        theBrowser.loadUrl("javascript:window.MyHandler.setResult(" + js + ",'"+ metaName +"')");
    }

    /**
     * Called from the JS bridge with a page value and the key it was requested under.
     */
    public void javascriptCallFinished(String value,String id){

        // Empty strings are stored as null, so an absent element and an empty one look the same to
        // readers of these fields.
        if (value != null && value.length()==0){
            value = null;
        }

        // id must exactly match a divID constant name, otherwise valueOf throws
        // IllegalArgumentException.
        switch(divID.valueOf(id)){
            case postid:
                postID = value;
                break;
            case url:
                urlGUI = value;
                break;
            case title:
                postTitle = value;
                break;
            case description:
                postDescription = value;
                break;
            case is_home:
                // Boolean.valueOf gives true only for the text true in any case; null or any other
                // text gives false. A value emptied to null above therefore counts as a sub page.
                final Boolean isHome = Boolean.valueOf(value);
                // Page script calls in off the UI thread; WebView calls belong on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doHomeStuff(isHome);
                    }
                });
                break;
            default:
                break;
        }
    }
    public void doHomeStuff(Boolean domVal){
        // Boolean.valueOf above never returns null, so unboxing domVal here cannot fail.
        if(!domVal){
            Log.d("domVal : isHome---->","SUB PAGE");
            // Hides the first element with class header_main_wrapper by running script in the
            // current page.
            String jsHideHeader = "javascript:(function() {document.getElementsByClassName(\"header_main_wrapper\")[0].style.display = \"none\";})();" ;
            theBrowser.loadUrl(jsHideHeader);
        }
        else{
            Log.d("domVal : isHome---->","HOME PAGE");
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history before it may leave the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && theBrowser.canGoBack()) {
            theBrowser.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Decides for each navigation whether the WebView loads it, and brackets each page load with
     * the progress dialog and orientation lock.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads route through handleUri, so link handling is the same whichever one
            // the platform calls.
            return handleUri(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(view, request.getUrl());
        }

        /**
         * Returns true when the app handled the link itself and the WebView must not load it, or
         * false to let the WebView load it.
         */
        private boolean handleUri(final WebView view, final Uri theURI) {
            String url_host = getResources().getString(R.string.url_host);
            String theURLHost = theURI.getHost();

            // Checked before the host test because mailto URIs have no host and would otherwise
            // reach the external-link dialog.
            if (theURI.toString().startsWith(mailProtocol)) {
                Intent sendTo = new Intent(Intent.ACTION_SENDTO, theURI);
                startActivity(Intent.createChooser(sendTo, getResources().getString(R.string.str_send_email)));
                return true;
            }

            // getHost is null for URIs without an authority; equals is then false and such links
            // take the external-link path.
            if (url_host.equals(theURLHost)) {
                theURI.getPathSegments();
                // own site: let the WebView load it
                return false;
            } else {
                String dialog_title = getResources().getString(R.string.str_dialog_title);
                String dialog_string = getResources().getString(R.string.str_dialog_text);

                // The dialog does not block: true is returned at once, so the WebView does not
                // load this link whichever button is chosen.
                AlertDialog.Builder beginBuilder = new AlertDialog.Builder(thisActivity,R.style.MyDialogTheme);
                beginBuilder.setTitle(dialog_title)
                        .setMessage(dialog_string)
                        .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // open the external link outside the app
                                Intent intent = new Intent(Intent.ACTION_VIEW,theURI);
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // no installed app opens this link, so it stays unopened
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // halt loading logic here
                                view.stopLoading();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Fixes the orientation for the duration of the load; onPageFinished switches it back
            // to following the sensor.
            thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);


            // A redirect can call onPageStarted again before any finish; the null check keeps a
            // single dialog on screen.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(thisActivity);
                String message = getResources().getString(R.string.str_loading);
                progressDialog.setMessage(message);
                // A user can cancel the dialog, but the field stays set until onPageFinished
                // clears it.
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                // Clearing the field lets the next onPageStarted create a fresh dialog.
                progressDialog=null;
            }

            // Records the finished page's URL on the outer activity.
            MainActivity.this.webviewURL = url;

            String scriptText = "document.getElementsByClassName(\"topbar__menu\")[0].style.display = \"none\";";
            // Wraps the statement in a function that is called at once, so the javascript: URL
            // runs it in the current page.
            String jsHideTopMenu = "javascript: (function() {script:" + scriptText + "})();" ;

            view.loadUrl(jsHideTopMenu);
            // Starts the is_home round trip; the answer arrives later through MyHandler.
            callDocumentGetIsHome();
            thisActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
    private class MyWebChromeClient extends WebChromeClient{
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Page alerts are logged and confirmed at once, so no dialog is shown and the page's
            // script continues.
            Log.d("alert", message);
            result.confirm();
            return true;
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume(){
        super.onResume();

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


}
