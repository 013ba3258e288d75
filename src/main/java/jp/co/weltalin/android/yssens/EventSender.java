/*
 * Builds one JSON batch from buffered or immediate events plus batch-wide parameters, and POSTs it
 * to the beacon host picked by setEnvironment. send chooses the thread. post assembles the body,
 * optionally deflates and Base64-encodes it, and adds the user agent and cookies. On a 200 answer
 * it deletes the sent ids from SensManager's buffer and passes the response JSON to offerJson. The
 * singleton's parameter map, host and advertising ID holder can be written by other threads and
 * are read during post, and the static sending flag is cleared whenever post ends.
 */
package jp.co.weltalin.android.yssens;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * イベントをまとめてビーコンサーバに送信する。
 * バッチ単位で送る値（バッチパラメータ）を保持し、毎回のバッチに付ける。
 */
class EventSender {

	// シングルトンインスタンス
	private static EventSender instance;

	/** 送信中フラグ */
	private static volatile boolean sending = false;

	/** 接続、読み込みのタイムアウト（ミリ秒） */
	private static final int TIMEOUT_MILLIS = 10000;

	/** 送信先のパス */
	private static final String BATCH_PATH = "/v1/batch";

	/** バッチパラメータ */
	private final ConcurrentHashMap<String, String> batchParams = new ConcurrentHashMap<String, String>();

	/** サーバ環境に応じた送信先ホスト */
	private volatile String host = "beacon.weltalin.co.jp";

	/** 広告 ID（InitTask が取得して設定する） */
	volatile AdvertisingIdHolder advertisingIdHolder = null;

	private EventSender() {
	}

	/**
	 * Synchronized so that two threads making the first call at the same moment still share one
	 * instance and one parameter map.
	 */
	synchronized static EventSender getInstance() {
		if (instance == null) {
			instance = new EventSender();
		}
		return instance;
	}

	static boolean isSending() {
		return sending;
	}

	static void setSending(boolean isSending) {
		sending = isSending;
	}

	/**
	 * サーバ環境（production, staging, development）から送信先ホストを決める。
	 * それ以外の値は production
	 */
	void setEnvironment(String environment) {
		// Any other value, including null, selects the production host. post reads the host on
		// each call, so a change applies from the next send.
		if ("staging".equals(environment)) {
			this.host = "beacon-stg.weltalin.co.jp";
		} else if ("development".equals(environment)) {
			this.host = "beacon-dev.weltalin.co.jp";
		} else {
			this.host = "beacon.weltalin.co.jp";
		}
	}

	/**
	 * キーと値が正しければバッチパラメータとして保持する。
	 * @return 正しい組なら true
	 */
	boolean setBatchParam(String key, String value) {
		// Keys must be 1 to 8 characters and must not start with an underscore; values must be 1
		// to 300 characters. The underscore rule keeps app keys from colliding with _app, _tz and
		// the other keys that makeBatchParams adds.
		if (!YSSensULTUtil.isValidUltKey(key) || !YSSensULTUtil.isValidUltVariable(value)) {
			SensCommon.logErrorMessage("BatchParam is invalid : " + key);
			return false;
		}
		// A repeated key replaces its earlier value.
		this.batchParams.put(key, value);
		return true;
	}

	/**
	 * キーが正しければバッチパラメータから外す。
	 * @return 正しいキーなら true
	 */
	boolean unsetBatchParam(String key) {
		if (!YSSensULTUtil.isValidUltKey(key)) {
			SensCommon.logErrorMessage("BatchParam key is invalid : " + key);
			return false;
		}
		// Removing a valid key that was never set still returns true.
		this.batchParams.remove(key);
		return true;
	}

