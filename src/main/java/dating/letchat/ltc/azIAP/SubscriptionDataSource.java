/*
 * Stores subscription receipts in a SQLite table keyed by receipt id. open must be called before
 * any query or write, because database stays null until then; close releases the helper's
 * connection. Rows are read back per user as SubscriptionRecord objects. They are written with
 * replace-on-conflict, so a receipt seen again overwrites its row, and cancelled by setting their
 * end date.
 */
package dating.letchat.ltc.azIAP;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Amazon subscription records in the app's SQLite database, one row per receipt id.
 */
public class SubscriptionDataSource {

    private static final String TABLE = "subscriptions";
    private static final String RECEIPT_ID = "receipt_id";
    private static final String USER_ID = "user_id";
    private static final String SKU = "sku";
    private static final String DATE_FROM = "date_from";
    private static final String DATE_TO = "date_to";

    private final SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    public SubscriptionDataSource(final Context context) {
        // Version 1 of subscriptions.db; onCreate below builds the table the first time the file
        // is opened.
        dbHelper = new SQLiteOpenHelper(context, "subscriptions.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // receipt_id is the primary key, so each receipt has at most one row; user_id must
                // not be null.
                db.execSQL("CREATE TABLE " + TABLE + " (" + RECEIPT_ID + " TEXT PRIMARY KEY, " + USER_ID + " TEXT NOT NULL, "
                        + SKU + " TEXT, " + DATE_FROM + " INTEGER, " + DATE_TO + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public List<SubscriptionRecord> getSubscriptionRecords(final String userId) {
        final List<SubscriptionRecord> records = new ArrayList<>();
        // The columns are listed in the order the SubscriptionRecord constructor takes them, so
        // indexes 0 to 4 match. try-with-resources closes the cursor even if reading fails.
        try (Cursor cursor = database.query(TABLE, new String[] {RECEIPT_ID, USER_ID, SKU, DATE_FROM, DATE_TO},
                USER_ID + " = ?", new String[] {userId}, null, null, null)) {
            while (cursor.moveToNext()) {
                records.add(new SubscriptionRecord(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getLong(4)));
            }
        }
        return records;
    }

    public void insertOrUpdateSubscriptionRecord(final String receiptId, final String userId, final long dateFrom,
                                                 final long dateTo, final String sku) {
        final ContentValues values = new ContentValues();
        values.put(RECEIPT_ID, receiptId);
        values.put(USER_ID, userId);
        values.put(SKU, sku);
        values.put(DATE_FROM, dateFrom);
        values.put(DATE_TO, dateTo);
        // On a duplicate receipt id, CONFLICT_REPLACE deletes the old row and inserts this one.
        // Every column is overwritten, including a date_to set earlier by cancelSubscription.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void cancelSubscription(final String receiptId, final long cancelDate) {
        final ContentValues values = new ContentValues();
        values.put(DATE_TO, cancelDate);
        // Only date_to changes; an unknown receipt id updates no row.
        database.update(TABLE, values, RECEIPT_ID + " = ?", new String[] {receiptId});
    }
}
