/*
 * Opens the yssens.db SQLite database at version 1 and builds its tables by running each statement
 * of SqliteEventBuffer.SCHEMA_SQL in turn.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * EventLog テーブルを持つデータベース
 */
class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "yssens.db";

	private static final int DB_VERSION = 1;

	DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Statements run in array order, so any statement that depends on another must come after
		// it in SCHEMA_SQL.
		for (String sql : SqliteEventBuffer.SCHEMA_SQL) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// スキーマは何度実行しても同じ結果になる
		onCreate(db);
	}
}
