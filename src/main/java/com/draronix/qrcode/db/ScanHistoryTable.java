/*
 * Keeps the scan-history table and an in-memory list of its rows in step. loadRows reads every
 * row, highest id first, into the list. insert, update and delete change the database and then
 * patch the list, while the getters read only the list. Each database step locks on the shared
 * DBHelper, opens through DBHelper.getDB and mostly calls DBHelper.closeDB when done. Deletes go
 * through RestorableSQLiteDatabase under one fixed tag, and undo replays the latest delete and
 * reloads the whole list.
 */
package com.draronix.qrcode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.draronix.qrcode.common.BDLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.result.ParsedResultType;
import com.bellatia.libjee.utils.BDDate;

import java.util.ArrayList;

public class ScanHistoryTable {
	private static final String TAG = "ScanHistoryTable";

	public final static String TABLE_NAME = "ScanHistory";
	public final static String KEY_ID = "id";
	public final static String KEY_LABEL = "label";
	public final static String KEY_VALUE = "value";
	public final static String KEY_TYPE = "type";
	public final static String KEY_FORMAT = "format";
	public final static String KEY_NOTE = "note";
	public final static String KEY_TIMESTAMP = "timestamp";
	public final static String KEY_HISTORY_TYPE = "history_type";

	/**
	 * Every delete registers its restoring statements under this one tag, replacing the previous
	 * set each time.
	 */
	public static final String DELETE_TAG = "ScanHistoryDelete";

	/**
	 * Cached rows in descending-id order, so index 0 is the newest row; positions returned by
	 * insert and update index into this list.
	 */
	private ArrayList<ScanHistoryRow> mScanHistoryList;

	private static ScanHistoryTable sThis = null;

	public static ScanHistoryTable instance(Context context) {
		if (sThis == null) {
			sThis = new ScanHistoryTable(context);
		}
		return sThis;
	}

	public ScanHistoryTable(Context context) {
		mScanHistoryList = new ArrayList<>();
		loadRows(context);
	}

