package jp.co.weltalin.android.yssens;

/**
 * ビーコン送信の通知を受け取るリスナ
 */
public interface YSSensPublishListener {
}
