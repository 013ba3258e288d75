/*
 * Keeps events in a local SQLite table, EventLog, as a persistent EventBuffer. addEvent only
 * places records on the inherited queue, and handleEvent writes a record to the table through
 * appendToDB. writeEvents reads up to 40 of the oldest rows back as JSON along with their IDs.
 * deleteEvents removes rows by those IDs, and trim drops the oldest rows beyond maxRows. On a
 * database error, cleanup closes the database and fallBack asks config for the in-memory buffer.
 * appendToDB and getRowCount are synchronized because they share compiled statements.
 */
package jp.co.weltalin.android.yssens;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ローカルのSQLiteにイベントを保存するバッファリングストラテジー
 *
 */
class SqliteEventBuffer extends EventBuffer {

	/**
	 * Drops a leftover RowCount table and its two triggers, then creates EventLog and the
	 * timestamp index that trim orders by; IF EXISTS and IF NOT EXISTS let the statements run
	 * again on an existing database without failing.
	 */
	static final String[] SCHEMA_SQL = { 
		"DROP TABLE IF EXISTS RowCount;",
		"DROP TRIGGER IF EXISTS test_trigger_update;",
		"DROP TRIGGER IF EXISTS test_trigger_del;",
		"CREATE TABLE IF NOT EXISTS EventLog (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIMESTAMP INTEGER, TIMESTAMP_MS INTEGER, ETYPE INTEGER, SPACEID INTEGER, PAGEPARAMS TEXT, LINKDATA TEXT, CLICKINFO TEXT, LOGLEVEL INTEGER, RESERVED TEXT);",
		"CREATE INDEX IF NOT EXISTS eventlog_ts_idx ON EventLog (timestamp ASC);",
	};

	/* SQLite のハンドル */
	private SQLiteDatabase database = null;

	/* DbHelper クラス */
	private DbHelper dbHelper = null;

	/* 最大行数 */
	private int maxRows = 256;

	/* バインドパラメータを使う Insert 用の Prepared Statement */
	private SQLiteStatement insertStatement = null;

	/* バッファ数取得用の Prepared Statement */
	private SQLiteStatement countStatement = null;

	/* 準備ができている状態 */
	private boolean ready = false;

