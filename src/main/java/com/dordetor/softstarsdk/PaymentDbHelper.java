/*
 * Keeps purchase rows (package name, order id, token, pay id and status) in a single SQLite table.
 * Rows are inserted one at a time, listed in an order the caller chooses, and deleted by pay id.
 */
package com.dordetor.softstarsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Google purchases kept until the server has verified them.
public class PaymentDbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "payment.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "payment";
	/**
	 * The columns queryPayment returns, in this order. status is stored but not returned, so
	 * cursor indexes follow this array rather than the table.
	 */
	private static final String[] COLUMNS = {"payid", "packagename", "orderid", "token"};

	public PaymentDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " packagename TEXT, orderid TEXT, token TEXT, payid TEXT, status TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and every stored row, then creates it again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public void insertPayment(String packagename, String orderid, String token, String payid, String status) {
		ContentValues values = new ContentValues();
		values.put("packagename", packagename);
		values.put("orderid", orderid);
		values.put("token", token);
		values.put("payid", payid);
		values.put("status", status);
		getWritableDatabase().insert(TABLE, null, values);
	}

	// All kept purchases, ordered by the given column.
	public Cursor queryPayment(String column) {
		// The column string is used as the ORDER BY clause, and null leaves the order to SQLite.
		// The caller owns the returned cursor.
		return getReadableDatabase().query(TABLE, COLUMNS, null, null, null, null, column);
	}

	public void deletePayment(String payid) {
		// Removes every row that has this pay id, duplicates included.
		getWritableDatabase().delete(TABLE, "payid = ?", new String[] {payid});
	}
}
