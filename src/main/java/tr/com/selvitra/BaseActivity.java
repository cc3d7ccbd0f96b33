/*
 * Shared base for the app's activities: holds the page-derived fields a subclass fills in, a map
 * from short keys to meta property names, and a connectivity check.
 */
package tr.com.selvitra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity{

    Map<String, String>assoc=new HashMap<String, String>();
    String ownProtocol="android://";
    String mailProtocol="mailto:";

    String postID;
    String urlGUI;
    String postTitle;
    String postDescription;
    String webviewURL;


    public enum divID{
        postid,url,title,description,is_home
    }

    /**
     * Must run before any meta lookup reads assoc, since the map starts empty.
     */
    protected void createAssocArray(){
        assoc.put("postid", "lbi:postid");
        assoc.put("url", "og:url");
        assoc.put("title", "og:title");
        assoc.put("description", "og:description");
    }

    protected boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

}