	/**
	 * コンストラクター
	 * @param maxRows 最大行数（5 から 256 の範囲に丸める）
	 */
	public SqliteEventBuffer(int maxRows) {
		if (this.database != null) {
			SensCommon.logDebug("dbpointer \u4f5c\u6210\u6e08\u307f");
			return;
		}
		
		try {
			this.maxRows = maxRows;
			// Clamped to 5..256: 2 becomes 5, 1000 becomes 256, and 100 stays 100.
			if (this.maxRows < 5) {
				this.maxRows = 5;
			} else if (this.maxRows > 256) {
				this.maxRows = 256;
			}
			// The helper reads the context from the SensManager singleton, so SensManager.init
			// must have set it first; statements are compiled once here and reused for every
			// insert and count.
			synchronized (this) {
				this.dbHelper = new DbHelper(SensManager.getInstance().context);
				this.database = this.dbHelper.getWritableDatabase();
				// ID is passed as NULL so AUTOINCREMENT assigns it; placeholders 1 to 9 are
				// TIMESTAMP through RESERVED in table order.
				this.insertStatement = this.database.compileStatement("INSERT INTO EventLog (ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				this.countStatement = this.database.compileStatement("SELECT COUNT(id) FROM EventLog");
				this.ready = true;
			}
			
			// The inherited worker starts only after the database and statements are ready.
			this.running = true;
			this.startThread();
		} catch (Exception e) {
			// With database null, isAvailable reports false, and SensManager.initSqliteBuffer then
			// falls back to the in-memory buffer.
			this.database = null;
			this.running = false;
			SensCommon.logException("YSSensSQLiteEventBuffer.YSSensSQLiteEventBuffer", e);
		}
	}

	private static String serialize(EventRecord event) {
		return new JSONObject().toString();
	}

	/**
	 * バッファをリセットする。終端イベントを投入し、データベースを閉じる
	 * @return なし
	 */
	@Override
	public void cleanup() {
		try {
			// The loop is stopped and the queue emptied before the DUMMY record is offered, so
			// that record is the only one left queued.
			this.running = false;
			if(this.queue != null) {
				this.queue.clear();
			}
			EventRecord endOfData = new EventRecord();
			endOfData.populate(EventType.DUMMY, 0, null, null, null);
			this.addEvent(endOfData);

			// データベースの接続を解除
			if(this.database != null && this.database.isOpen()) {
				this.database.close();
			}			
			// With database cleared, isAvailable is false and every later read or write returns
			// early.
			this.ready = false;
			this.database = null;
			this.dbHelper = null;

		} catch (Exception e) {
			SensCommon.logException("YSSensSQLiteEventBuffer.cleanup", e);
		}
	}

	/**
	 * レコードの削除。
	 * @param ids IDのリスト 
	 * @return なし
	 */
	@Override
	public void deleteEvents(ArrayList ids) {
		try {
			
			if(!isAvailable()) {
				return;
			}
			
			// In SQLite an INTEGER PRIMARY KEY is the rowid, so IDs from writeEvents match here;
			// the list [3, 4, 7] becomes "rowid IN (3,4,7)".
			String wherePart = "rowid IN (" + SensCommon.joinWithSeparator(ids, ',') + ")";
			this.database.delete("EventLog", wherePart, null);

		} catch (Exception e) {
			// A database failure closes this buffer and switches to memory; writeEvents, trim and
			// appendToDB use the same sequence.
			this.cleanup();
			this.fallBack();
			SensCommon.logException("YSSensSQLiteEventBuffer.delete", e);
		}
	}

	/**
	 * ログ追加
	 * @param events キューに追加するイベント
	 * @return なし
	 */
	@Override
	public void addEvent(EventRecord event) {
		// Only queues the record; the table write happens in handleEvent.
		if(this.queue != null && event != null) {
			this.queue.offer(event);
		}
	}

	/**
	 * SQLite上にあるイベントを外側に書き出す。1 回に最大 40 件。
	 * @param events 送信イベントのリスト
	 * @param sqlRowIds SQLレコードIDのリスト
	 * @param batchSize 使用しない
	 *　@return なし
	 */
	@Override
	public void writeEvents(JSONArray events, ArrayList sqlRowIds, int batchSize) {
		Cursor cursor = null;

		try {

			if (!isAvailable()) {
				return;
			}

			// Oldest rows come first by ID, and the loop below stops after 40 whatever batchSize
			// is.
			String sql = "SELECT ID, TIMESTAMP, TIMESTAMP_MS, ETYPE, SPACEID, PAGEPARAMS, LINKDATA, CLICKINFO, LOGLEVEL, RESERVED FROM EventLog ORDER BY ID ASC";

			cursor = this.database.rawQuery(sql, null);
			if (cursor == null) {
				return;
			}

			cursor.moveToFirst();
			int count = 0;

			while (!cursor.isAfterLast()) {
				if (count >= 40) {
					break;
				}
				long recId = cursor.getLong(0);
				long timeStamp = cursor.getLong(1);
				int timeStampMs = cursor.getInt(2);
				long typeInt = cursor.getLong(3);
				long spaceId = cursor.getLong(4);
				long errLvl = cursor.getLong(8);

				String pageParams = cursor.getString(5);
				String linkData = cursor.getString(6);
				String clickInfo = cursor.getString(7);
				String reservedJson = cursor.getString(9);

				// 予約 JSON データフィールド解釈
				try {
					if (reservedJson != null) {
						JSONObject reserved = new JSONObject(reservedJson);
					}
				} catch (JSONException e) {
					SensCommon.logException("YSSensSQLiteEventBuffer.prepareToFlush(1st)", e);
				}

				// A stored type outside the EventType range, for example 99 or -1, is read as
				// EVENT.
				int typeIndex = (int) typeInt;
				if (typeIndex < 0 || typeIndex > EventType.values().length-1) {
					typeIndex = EventType.EVENT.ordinal();
				}
				
				EventType evtType = EventType.values()[typeIndex];
				
				YSSensPageParams params = YSSensPageParams.fromJSON(pageParams);
				EventList eventList = EventList.fromJson(linkData);
				ClickInfo cinf = ClickInfo.fromJson(clickInfo);

				EventRecord evt = new EventRecord();
				evt.populate(evtType, spaceId, params, eventList, cinf);
				// The stored timestamps replace whatever populate set, so the event keeps its
				// original time.
				evt.timestamp = String.valueOf(timeStamp);
				evt.timestampMs = String.valueOf(timeStampMs);
				
				events.put(evt.toJson());
				// Row IDs are added in the same order as events so the two lists stay aligned.
				sqlRowIds.add((int)recId);

				cursor.moveToNext();

				count++;
			}
			cursor.close();
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			this.cleanup();
			this.fallBack();
			SensCommon.logException("YSSensSQLiteEventBuffer.prepareToFlush(2nd)", e);
		}
	}

	/**
	 * FIFOに沿って古いデータを削除する。Max Buffer Size に従う
	 * @return なし
	 */
	@Override
	public void trim() {
		try {
			
			if(!isAvailable()) {
				return;
			}
			
			// For example 300 rows with maxRows 256 deletes the 44 with the lowest timestamps; at
			// or below the limit nothing is deleted.
			int records = (this.getRowCount() - this.maxRows);
			if (records <= 0) {
				return;
			}

			String wherePart = "rowid IN (SELECT rowid FROM EventLog ORDER BY timestamp ASC LIMIT " + records + ")";
			this.database.delete("EventLog", wherePart, null);

		} catch (Exception e) {
			this.cleanup();
			this.fallBack();
			SensCommon.logException("YSSensSQLiteEventBuffer.trim", e);
		}
	}

	/**
	 * キューにあるイベントをDBにストアする。
	 * @param events 送信イベント
	 * @return なし
	 */	
	@Override
	public void handleEvent(EventRecord event) {
		// イベントを１つずつ SQLite に入れる
		this.appendToDB(event);
	}

	/**
	 * SQLiteにイベントを登録する。
	 * @param event 送信イベント
	 * @return なし
	 */
	public synchronized void appendToDB(EventRecord event) {
		try {
			if(!isAvailable()) {
				return;
			}
			
			if (this.insertStatement == null) {
				return;
			}

			// Timestamp, milliseconds and space ID are parsed from the record's strings, and
			// missing parts are stored as empty strings; only SQLException is handled here.
			insertStatement.bindLong(1, Long.valueOf(event.timestamp));
			insertStatement.bindLong(2, Long.valueOf(event.timestampMs));
			insertStatement.bindLong(3, event.type.ordinal());
			insertStatement.bindLong(4, Long.valueOf(event.spaceId));

			String pageParams = event.params != null ? event.params.toJSON() : "";
			String linkData = event.linkData != null ? event.linkData.toJsonArray().toString() : "";
			String clickInfo = event.clickInfo != null ? event.clickInfo.toJSON() : "";

			insertStatement.bindString(5, pageParams);
			insertStatement.bindString(6, linkData);
			insertStatement.bindString(7, clickInfo);
			insertStatement.bindString(9, serialize(event));
			insertStatement.executeInsert();

			SensCommon.logDebug("SQLite \u3078\u306e INSERT \u5b8c\u4e86");
		} catch (SQLException e) {
			this.cleanup();
			this.fallBack();
			SensCommon.logException("YSSensSQLiteEventBuffer.appendToDB", e);
		}
	}

	/**
	 * バッファがフルかどうかを判定する。
	 * @return バッファがいっぱいならtrue, まだ余裕があればfalse
	 */
	@Override
	public boolean isBufferFull() {
		// getRowCount reports 0 when the database is closed, so an unavailable buffer never reads
		// as full.
		return this.getRowCount() >= this.maxRows;
	}

	/** データベースが開いているかどうかを返す。
	 * @return true - データベースが開いている false - データベースが開いていない
	 */
	@Override
	public boolean isAvailable() {
		if(this.database == null || !this.database.isOpen()) {
			SensCommon.logErrorMessage("SQLite not open but attempt to access made.");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * バッファの処理を停止する。
	 *　@return なし
	 */
	@Override
	public void fallBack() {
		// Asks config to start an in-memory buffer; the callers run cleanup first, so this
		// database is already closed.
		config.initMemoryBuffer();
	}

	/**
	 * バッファ中の行数を返す
	 */
	synchronized int getRowCount() {
		// Synchronized with appendToDB because both use compiled statements on the same
		// connection; a closed database or a failing query gives 0.
		if(!isAvailable() || this.countStatement == null) {
			return 0;
		}

		long count;
		try {
			count = this.countStatement.simpleQueryForLong();
		} catch (SQLiteException e) {
			SensCommon.logException("YSSensSQLiteEventBuffer.getRowCount", e);
			return 0;
		}
		return (int) count;
	}

}
