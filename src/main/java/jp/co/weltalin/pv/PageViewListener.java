package jp.co.weltalin.pv;

/**
 * ページビュー送信の結果を受け取るリスナです。
 * <p/>
 * <code>PageViewTracker#setListener</code>で設定し、メインスレッドで呼び出されます。
 */
public interface PageViewListener {
    /**
     * 送信を開始した時に呼び出されます。
     */
    void onStart();

    /**
     * 送信に成功した時に呼び出されます。
     */
    void onSuccess();

    /**
     * 送信に失敗した時に呼び出されます。
     *
     * @param errorCode エラーコード
     * @param message   エラーメッセージ
     */
    void onFail(int errorCode, String message);
}
