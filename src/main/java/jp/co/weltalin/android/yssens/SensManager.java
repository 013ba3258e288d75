/*
 * Holds the library's configuration and event routing as one lazily created singleton. init stores
 * the application context and fetches the EventSender. It then applies the Properties
 * configuration, starts an InitTask on a background executor and creates the EventQueue. addEvent
 * adds network and orientation data to the page parameters and wraps them in an EventRecord. The
 * record is stored in the current EventBuffer, or sent at once when no usable buffer exists.
 * requestFlush later drains the buffer through flush, using EventSender's static sending flag so
 * only one send runs at a time.
 */
package jp.co.weltalin.android.yssens;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Observer;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class SensManager {


	// シングルトンインスタンス
	protected static SensManager instance;

	/**
	 * Written only by init; volatile so threads calling isInitialized see the change without
	 * locking.
	 */
	private volatile boolean initialized = false;

	/**
	 * Event Sender *
	 */
	private EventSender sender = null;

	/**
	 * イベントキュー *
	 */
	private EventQueue queue = null;

	/** アプリケーション名 */
	private String appName = "";

	/** アプリケーションバージョン */
	private String appVersion = "";

	/** アプリケーション Space ID */
	private String appSpaceId = "";

	/** Flush フリークエンシー */
	private long flushFrequencySeconds = 20;

	/** Min フラッシュフリークエンシー */
	private long minFlushFrequencySeconds = 0;

	/** Max フラッシュフリークエンシー */
	private long maxFlushFrequencySeconds = 40;

	/** バッファ行数 */
	private Integer maxDatabaseBufferRows = 256;

	/** バッチサイズ */
	private Integer flushBatchSize = 10240;

	/** 圧縮 */
	private Integer compression = -1;

	/** セキュアトランスポート */
	private boolean secureTransport = true;

	/** サーバ環境 */
	private String environment = "production";

	/** YQL デバッグ*/
	private boolean yqlDebug = false;

	/** コンソールにログ出力するか（true: 出力する, false: 出力しない） */
	private boolean consoleLog = false;

	/** ロガー向けの外部レポートフラグ（true: 出力, false: 出力しない） */
	private boolean logReport = false;

	/** 最後にデータを送信した時刻 */
	private volatile long lastSendTime = 0;

	// アプリケーションコンテキスト
	protected Context context = null;

	/**
	 * イベント格納用バッファ。 
	 */
	private EventBuffer buffer = null;

	/**
	 * シングルトン用コンストラクタ。
	 */
	protected SensManager() {
	}

	/**
	 * インスタンス取得。同期を取って、スタティックなメンバ変数で保持するインスタンスを返す。
	 * @return インスタンス
	 */
	synchronized static SensManager getInstance() {
		// Synchronized on the class, so two threads racing here still get one instance; once
		// created it is never replaced.
		if (instance == null) {
			instance = new SensManager();
		}
		return instance;
	}

	private void applyConfigs(Properties configs) {
		// With null configs every setter is skipped, so appName stays "" rather than the package
		// name, and the sender never receives the environment.
		if (configs == null) {
			return;
		}
		// The setters run in this order inside one try. If one throws, for example Integer.valueOf
		// on a non-numeric buffer row count, every setter after it is skipped and those fields
		// keep their defaults. setAppName and setAppVersion need context and setEnvironment needs
		// sender, so init must assign both before calling here.
		try {
			this.setMaxDatabaseBufferRows(configs.get("CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS"));
			this.setFlushFrequencySeconds(configs.get("CONFIG_KEY_FLUSH_FREQUENCY_SECONDS"));
			this.setConsoleLog(configs.get("CONFIG_KEY_CONSOLE_LOG"));
			this.setAppName(configs.get("CONFIG_KEY_APP_NAME"));
			this.setAppVersion(configs.get("CONFIG_KEY_APP_VERSION"));
			this.setAppSpaceId(configs.get("CONFIG_KEY_APP_SPACEID"));
			this.setCompression(configs.get("CONFIG_KEY_COMPRESSION"));
			this.setEnvironment(configs.get("CONFIG_KEY_YQL_SERVER_PRODUCTION"));
			this.setSecureTransport(configs.get("CONFIG_KEY_SECURE_TRANSPORT"));
			this.setYqlDebug(configs.get("CONFIG_KEY_YQL_DEBUG"));
			this.setLogReport(configs.get("CONFIG_KEY_LOG_REPORT"));
		} catch (Exception e) {
			SensCommon.logException("YSSensPrivate.setSDKConfigs", e);
		}
	}

	/*
	 * アプリケーション名の設定
	 */
	private String setAppName(Object appName) {
		// A missing value falls back to the package name; context must already be set.
		this.appName = appName != null ? appName.toString() : context.getPackageName();
		return this.appName;
	}

	/*
	 * アプリケーションバージョンの設定
	 */
	private String setAppVersion(Object appVersion) {
		if (appVersion != null) {
			this.appVersion = appVersion.toString();
		} else {
			try {
				// Without a configured value the installed package's versionCode is used, for
				// example 12 becomes "12"; a failed lookup leaves an empty string.
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				this.appVersion = Integer.toString(pi.versionCode);
			} catch (Exception e) {
				SensCommon.logException("YSSensPrivate.setConfigAppVersion", e);
				this.appVersion = "";
			}
		}
		return this.appVersion;
	}

	/*
	 * アプリケーションSpaceIDの設定
	 */
	private String setAppSpaceId(Object appSpaceId) {
		// A missing value keeps the previous ID, "" by default, which isSpaceIdSet reports as
		// unset.
		if (appSpaceId != null) {
			this.appSpaceId = appSpaceId.toString();
		}
		return this.appSpaceId;
	}

	/*
	 * 圧縮レベルの設定
	 */
	private Integer setCompression(Object compression) {
		if (compression != null) {
			// Only levels 9 and 1 are kept; any other number, such as "5", and a missing value
			// both give -1. A non-numeric string throws NumberFormatException to applyConfigs.
			int comp = Integer.valueOf(compression.toString());
			if (comp == 9) {
				this.compression = 9;
			} else if (comp == 1) {
				this.compression = 1;
			} else {
				this.compression = -1;
			}
		} else {
			this.compression = -1;
		}
		return this.compression;
	}

	/*
	 * サーバ環境の設定
	 */
	private String setEnvironment(Object environment) {
		if (environment != null) {
			this.environment = environment.toString();
		}
		// The sender always receives the result, even when nothing was configured, so it starts
		// from "production" unless this is overridden.
		this.sender.setEnvironment(this.environment);
		return this.environment;
	}

	/*
	 * フラッシュ間隔の設定。設定可能な間隔の範囲チェックあり。
	 */
	private long setFlushFrequencySeconds(Object flushFrequencySeconds) {
		long val = 0;
		if (flushFrequencySeconds != null) {
			// Values outside minFlushFrequencySeconds to maxFlushFrequencySeconds, 0 to 40
			// inclusive by default, are ignored: "60" leaves the current 20 in place, while "30"
			// replaces it.
			val = Long.valueOf(flushFrequencySeconds.toString());
			if (this.minFlushFrequencySeconds <= val
					&& val <= this.maxFlushFrequencySeconds) {
				this.flushFrequencySeconds = val;
			}
		}
		return this.flushFrequencySeconds;
	}

	/*
	 * バッファサイズを設定。
	 */
	private long setMaxDatabaseBufferRows(Object maxDatabaseBufferRows) {
		if (maxDatabaseBufferRows != null) {
			// No range check here; SqliteEventBuffer clamps the value to 5..256 when it builds the
			// buffer.
			this.maxDatabaseBufferRows = Integer.valueOf(
					maxDatabaseBufferRows.toString()).intValue();
		}
		return this.maxDatabaseBufferRows;
	}
	
	/**
	 * YQL のデバッグフラグ設定
	 */
	private boolean setYqlDebug(Object yqlDebug) {
		// Only the exact string "1" turns the flag on, and no value turns it back off;
		// setLogReport and setConsoleLog follow the same rule.
		if (yqlDebug != null && yqlDebug.toString().equals("1")) {
			this.yqlDebug = true;
		}
		return this.yqlDebug;
	}

	/**
	 * ロガー向けの外部レポートフラグ。
	 */
	private boolean setLogReport(Object logReport) {
		if (logReport != null && logReport.toString().equals("1")) {
			this.logReport = true;
		}
		return this.logReport;
	}

	/**
	 * バッファのイベントを取り出して送信。
	 *
	 */
	final void flush() {
		// writeEvents fills both lists together: each JSON event and the ID of the buffer row it
		// came from, and both lists are handed to sender.send.
		JSONArray events = new JSONArray();
		ArrayList<Integer> sqlIds = new ArrayList<Integer>();
		//バッファからイベントを取り出す
		buffer.writeEvents(events, sqlIds, this.flushBatchSize);
		// With nothing to send, the sending flag set by requestFlush is cleared here; otherwise
		// later requests would be ignored as still sending.
		if(!hasEntries(events)) {
			EventSender.setSending(false);
			return;
		}
		//イベントを送信する
		sender.send(events, sqlIds);
		// Kept in whole seconds since the epoch, like the values set in init and addEvent.
		lastSendTime = System.currentTimeMillis() / 1000;
	}

	private String getNetworkType() {
		// Returns the active network's type name, or "" when any of these is missing: context,
		// connection, package manager, ACCESS_NETWORK_STATE permission, connectivity service or
		// active network. Exceptions also give "".
		String connType = "";
		try {
			if (this.context == null) {
				return connType;
			}
			if (!isNetworkConnected()) {
				return connType;
			}
			PackageManager pm = this.context.getPackageManager();
			if (pm == null) {
				return connType;
			}
			int permission = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, this.context.getPackageName());
			if (PackageManager.PERMISSION_DENIED == permission) {
				SensCommon.logErrorMessage("ACCESS_NETWORK_STATE \u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
				return connType;
			}
			ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return connType;
			}
			NetworkInfo oInfo = cm.getActiveNetworkInfo();
			if (oInfo == null) {
				return connType; 
			}
			connType = oInfo.getTypeName();
		} catch (Exception e) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
		}
		return connType;
	}

	/**
	 * イベント送信完了時のコールバックインスタンス
	 */
	void addObserver(Observer oberver) {
		// Observers added before init has created the queue are dropped without notice.
		if (this.queue != null) {
			queue.addObserver(oberver);
		}
	}

	/**
	 * ペイロードの補強パラメータを設定する。
	 */
	void fillParams(YSSensPageParams p) {
		// Writes through _put, so these values skip the ULT checks of the public put methods. _ol
		// is "on" or "off", _ct is added only when connected and a type name was found, _do is the
		// orientation code and _bg is always "0".
		boolean isConnected = isNetworkConnected();
		p._put("_ol", isConnected ? "on" : "off");
		if (isConnected) {
			String ct = getNetworkType();
			if (ct != null && !ct.equals("")) {
				p._put("_ct", ct);
			}
		}
		p._put("_do", getOrientationCode());
		p._put("_bg", "0");
	}

	protected void offerJson(JSONObject eventDict) {
		// Before init there is no queue, and the event is dropped.
		if (queue != null) {
			this.queue.offer(eventDict);
		}
	}

	/**
	 * 設定を適用し、初期化タスクを起動して送信キューを作成する
	 */
	synchronized boolean init(Context appContext, Properties configs) {
		// The application context is kept rather than the caller's, so an Activity passed in is
		// not held by the singleton.
		this.context = appContext.getApplicationContext();
		// sender must exist before applyConfigs, because setEnvironment forwards the value to it.
		this.sender = EventSender.getInstance();
		this.applyConfigs(configs);
		// InitTask runs on its own single-thread executor, so init returns without waiting for it.
		Executors.newSingleThreadExecutor().execute(new InitTask(this));
		// Resets the send clock so that time since the last send is counted from initialization.
		lastSendTime = System.currentTimeMillis() / 1000;
		// A second init replaces the queue, and observers registered on the previous one are no
		// longer reached through this manager.
		this.queue = new EventQueue();

		this.initialized = true;
		return true;
	}

	/**
	 *	 ロギング指定の設定。
	 */
	protected boolean setConsoleLog(Object consoleLog) {
		if (consoleLog != null && consoleLog.toString().equals("1")) {
			this.consoleLog = true;
		}
		return this.consoleLog;
	}

	boolean unsetBatchParam(String key) {
		return this.sender.unsetBatchParam(key);
	}

	boolean setBatchParam(String key, String val) {
		return this.sender.setBatchParam(key, val);
	}

	boolean addEvent(EventType eType, long sid, YSSensPageParams p, 
			EventList linkData, ClickInfo ccInfo) {
		try {

			// パラメータチェック
			if (p == null) {
				// A null parameter set is replaced by an empty one so fillParams always has a
				// target.
				p = new YSSensPageParams();
			}
			this.fillParams(p);

			EventRecord evt = new EventRecord();
			evt.populate(eType, sid, p, linkData, ccInfo);

			String msg;

			//	バッファが利用可能な場合はバッファリングする
			if(buffer != null && buffer.isAvailable()) {
				this.buffer.addEvent(evt);
				msg = "\u65b0\u898f\u30ed\u30b0\u767b\u9332 : ";
			} 
			//	バッファが利用できない場合は即時にネットワークに送信する
			else {
				JSONArray array = new JSONArray();
				array.put(evt.toJson());
				sender.send(array, null);
				lastSendTime = System.currentTimeMillis() / 1000;
				msg = "\u65b0\u898f\u30ed\u30b0\u5373\u6642\u9001\u4fe1\uff08\u30d0\u30c3\u30d5\u30a1\u30ea\u30f3\u30b0\u30a8\u30e9\u30fc\uff09 : ";
			}
			SensCommon.logDebug(msg + evt.toJson().toString());
		} catch (Exception e) {
			// Any failure is logged and reported as false, with no retry.
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
			return false;
		}

		return true;
	}

	boolean hasEntries(JSONArray events) {
		// Null and empty arrays both count as having no entries.
		return events != null && events.length() != 0;
	}

	boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * 	グローバルフラグ secureTransport を、設定値から初期化する。
	 */
	protected boolean setSecureTransport(Object secureTransport) {
		// A missing value or "1" gives true; any other string, such as "0", gives false.
		this.secureTransport = secureTransport == null || secureTransport.toString().equals("1");
		return this.secureTransport;
	}

	/**
	 * 優先順位に従ってバッファを初期化する。 SQLite -> インメモリ
	 * @return  	true は成功を表す
	 */
	boolean initSqliteBuffer() {
		// SQLite is tried first. If the database could not be opened, the in-memory buffer is
		// tried, and if that fails too, buffer ends up null and addEvent sends events directly.
		this.buffer = new SqliteEventBuffer(maxDatabaseBufferRows);
		if (this.buffer.isAvailable()) {
			return true;
		} else {
			return initMemoryBuffer();
		}
	}

	/**
	 * 	インメモリバッファ初期化
	 */
	boolean initMemoryBuffer() {
		this.buffer = new YSSensInMemoryEventBuffer(maxDatabaseBufferRows);
		if (this.buffer.isAvailable()) {
			return true;
		} else {
			// A null buffer tells addEvent to send directly and makes requestFlush return false.
			this.buffer = null;
			return false;
		}
	}

	void releaseBuffer() {
		this.buffer = null;
	}

	/**
	 * バッファのイベントの送信を依頼する。
	 */
	synchronized boolean requestFlush() {
		try {
			// Returns false without flushing when offline or when no buffer exists.
			if (isNetworkConnected() && buffer != null) {
				//　送信中は、他の要求を無視
				if (EventSender.isSending()) {
					SensCommon.logWarning("\u9001\u4fe1\u4e2d\u3067\u3059");
					return true;
				}

				// Set before dispatch so a request arriving in the meantime is treated as already
				// sending; flush clears it when the buffer is empty, and the catch below clears it
				// on failure.
				EventSender.setSending(true);
				// UI 系スレッドではネットワークアクセスできないので、
				// 別スレッドにしてもらう
				if(Looper.myLooper() == Looper.getMainLooper()) {
					new Thread(new FlushTask(this)).start();
				} else {
					flush();
				}

				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			EventSender.setSending(false);
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
			return false;
		}
	}

	/*
	 * SpaceID の設定チェック
	 */
	boolean isSpaceIdSet() {
		return SensCommon.isNotEmpty((this.getAppSpaceId()));
	}

	long getLastSendTime() {
		return this.lastSendTime;
	}

	protected String getOrientationCode() {
		// Portrait maps to "0" and landscape to "1"; any other orientation, or a failure reading
		// the configuration, leaves "9".
		String ret = "9";
		try {
			int orientation = context.getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				ret = "0";
				break;

			case Configuration.ORIENTATION_LANDSCAPE:
				ret = "1";
				break;
			}
		} catch (Exception e) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
		}
		return ret;
	}

	/*
	 * フラッシュフリークエンシーの取得
	 */
	long getFlushFrequencySeconds() {
		return flushFrequencySeconds;
	}

	/*
	 * 圧縮レベルの取得
	 */
	Integer getCompression() {
		return compression;
	}

	String getYqlDebugFlag() {
		// Returned as the strings "true" or "false" rather than as a boolean.
		if (yqlDebug) {
			return "true";
		} else {
			return "false";
		}
	}

	/**
	 * セキュアトランスポートかどうかの判定フラグを返す
	 * @return セキュアトランスポートかどうかの判定フラグ
	 */
	boolean isSecureTransport() {
		return secureTransport;
	}

	/**
	 * コンソールにログ出力するかのフラグを返す（true: コンソールにログ出力する, false: 出力しない)
	 * @return コンソールにログ出力するかのフラグ
	 */
	boolean isConsoleLog() {
		return consoleLog;
	}

	/**
	 * ロガー向けの外部レポートを出力するかのフラグを返す（true: ログ出力する, false: 出力しない)
	 * @return ロガー向けの外部レポートを出力するかのフラグ
	 */
	boolean isLogReport() {
		return logReport;
	}

	/**
	 * サーバ環境を返す。
	 * @return サーバ環境名
	 */

	String getEnvironment() {
		return environment;
	}

	/*
	 * アプリケーション名取得
	 */
	String getAppName() {
		return appName;
	}

	/*
	 * アプリケーションバージョン取得
	 */
	String getAppVersion() {
		return appVersion;
	}

	/*
	 * アプリケーション SpaceID 取得
	 */
	String getAppSpaceId() {
		return appSpaceId;
	}

	Object getBuffer() {
		return this.buffer;
	}

	/**
	 * ネットワーク接続状態のチェック
	 */
	protected boolean isNetworkConnected() {
		// Returns false when context, package manager, ACCESS_NETWORK_STATE permission or
		// connectivity service is missing, when there is no active network, or when the network is
		// not connected. Exceptions are logged and also give false.
		boolean isNetworkAvailable = false;
		try {
			if (this.context == null) {
				return isNetworkAvailable;
			}
			PackageManager pm = this.context.getPackageManager();
			if (pm == null) {
				return false;
			}
			int permission = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, this.context.getPackageName());
			if (PackageManager.PERMISSION_DENIED == permission) {
				SensCommon.logErrorMessage("ACCESS_NETWORK_STATE \u304c\u8a31\u53ef\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
				return isNetworkAvailable;
			}
			ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return isNetworkAvailable;
			}
			NetworkInfo oInfo = cm.getActiveNetworkInfo();
			return oInfo != null && oInfo.isConnected() ? true : isNetworkAvailable;
		} catch (Exception e) {
			SensCommon.logErrorMessage(SensCommon.stackTraceToString(e));
		}
		return isNetworkAvailable;
	}
}
