package jp.co.weltalin.pv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.weltalin.pv.lib.BCookieManager;
import jp.co.weltalin.pv.lib.PvLog;
import jp.co.weltalin.pv.lib.UserAgent;

/**
 * ページビューを送信するタスクです。
 * <p/>
 * メインスレッドで実行され、IDの取得元とBCookieの管理を用意した上で、送信を別スレッドで行います。<br/>
 * サーバが返したBCookieを保持・保存し、結果を<code>PageViewListener</code>にメインスレッドで通知します。
 */
class SendPageViewTask implements Runnable {
    /**
     * onFail's error code when no answer came at all (or it could not be read). Otherwise the HTTP status is passed on.
     */
    private static final int ERROR_NETWORK = -1;
    /**
     * This applies separately to connecting and to reading.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final PageViewTracker tracker;
    private final Context context;
    private final String spaceId;
    private final String type;
    private final String url;
    private final String referer;
    private final boolean enableDebug;

    /**
     * This must be run on the main thread; the lazy setup below is not synchronized.
     */
    SendPageViewTask(PageViewTracker tracker, Context context, String spaceId, String type,
                     String url, String referer, boolean enableDebug) {
        this.tracker = tracker;
        this.context = context;
        this.spaceId = spaceId;
        this.type = type;
        this.url = url;
        this.referer = referer;
        this.enableDebug = enableDebug;
    }

    @Override
    public void run() {
        // UserAgent builds a WebView, so the ID source is made here on the main thread, once per
        // tracker.
        if (tracker.idSource == null) {
            tracker.idSource = new UserAgent(context);
        }
        if (tracker.cookieManager == null) {
            tracker.cookieManager = new BCookieManager();
        }
        // The listener is read once, so the one that got onStart also gets the result, even if
        // tracker.listener changes meanwhile.
        final PageViewListener listener = tracker.listener;
        if (listener != null) {
            listener.onStart();
        }

        // Both are captured on the main thread before the worker starts.
        final String userAgent = tracker.idSource.getUserAgent();
        final BCookieManager cookieManager = tracker.cookieManager;
        // Reading the advertising ID blocks, so the request runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(cookieManager, userAgent, listener);
            }
        }).start();
    }

    private void send(BCookieManager cookieManager, String userAgent, PageViewListener listener) {
        int errorCode;
        String message;
        try {
            // A null hashed ID leaves out the id parameter.
            URL requestUrl = new URL(buildUrl(cookieManager.getHashedAdId(context)));
            PvLog.logDebug("Send page view: " + requestUrl);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                connection.setRequestProperty("User-Agent", userAgent);
                // This call sends the GET request. Any status other than 200, including other 2xx
                // codes, is reported as a failure with that status.
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    String bCookie = findBCookie(connection);
                    // An answer without a B cookie leaves the kept one as it is.
                    if (bCookie != null) {
                        cookieManager.setBCookie(bCookie);
                        // The cookie is both kept in memory for later sends and stored.
                        BCookieManager.storeBCookie(context, bCookie);
                        PvLog.logDebug("BCookie is " + bCookie);
                    }
                    notifyResult(listener, true, 0, null);
                    return;
                }
                errorCode = status;
                message = connection.getResponseMessage();
            } finally {
                // This runs on the success return as well.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions (e.g. a malformed cookie) are caught as well, so the listener
            // always hears the end of the send.
            errorCode = ERROR_NETWORK;
            message = e.toString();
        }
        PvLog.logWarning("Page view failed: " + errorCode + " " + message);
        notifyResult(listener, false, errorCode, message);
    }

    /**
     * The page view server lives at the domain BCookieManager writes the B cookie for. A
     * debug send is flagged as a test view.
     */
    private String buildUrl(String hashedId) throws UnsupportedEncodingException {
        // type must not be null. URLEncoder throws NullPointerException, which is reported as
        // ERROR_NETWORK.
        StringBuilder builder = new StringBuilder("http://pv-tracker.example/p?t=")
                .append(encode(type));
        appendParam(builder, "s", spaceId);
        appendParam(builder, "u", url);
        appendParam(builder, "r", referer);
        appendParam(builder, "id", hashedId);
        if (enableDebug) {
            builder.append("&test=1");
        }
        return builder.toString();
    }

    private static void appendParam(StringBuilder builder, String name, String value)
            throws UnsupportedEncodingException {
        // Missing values are left out rather than sent as the text "null".
        if (value != null) {
            // For example, u = "a b&c" becomes "&u=a+b%26c", because form encoding writes a space
            // as '+'.
            builder.append('&').append(name).append('=').append(encode(value));
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String findBCookie(HttpURLConnection connection) {
        // Header names are compared without case; index 0 is the status line, which has no name.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (!"Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
                continue;
            }
            // A malformed header makes HttpCookie.parse throw IllegalArgumentException, which send
            // reports as a failure. The first B cookie found wins.
            for (HttpCookie cookie : HttpCookie.parse(connection.getHeaderField(i))) {
                if ("B".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private static void notifyResult(final PageViewListener listener, final boolean success,
                                     final int errorCode, final String message) {
        if (listener == null) {
            return;
        }
        // The listener is always called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFail(errorCode, message);
                }
            }
        });
    }
}
