/*
 * Owns the one SQLite open-helper for the scan-history database and hands out its writable
 * database. Callers must call instance() first, because the static getDB() and closeDB() act only
 * on the shared object it creates. onCreate builds the single table from ScanHistoryTable's column
 * names.
 */
package com.draronix.qrcode.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronix.qrcode.common.BDLog;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";

	public final static String DB_NAME = "qrcode.db";
	private static final int DB_VERSION = 1;

	/**
	 * Shared helper set by the first instance() call.
	 */
	private static DBHelper sThis = null;

	/**
	 * Only the context of the first call is kept; later contexts are ignored.
	 */
	public static DBHelper instance(Context context) throws NullPointerException {
		if (sThis == null) {
			sThis = new DBHelper(context);
		}
		return sThis;
	}

	/**
	 * Returns null if instance() was never called. On an SQLException the helper is closed and
	 * opening is tried once more; if that also fails, the error is printed and null is returned.
	 */
	public static SQLiteDatabase getDB() {
		SQLiteDatabase result = null;
		if (sThis != null) {
			try {
				result = sThis.getWritableDatabase();
			} catch (SQLException e) {
				// 여기서 실패하는 경우 새로 만들어준다.
				try {
					sThis.close();
					result = sThis.getWritableDatabase();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		return result;
	}

	public static void closeDB() {
		sThis.close();
	}

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		BDLog.i(TAG, "onCreate, begin");

		// createScanHistoryTable catches its own SQLException, so the transaction is marked
		// successful even when the CREATE statement fails.
		db.beginTransaction();
		createScanHistoryTable(db);
		db.setTransactionSuccessful();
		db.endTransaction();

		BDLog.i(TAG, "onCreate, end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		BDLog.i(TAG, "onUpgrade, oldVersion: " + oldVersion + ", newVersion: " + newVersion);
	}

	//================================================================================
	// Table create
	//================================================================================
	private void createScanHistoryTable(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE IF NOT EXISTS " + ScanHistoryTable.TABLE_NAME + " (";
			sql += ScanHistoryTable.KEY_ID + " INT PRIMARY KEY,";
			sql += ScanHistoryTable.KEY_LABEL + " TEXT,";
			sql += ScanHistoryTable.KEY_VALUE + " TEXT,";
			sql += ScanHistoryTable.KEY_TYPE + " TEXT,";
			sql += ScanHistoryTable.KEY_FORMAT + " TEXT,";
			sql += ScanHistoryTable.KEY_NOTE + " TEXT,";
			sql += ScanHistoryTable.KEY_TIMESTAMP + " LONG,";
			sql += ScanHistoryTable.KEY_HISTORY_TYPE + " INT)";
			db.execSQL(sql);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
