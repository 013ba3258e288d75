/*
 * Builds the browser identification string from the device WebView's default user agent, followed
 * by a space, an extra suffix and a fixed SDK token, and caches it in userAgent. The constructor
 * reads the WebView value, then builds and stores the result, which setUserAgent can later
 * replace.
 */
package jp.co.weltalin.pv.lib;

import android.content.Context;
import android.webkit.WebView;

public class UserAgent
{
    private String userAgent;
    private String webViewAgent;
    private String extraAgent;
    private boolean dirty;

    public UserAgent(Context context)
    {
        webViewAgent = "";
        dirty = true;
        loadWebViewAgent(context);
        setUserAgent(buildUserAgent(context));
    }

    private void loadWebViewAgent(Context context)
    {
        // A WebView is created and destroyed only while no agent string has been read yet.
        if(!"".equals(webViewAgent))
        {
            return;
        } else
        {
            WebView webview = new WebView(context);
            webViewAgent = webview.getSettings().getUserAgentString();
            webview.destroy();
            return;
        }
    }

    private String buildUserAgent(Context context)
    {
        if(!dirty && userAgent != null)
        {
            return userAgent;
        } else
        {
            if(extraAgent == null)
            {
                extraAgent = "";
            }
            // extraAgent is appended with no separator before the fixed token.
            userAgent = (new StringBuilder()).append(webViewAgent).append(" ").append(extraAgent).append("YJAd-ANDROID/1.0.3").toString();
            PvLog.logDebug((new StringBuilder()).append("Phone's user-agent is: ").append(userAgent).toString());
            dirty = false;
            return userAgent;
        }
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }
}
