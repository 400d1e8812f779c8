/*
 * Wraps one SQLiteDatabase so that deletes can be undone. Before a delete runs, each row it will
 * remove is read back and turned into an INSERT OR REPLACE statement with bound values, which is
 * stored under a tag the caller chooses. Restoring a tag replays those statements and then forgets
 * them. One shared instance lives in a static field. Its two tag-keyed tables stay index-aligned:
 * statement i of a tag matches parameter array i.
 */
package com.draronix.qrcode.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronix.qrcode.common.BDLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

public class RestorableSQLiteDatabase {
	private static final String TAG = "SQLiteDatabase";

	private static RestorableSQLiteDatabase sInstance;

	private SQLiteDatabase mSQLiteDatabase; // The wrapped SQLiteDatabase instance

	// Restoring SQL query list which are grouped by their tags.
	private Hashtable<String, ArrayList<String>> mTagQueryTable
			= new Hashtable<>();

	// Restoring SQL parameters list which are grouped by their tags.
	private Hashtable<String, ArrayList<String[]>> mTagQueryParameters
			= new Hashtable<>();


	/**
	 * Only the first call's target is used. Later calls ignore the argument, so a caller whose
	 * database may have been closed since must call reopen afterwards.
	 */
	public static RestorableSQLiteDatabase getInstance(SQLiteDatabase target) {
		if (sInstance == null) {
			sInstance = new RestorableSQLiteDatabase(target);
		}
		return sInstance;
	}

	public static <T extends SQLiteOpenHelper> RestorableSQLiteDatabase getInstance(T helper) {
		if (sInstance == null) {
			sInstance = new RestorableSQLiteDatabase(helper);
		}
		return sInstance;
	}

	/**
	 * Replaces the shared instance, and the new instance starts with empty tables, so any saved
	 * restore statements of the old one are no longer reachable through getInstance.
	 */
	public static RestorableSQLiteDatabase getNewInstance(SQLiteDatabase target) {
		sInstance = new RestorableSQLiteDatabase(target);
		return sInstance;
	}

	public static <T extends SQLiteOpenHelper> RestorableSQLiteDatabase getNewInstance(T helper) {
		sInstance = new RestorableSQLiteDatabase(helper);
		return sInstance;
	}


	private RestorableSQLiteDatabase(SQLiteDatabase target) {
		mSQLiteDatabase = target;
	}

	private <T extends SQLiteOpenHelper> RestorableSQLiteDatabase(T helper) {
		mSQLiteDatabase = helper.getWritableDatabase();
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mSQLiteDatabase; // For directly calling methods
	}

	public boolean containsTag(String tag) {
		if (tag == null) {
			throw new IllegalArgumentException("The tag must not be null.");
		}
		return mTagQueryTable.containsKey(tag);
	}

	public Set<String> tagSet() {
		return mTagQueryTable.keySet();
	}

	public ArrayList<String> getQueries(String tag) {
		if (tag == null) {
			throw new IllegalArgumentException("The tag must not be null.");
		}
		return mTagQueryTable.get(tag);
	}

	public Hashtable<String, ArrayList<String>> getTagQueryTable() {
		return mTagQueryTable;
	}

	public Hashtable<String, ArrayList<String[]>> getTagQueryParameters() {
		return mTagQueryParameters;
	}

	public void setTagQueryTable(Hashtable<String, ArrayList<String>> tagQueryTable) {
		mTagQueryTable = tagQueryTable;
	}

	public void setTagQueryParameters(Hashtable<String, ArrayList<String[]>> tagQueryParameters) {
		mTagQueryParameters = tagQueryParameters;
	}

	/**
	 * The restoring statements are built before the delete because the rows can no longer be read
	 * once it has run. A later delete under the same tag replaces the saved statements, so only
	 * the latest delete per tag can be restored. Returns the number of rows deleted.
	 */
	public int delete(String table, String whereClause, String[] whereArgs, String tag) {
		if (tag == null) {
			throw new IllegalArgumentException("The tag must not be null.");
		}

		generateRestoringDelete(table, whereClause, whereArgs, tag);
		return mSQLiteDatabase.delete(table, whereClause, whereArgs);
	}

