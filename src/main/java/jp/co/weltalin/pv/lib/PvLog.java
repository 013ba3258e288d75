/*
 * Wraps android.util.Log under one fixed tag with a global switch. Debug messages appear only
 * after setEnabled(true), while warnings always reach the log. Each method returns Log's result,
 * or -1 when nothing was written.
 */
package jp.co.weltalin.pv.lib;

import android.util.Log;

/**
 * ログ出力のためのクラス
 */
public class PvLog {
    /**
     * Static and false until setEnabled is called; PageViewTracker sets it on every send.
     */
    private static boolean enabled;

    private static int log(int tag, String msg, Throwable throwable) {
        // INFO is 4 and WARN and ERROR are higher, so those levels bypass the switch, while DEBUG
        // (3) and VERBOSE (2) need it.
        if (isEnabled() || tag >= Log.INFO) {
            switch (tag) {
                case Log.ERROR:
                    return Log.e("YJPvLibrary", msg, throwable);
                case Log.WARN:
                    return Log.w("YJPvLibrary", msg, throwable);
                case Log.INFO:
                    return Log.i("YJPvLibrary", msg, throwable);
                case Log.DEBUG:
                    return Log.d("YJPvLibrary", msg, throwable);
                case Log.VERBOSE:
                    return Log.v("YJPvLibrary", msg, throwable);
                default:
                    // An unknown level logs an error about the level, then falls through to return
                    // -1.
                    Log.e("YJPvLibrary", "Invalid Tag : " + tag);
            }
        }
        return -1;
    }

    /**
     * デバッグログを出力
     *
     * @param msg 出力したい内容
     * @return 出力した文字数
     */
    public static int logDebug(String msg) {
        return log(Log.DEBUG, msg, null);
    }

    /**
     * 警告のログを出力
     *
     * @param msg       出力したい内容
     * @param throwable 例外
     * @return 出力した文字数
     */
    public static int logWarning(String msg, Throwable throwable) {
        return log(Log.WARN, msg, throwable);
    }

    public static void setEnabled(boolean enabled) {
        PvLog.enabled = enabled;
    }

    private static boolean isEnabled() {
        return enabled;
    }

    /**
     * 警告のログを出力
     *
     * @param msg 出力したい内容
     * @return 出力した文字数
     */
    public static int logWarning(String msg) {
        return log(Log.WARN, msg, null);
    }
}