	/**
	 * If no database can be opened, the cached list is left as it was. Columns are read by
	 * position in projection order. Type and format are stored as enum names and turned back into
	 * values with valueOf.
	 */
	public void loadRows(Context context) {
		synchronized (DBHelper.instance(context)) {
			SQLiteDatabase db = DBHelper.getDB();
			if (db == null) {
				return;
			}

			if (mScanHistoryList == null) {
				mScanHistoryList = new ArrayList<>();
			} else {
				mScanHistoryList.clear();
			}

			String[] projection = new String[] {
					KEY_ID, KEY_LABEL, KEY_VALUE, KEY_TYPE, KEY_FORMAT, KEY_NOTE, KEY_TIMESTAMP, KEY_HISTORY_TYPE
			};

			String sortOrder = KEY_ID + " DESC";
			Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, sortOrder);

			while (cursor.moveToNext()) {
				ScanHistoryRow row = new ScanHistoryRow();
				row.id = cursor.getInt(0);
				row.label = cursor.getString(1);
				row.value = cursor.getString(2);
				row.type = ParsedResultType.valueOf(cursor.getString(3));
				row.format = BarcodeFormat.valueOf(cursor.getString(4));
				row.note = cursor.getString(5);
				row.timestamp = cursor.getLong(6);
				row.historyType = cursor.getInt(7);

				BDLog.i(TAG, "[ScanHistory] " + row.toString());
				mScanHistoryList.add(row);
			}
			DBHelper.closeDB();
			cursor.close();
		}
	}

	/**
	 * One table row. An id of -1 means the id is not yet assigned, and insert then picks the next
	 * id.
	 */
	public static class ScanHistoryRow implements Parcelable {
		public int id = -1;
		public String label;
		public String value;
		public ParsedResultType type;
		public BarcodeFormat format;
		public String note;
		public long timestamp;
		public int historyType;


		@Override
		public String toString() {
			String result = "";
			result += "[ScanHistory] " + id + ", ";
			result += label + ", ";
			result += value + ", ";
			result += type + ", ";
			result += format + ", ";
			result += note + ", ";
			result += timestamp + ", ";
			result += historyType;
			return result;
		}

		public ScanHistoryRow() {

		}

		public ScanHistoryRow(Parcel in) {
			readFromParcel(in);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order must match readFromParcel exactly, because a Parcel is read back in
			// the order it was written. Type and format travel as enum names.
			dest.writeInt(id);
			dest.writeString(label);
			dest.writeString(value);
			dest.writeString(type.name());
			dest.writeString(format.name());
			dest.writeString(note);
			dest.writeLong(timestamp);
			dest.writeInt(historyType);
		}

		public void readFromParcel(Parcel in) {
			id = in.readInt();
			label = in.readString();
			value = in.readString();
			type = ParsedResultType.valueOf(in.readString());
			format = BarcodeFormat.valueOf(in.readString());
			note = in.readString();
			timestamp = in.readLong();
			historyType = in.readInt();
		}

		public static final Creator<ScanHistoryRow> CREATOR = new Creator<ScanHistoryRow>() {
			@Override
			public ScanHistoryRow createFromParcel(Parcel in) {
				return new ScanHistoryRow(in);
			}

			@Override
			public ScanHistoryRow[] newArray(int size) {
				return new ScanHistoryRow[size];
			}
		};
	}

	/**
	 * Index 0 holds the newest row because the list is kept in descending-id order.
	 */
	public ScanHistoryRow getLastRow(Context context) {
		if (getCount(context) == 0) {
			return null;
		}
		return mScanHistoryList.get(0);
	}

	public int getLastId(Context context) {
		int lastId = 0;
		synchronized (DBHelper.instance(context)) {
			SQLiteDatabase db = DBHelper.getDB();
			String[] projection = new String[] {KEY_ID};
			String sortOrder = KEY_ID + " desc";
			// SQLite "offset, count" form: skip no rows and take one, which is the highest id. An
			// empty table leaves lastId at 0.
			String limit = "0, 1";
			Cursor cursor = db.query(TABLE_NAME, projection,
					null, null, null, null, sortOrder, limit);
			if (cursor.moveToFirst()) {
				lastId = cursor.getInt(0);
			}
			DBHelper.closeDB();
			cursor.close();
		}
		return lastId;
	}

	/**
	 * Returns -1 when no cached row has this id.
	 */
	public int getPositionById(int id) {
		int position = -1;
		int count = mScanHistoryList.size();
		for (int i = 0; i < count; i++) {
			if (id == mScanHistoryList.get(i).id) {
				position = i;
				break;
			}
		}
		return position;
	}

	//================================================================================
	// Table Row Update
	//================================================================================

	public ContentValues rowToContentValues(ScanHistoryRow row) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, row.id);
		values.put(KEY_LABEL, row.label);
		values.put(KEY_VALUE, row.value);
		values.put(KEY_TYPE, row.type.name());
		values.put(KEY_FORMAT, row.format.name());
		values.put(KEY_NOTE, row.note);
		values.put(KEY_TIMESTAMP, row.timestamp);
		values.put(KEY_HISTORY_TYPE, row.historyType);
		return values;
	}

	public int insert(Context context, ScanHistoryRow row) {
		DBHelper dbHelper = DBHelper.instance(context);
		// Example: if the highest stored id is 7, the new row gets id 8.
		if (row.id == -1) { // autoincrement
			int lastId = getLastId(context);
			row.id = lastId + 1;
		}

		long newRowId;
		synchronized (dbHelper) {
			SQLiteDatabase db = DBHelper.getDB();
			ContentValues values = rowToContentValues(row);
			newRowId = db.insert(TABLE_NAME, null, values);
			DBHelper.closeDB();
		}
		if (newRowId == -1) {
			BDLog.i(TAG, "insert is failed with row: " + row);
			return -1;
		}

		// Adding at the front keeps descending-id order, so the position returned here is 0.
		mScanHistoryList.add(0, row);
		int pos = mScanHistoryList.indexOf(row);
		BDLog.i(TAG, "insert success with row: " + row + ", index: " + pos);
		return pos;
	}

	public int update(Context context, ScanHistoryRow row) {
		int updatedRowNum;
		synchronized (DBHelper.instance(context)) {
			SQLiteDatabase db = DBHelper.getDB();
			ContentValues values = rowToContentValues(row);
			String where = KEY_ID + "=" + row.id;
			updatedRowNum = db.update(TABLE_NAME, values, where, null);
			DBHelper.closeDB();
		}
		// Returns -1 when no database row has this id. Otherwise it returns the list position of
		// the replaced entry, or -1 if that id was not cached.
		if (updatedRowNum <= 0) {
			return -1;
		}

		// row.id로 정확한 인덱스를 찾기 위해 목록 전체를 뒤진다.
		for (int i = 0; i < mScanHistoryList.size(); i++) {
			if (mScanHistoryList.get(i).id == row.id) {
				mScanHistoryList.set(i, row);
				break;
			}
		}

		return mScanHistoryList.indexOf(row);
	}

	//================================================================================
	// Delete 처리 시에는, 삭제가 이루어지고 복구를 위해 RestorableSQLiteDatabase에 삭제가 등록된다.
	//================================================================================
	public boolean delete(Context context, int id) {
		boolean ret = false;

		DBHelper dbHelper = DBHelper.instance(context);
		synchronized (dbHelper) {
			// reopen fetches a fresh writable database, because other methods close the helper's
			// database after use and can leave the shared wrapper holding a closed handle.
			RestorableSQLiteDatabase sqLiteDatabase = RestorableSQLiteDatabase.getInstance(dbHelper);
			sqLiteDatabase.reopen(dbHelper);

			String selection = KEY_ID + "=" + id;
			int nDeleted = sqLiteDatabase.delete(TABLE_NAME, selection, null, DELETE_TAG);
			if (nDeleted > 0) {
				// The loop breaks right after the removal, so the changed list is not iterated any
				// further.
				for (ScanHistoryRow row : mScanHistoryList) {
					if (row.id == id) {
						mScanHistoryList.remove(row);
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	public boolean delete(Context context, int[] ids) {
		// Example: ids {4, 9} give the selection "id IN (4,9)".
		String selection = KEY_ID + " IN (";

		int length = ids.length;
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				selection += ",";
			}
			selection += String.valueOf(ids[i]);
		}

		selection += ")";

		boolean ret = false;

		DBHelper dbHelper = DBHelper.instance(context);
		synchronized (dbHelper) {
			RestorableSQLiteDatabase sqLiteDatabase = RestorableSQLiteDatabase.getInstance(dbHelper);
			sqLiteDatabase.reopen(dbHelper);

			int count = sqLiteDatabase.delete(TABLE_NAME, selection, null, DELETE_TAG);
			if (count > 0) {

				for (int id : ids) {
					for (ScanHistoryRow row : mScanHistoryList) {
						if (row.id == id) {
							mScanHistoryList.remove(row);
							ret = true;
							break;
						}
					}
				}
			}
			DBHelper.closeDB();
		}
		return ret;
	}

	/**
	 * Only the rows of the latest delete are restored, since each delete replaces the statements
	 * saved under DELETE_TAG. The list is then rebuilt from the database so that restored rows
	 * appear in id order.
	 */
	public void undo(Context context) {
		DBHelper dbHelper = DBHelper.instance(context);
		synchronized (dbHelper) {
			RestorableSQLiteDatabase sqLiteDatabase = RestorableSQLiteDatabase.getInstance(dbHelper);
			sqLiteDatabase.reopen(dbHelper);
			sqLiteDatabase.restore(DELETE_TAG);

			DBHelper.closeDB();
		}

		loadRows(context);
	}

	/**
	 * The database is counted only when the cached list is empty; otherwise the list size is
	 * returned.
	 */
	public int getCount(Context context) {
		int count = mScanHistoryList.size();
		if (count == 0) {
			synchronized (DBHelper.instance(context)) {
				SQLiteDatabase db = DBHelper.getDB();

				String[] column = new String[] {"COUNT(" + ScanHistoryTable.KEY_ID + ")"};
				Cursor c = db.query(ScanHistoryTable.TABLE_NAME,
						column, null, null, null, null, null, null);
				if (c.moveToFirst()) {
					count = c.getInt(0);
				}
				DBHelper.closeDB();
				c.close();
			}
		}
		return count;
	}

	public ScanHistoryRow getRow(int i) {
		return mScanHistoryList.get(i);
	}

	public ScanHistoryRow getRowById(int id) {
		ScanHistoryRow resultRow = null;

		for (ScanHistoryRow row : mScanHistoryList) {
			if (row.id == id) {
				resultRow = row;
				break;
			}
		}

		return resultRow;
	}

	public ArrayList<ScanHistoryRow> getAllRows() {
		return mScanHistoryList;
	}

	/**
	 * Adds one "date;position" entry each time the date part of a timestamp changes while walking
	 * the list, marking where each date's rows begin. Example: rows 0-2 on one day and row 3 on an
	 * earlier day give two entries, with positions 0 and 3. Because prevDate starts at 0, the
	 * first row adds an entry unless its date value is 0.
	 */
	public ArrayList<String> getAllDates() {
		ArrayList<String> dateList = new ArrayList<>();
		long prevDate = 0;
		for (int i = 0; i < mScanHistoryList.size(); i++) {
			ScanHistoryRow row = mScanHistoryList.get(i);
			BDDate date = new BDDate();
			date.setTimeInMillis(row.timestamp);

			if (prevDate != date.getLongDateOnly()) {
				prevDate = date.getLongDateOnly();
				// 날짜 값과 해당 날짜의 첫 번째 아이템에 대한 포지션을 저장한다.
				dateList.add(String.format("%d;%d", date.getLongDateOnly(), i));
			}
		}
		return dateList;
	}
}