	/**
	 * イベントを送信する。メインスレッドからは別スレッドで送る。
	 * @param events 送信するイベント
	 * @param ids 送信に成功したらバッファから削除する ID（即時送信では null）
	 */
	void send(final JSONArray events, final ArrayList<Integer> ids) {
		// Android forbids network I/O on the main thread, so only that caller is handed to a new
		// single-thread executor; any other caller blocks until post returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Executors.newSingleThreadExecutor().execute(new Runnable() {
				@Override
				public void run() {
					post(events, ids);
				}
			});
		} else {
			post(events, ids);
		}
	}

	private void post(JSONArray events, ArrayList<Integer> ids) {
		HttpURLConnection conn = null;
		try {
			SensManager config = SensManager.getInstance();

			JSONObject batch = new JSONObject();
			batch.put("params", this.makeBatchParams(config));
			batch.put("events", events);
			// The body is the object {"params": ..., "events": [...]} encoded as UTF-8 bytes.
			byte[] body = batch.toString().getBytes("UTF-8");
			String contentType = "application/json; charset=UTF-8";

			// 圧縮する場合は deflate した結果を文字列にして送る
			int compression = config.getCompression();
			// A value of -1 means plain JSON. Any other value is passed to Deflater as the level,
			// and the compressed bytes travel as Base64 text, which is why the type becomes
			// text/plain and X-Compression is set below.
			if (compression != -1) {
				body = SensCommon.encodeBase64(deflate(body, compression)).getBytes("UTF-8");
				contentType = "text/plain; charset=UTF-8";
			}

			String protocol = config.isSecureTransport() ? "https://" : "http://";
			URL url = new URL(protocol + this.host + BATCH_PATH + "?debug=" + config.getYqlDebugFlag());
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			if (compression != -1) {
				conn.setRequestProperty("X-Compression", "deflate");
			}
			conn.setRequestProperty("User-Agent", SensCommon.getUserAgent());
			String cookie = makeCookieHeader(SensCommon.getCookies());
			if (SensCommon.isNotEmpty(cookie)) {
				conn.setRequestProperty("Cookie", cookie);
			}
			// Content-Length is fixed from the final body size, so this must come after the
			// compression step that changes that size.
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int status = conn.getResponseCode();
			// On a non-200 status nothing is deleted from the buffer and offerJson is not called;
			// the finally block still disconnects and clears the flag.
			if (status != HttpURLConnection.HTTP_OK) {
				SensCommon.logErrorMessage("送信失敗 status : " + status);
				return;
			}
			// Parsing comes before deletion, so a 200 answer whose body is not a JSON object
			// throws into the catch and leaves the buffered events in place.
			JSONObject result = new JSONObject(readAll(conn.getInputStream()));

			// 送信できたイベントをバッファから削除する
			Object buffer = config.getBuffer();
			// ids is null for immediate sends; deletion also requires the buffer to be an
			// EventBuffer.
			if (ids != null && buffer instanceof EventBuffer) {
				((EventBuffer) buffer).deleteEvents(ids);
			}
			SensCommon.logDebug("送信完了 : " + result.toString());
			config.offerJson(result);
		} catch (Throwable t) {
			// logException はこの失敗をイベントとして送ろうとするので使わない
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(t));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// Runs after success, an error status or an exception alike.
			setSending(false);
		}
	}

	/**
	 * バッチパラメータに、アプリ名、バージョン、Space ID、タイムゾーン、広告 ID を加える
	 */
	private JSONObject makeBatchParams(SensManager config) throws Exception {
		JSONObject params = new JSONObject();
		// Iterating a ConcurrentHashMap tolerates set or unset calls from other threads while a
		// batch is being built. The underscore keys written after the loop always win.
		for (Map.Entry<String, String> entry : this.batchParams.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		params.put("_app", config.getAppName());
		params.put("_appver", config.getAppVersion());
		params.put("_spaceid", config.getAppSpaceId());
		params.put("_tz", SensCommon.getTimezoneOffset());

		// Read once into a local so the checks and the reads all use the same holder. Until
		// InitTask sets it, batches carry no _adid.
		AdvertisingIdHolder holder = this.advertisingIdHolder;
		if (holder != null && holder.getAdvertisingId() != null) {
			params.put("_adid", holder.getAdvertisingId());
			if (holder.getLimitAdTracking() != null) {
				// _adlmt is sent only together with an ID, as "1" or "0".
				params.put("_adlmt", holder.getLimitAdTracking().booleanValue() ? "1" : "0");
			}
		}
		return params;
	}

	/**
	 * Joins entries as name=value separated by "; " in HashMap order, so {a=1, b=2} gives "a=1;
	 * b=2" or "b=2; a=1". An empty map gives "", which post leaves out.
	 */
	private static String makeCookieHeader(HashMap cookies) {
		StringBuilder buf = new StringBuilder();
		for (Object o : cookies.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (buf.length() > 0) {
				buf.append("; ");
			}
			buf.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return buf.toString();
	}

	private static byte[] deflate(byte[] data, int level) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Deflater deflater = new Deflater(level);
		try {
			DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater);
			out.write(data);
			// close finishes the deflate stream, so the trailing compressed bytes reach the buffer
			// before toByteArray is called.
			out.close();
		} finally {
			// A Deflater passed to the stream is not ended by close, so end releases its native
			// memory here, even when writing throws.
			deflater.end();
		}
		return bytes.toByteArray();
	}

	private static String readAll(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				bytes.write(chunk, 0, n);
			}
			// Decoding once at the end keeps intact a multibyte character that was split across
			// two 4096-byte chunks.
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