	private int countOccurrences(String string, String substring) {
		return (string.length() - string.replace(substring, "").length()) / substring.length();
	}

	/**
	 * Example: deleting the row id 3, label "a" from a two-column table T stores "INSERT OR
	 * REPLACE INTO T (id, label) VALUES (?, ?)" with parameters {"3", "a"}. Every value is read
	 * with getString, so it is bound back as text.
	 */
	private void generateRestoringDelete(String table, String selection, String[] selectionArgs, String tag) {

		// We select all the rows which will be deleted by the given WHERE clause.
		Cursor deletedRows = mSQLiteDatabase.query(table, null, selection, selectionArgs, null, null, null);

		ArrayList<String> reversedInfo = new ArrayList<>(); // A copy of each deleted row.
		ArrayList<String[]> tableParams = new ArrayList<>();

		// select된 행을 바탕으로 추가될 query에 대한 정보를 생성.
		while (deletedRows.moveToNext()) {
			int i = 0;
			String query = "INSERT OR REPLACE INTO " + table;
			String[] params = new String[deletedRows.getColumnCount()];
			StringBuilder columns = new StringBuilder();
			StringBuilder values = new StringBuilder();

			for (String column : deletedRows.getColumnNames()) {
				if (i > 0) {
					columns.append(", ");
					values.append(", ");
				} else {
					columns.append(" (");
					values.append(" (");
				}
				columns.append(column);
				values.append("?");
				params[i] = deletedRows.getString(deletedRows.getColumnIndex(column));
				i++;
			}

			query += columns.append(")").toString() + " VALUES " + values.append(")").toString();
			reversedInfo.add(query);
			tableParams.add(params);
		}
		deletedRows.close();

		// tag를 복원하기 위한 key로 간주하고 hashmap에 저장.
		mTagQueryTable.put(tag, reversedInfo);
		mTagQueryParameters.put(tag, tableParams);
	}

	public int restoreAll() {
		return restore(mTagQueryTable.keySet());
	}

	public int restore(String[] tags) {
		int restoredCount = 0;
		for (String tag : tags) {
			restoredCount += restore(tag);
		}

		return restoredCount;
	}

	public int restore(Set<String> tags) {
		int restoredCount = 0;
		for (String tag : tags) {
			restoredCount += restore(tag);
		}

		return restoredCount;
	}

	/**
	 * Runs each saved statement with the parameter array at the same index, then drops the tag, so
	 * a second call for the same tag returns 0. Returns the number of statements run. An unknown
	 * tag returns 0 without touching the database.
	 */
	public int restore(String tag) {
		ArrayList<String> queries = mTagQueryTable.get(tag);
		ArrayList<String[]> tableParams = mTagQueryParameters.get(tag);

		if (queries == null || tableParams == null) {
			return 0;
		}

		int queriesCount = queries.size();

		for (int i = 0; i < queriesCount; i++) {
			BDLog.i(TAG, "restore, query: " + queries.get(i));
			BDLog.i(TAG, "restore, params: " + Arrays.toString(tableParams.get(i)));
			mSQLiteDatabase.execSQL(queries.get(i), tableParams.get(i));
		}

		mTagQueryTable.remove(tag);
		mTagQueryParameters.remove(tag);

		return queriesCount;
	}

	public void close() {
		mSQLiteDatabase.close();
	}


	/**
	 * Swaps in a freshly opened writable database and keeps the saved restore statements, so a tag
	 * can still be restored after the helper's database was closed.
	 */
	public <T extends SQLiteOpenHelper> void reopen(T helper) {
		mSQLiteDatabase = helper.getWritableDatabase();
	}

	public void reopen(SQLiteDatabase db) {
		mSQLiteDatabase = db;
	}
}
