/*
 * Bridges page script to MainActivity: each setResult call from the page is passed on unchanged
 * with its id.
 */
package tr.com.selvitra;

import android.webkit.JavascriptInterface;

public class JSHandler {
    MainActivity parentActivity;
    public JSHandler(MainActivity parentActivity){
        this.parentActivity = parentActivity;
    }

    @JavascriptInterface
    public void setResult(String value,String id) {
        parentActivity.javascriptCallFinished(value, id);
    }

}
