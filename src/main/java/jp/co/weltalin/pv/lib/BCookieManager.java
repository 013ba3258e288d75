/*
 * Holds an in-memory BCookie per instance, persists a value in the app's private SharedPreferences
 * through static helpers, and pushes the in-memory value into the WebView cookie store.
 * startBCookieSync needs a value from setBCookie first; without one it only logs. syncManager is
 * static, so stopSync stops the most recently started sync, whichever instance started it.
 */
package jp.co.weltalin.pv.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * BCookie周辺操作のためのクラス
 */
public class BCookieManager {
    /**
     * Shared by all instances; it stays null until a sync starts, and until then stopSync only
     * logs.
     */
    private static CookieSyncManager syncManager;
    private String bCookie;

    /**
     * constructor
     */
    public BCookieManager() {
        // Starts empty, so getBCookie returns null until setBCookie is called.
        clearBCookie();
    }

    /**
     * BCookieを端末に保存して永続化します。
     *
     * @param context BCookieを保存するためのコンテキスト
     * @param id      保存するBCookie
     */
    public static void storeBCookie(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences("YJADSDK", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("APPBCOOKIE", id);
        // commit writes synchronously, so the value is stored before this method returns.
        editor.commit();
    }

    /**
     * 端末に保存されているBCookieを読み込みます。
     *
     * @param context BCookieを読み込むためのコンテキスト
     * @return 端末に保存されたBCookie
     */
    public static String loadBCookie(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("YJADSDK", Context.MODE_PRIVATE);
        // Returns null when nothing was stored under this key.
        return preferences.getString("APPBCOOKIE", null);
    }

    public String getBCookie() {
        return bCookie;
    }

    public String getHashedAdId(Context context) {
        return AdvertisingIdHelper.getHashedAdvertisingId(context);
    }

    public void setBCookie(String bCookie) {
        this.bCookie = bCookie;
    }

    public void clearBCookie() {
        setBCookie(null);
    }

    public void stopSync() {
        String msg = "Not sync BCookie";
        if (syncManager != null) {
            syncManager.stopSync();
            msg = "Sync BCookie stop";
        }
        PvLog.logDebug(msg);
    }

    public void startBCookieSync(Context context) {
        String msg;
        if (bCookie == null) {
            msg = "Sync failed because BCookie is null";
        } else {
            // Replaces the static syncManager, so a later stopSync acts on this one.
            syncManager = CookieSyncManager.createInstance(context);
            syncManager.startSync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Expired entries are removed before the new cookie is set.
            cookieManager.removeExpiredCookie();

            String cookie = String
                    .format("B=%s; expires=Tue, 02-Jun-2037 20:00:00 GMT; path=/; domain=.pv-tracker.example", bCookie);
            cookieManager.setCookie("pv-tracker.example", cookie);

            // Asks the sync manager to write the cookie store to storage now, not on its own
            // schedule.
            syncManager.sync();

            msg = "Sync BCookie start";
            PvLog.logDebug("Sync Bcookie: " + cookie);
        }
        PvLog.logDebug(msg);
    }

}
