/*
 * Sends page views and exposes the BCookie and client ID, through one lazily created instance that
 * the synchronized getInstance hands out. sendPageView fixes the type to "pv" and the space id.
 * send then checks the optional throttle, sets PvLog's debug switch and posts a SendPageViewTask
 * to the main thread's Handler, so it returns before the task runs. With filtering on,
 * lastSendTime is state shared across callers and is read and written only inside the synchronized
 * isSendAllowed. The cookie and ID methods pass through to cookieManager and idSource, and do
 * nothing or return null while the field they need is null.
 */
package jp.co.weltalin.pv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.co.weltalin.pv.lib.BCookieManager;
import jp.co.weltalin.pv.lib.PvLog;
import jp.co.weltalin.pv.lib.UserAgent;

/**
 * 本クラスは、ページビュー計測機能を実現します。
 * <p/>
 * <p/>
 * 本クラスはシングルトンパターンで実装されています。<br/>
 * 本クラスは、<code>getInstance</code>による本クラスのインスタンスを取得して利用します。 <br/>
 */
public class PageViewTracker {
    /**
     * Created on the first getInstance call, which is synchronized so that concurrent first calls
     * still get one instance.
     */
    private static PageViewTracker instance = null;
    PageViewListener listener;
    UserAgent idSource;
    BCookieManager cookieManager;
    /**
     * Milliseconds of the last filtered send that passed; -1 before any, so the first filtered
     * send always passes because the current time minus -1 far exceeds 5000.
     */
    private long lastSendTime = -1;

    private PageViewTracker() {
    }

    /**
     * 本クラスのインスタンスを取得します。
     *
     * @return PageViewTracker
     */
    public synchronized static PageViewTracker getInstance() {
        if (instance == null) {
            instance = new PageViewTracker();
        }
        return instance;
    }

    private void setLastSendTime(long time) {
        lastSendTime = time;
    }

    private void send(
            Context context,
            String spaceId, final String type, String url, String referer, boolean needFilter, boolean enableDebug) {

        // Unfiltered sends skip the throttle and leave lastSendTime untouched.
        if (!isSendAllowed(needFilter)) {
            return;
        }

        // This flag is static in PvLog, so it changes logging for every later caller, not just
        // this send.
        PvLog.setEnabled(enableDebug);

        // Posting queues the task on the main thread, so it runs on the UI thread after the
        // current message finishes.
        new Handler(Looper.getMainLooper()).post(
                new SendPageViewTask(this, context, spaceId, type, url, referer, enableDebug));
    }

    /**
     * Synchronized so the check and the update of lastSendTime happen as one step, and two racing
     * filtered sends cannot both pass.
     */
    private synchronized boolean isSendAllowed(boolean needFilter) {
        if (!needFilter) {
            return true;
        }

        // Example: if the last pass was at 10,000 ms, a call at 15,000 gives exactly 5000 and is
        // rejected, while one at 15,001 passes and becomes the new mark; rejected calls never move
        // the mark.
        if (isIntervalElapsed()) {
            setLastSendTime(currentTime());
            return true;
        }

        return false;
    }

    private long getLastSendTime() {
        return lastSendTime;
    }

    @SuppressWarnings("WeakerAccess")
    private long currentTime() {
        return System.currentTimeMillis();
    }

    private boolean isIntervalElapsed() {
        // The comparison is strict and uses wall-clock time, so changing the system clock shifts
        // the window.
        return (currentTime() - getLastSendTime()) > 5000;
    }

    /**
     * 有効なBCookieを<code>WebView</code>に同期します。<br/>
     * 本機能を利用して同期を行うと、<code>WebView</code>で読み込むリソースでBCookieが利用可能になります。<br/>
     *
     * @param context コンテキスト
     * @see #getBCookie()
     */
    public void syncBCookie(final Context context) {
        if (cookieManager == null) {
            return;
        }
        cookieManager.startBCookieSync(context);
    }

    /**
     * ページビューを送信します。<br/>
     *
     * @param context        コンテキスト
     * @param contentId      コンテンツID
     * @param url            URL
     * @param needFilter     true:連続送信を抑制する false:抑制しない
     * @param enableDebugLog true:デバッグログ有効 false:無効
     */
    public void sendPageView(Context context, String contentId, String url,
                             boolean needFilter, boolean enableDebugLog) {
        String type = "pv";
        // The type is always "pv" and the space id is constant, so callers choose only the
        // content, URL and the two flags.
        send(context, "20259", type, contentId, url, needFilter, enableDebugLog);
    }

    /**
     * コールバックを設定します。
     * <p/>
     * 詳しくは<code>PageViewListener</code>を参照下さい。
     *
     * @param listener リスナ
     */
    public void setListener(PageViewListener listener) {
        this.listener = listener;
    }

    /**
     * アプリケーションが保持しているBCookieを取得します。
     * <p/>
     * アプリケーションに紐づくBCookieが保持されていない場合、<code>null</code>が返ります。<br/>
     *
     * @return BCookie
     * @see #getStoredBCookie(Context)
     */
    public String getBCookie() {
        if (cookieManager == null) {
            return null;
        }
        return cookieManager.getBCookie();
    }

    /**
     * BCookie同期を停止します。
     *
     * @param context コンテキスト
     */
    public void stopBCookieSync(Context context) {
        if (cookieManager == null) {
            return;
        }
        cookieManager.stopSync();
    }

    /**
     * IDを取得します。<br/>
     * IDの取得元が設定されていない場合、<code>null</code>が返ります。
     *
     * @return ID
     */
    public String getClientId() {
        if (idSource == null) {
            return null;
        }
        return idSource.getUserAgent();
    }

    /**
     * 保存されているBCookieを取得します。
     * <p/>
     * アプリケーションに紐づくBCookieが保存されていない場合、<code>null</code>が返ります。<br/>
     *
     * @param context BCookieを読み込むためのコンテキスト
     * @return BCookie
     * @see #getBCookie()
     */
    public String getStoredBCookie(Context context) {
        // Reads the persisted value straight from SharedPreferences, so it works even when
        // cookieManager is null and getBCookie returns null.
        return BCookieManager.loadBCookie(context);
    }
}
