/*
 * Keeps a local SQLite record of in-app purchase orders, one row per order ID. It answers two
 * questions: how many purchased rows a product has, and which products have at least one. A
 * SQLiteOpenHelper built in the constructor creates the table on first open. updatePurchase writes
 * and counts under the object's lock, while the two query methods read without it. The caller must
 * close the Cursor returned by the history query, and close releases the helper.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

// 購入履歴 (注文番号ごとに1行)
public final class PurchaseDatabase
{
  private static final String HISTORY_TABLE = "history";
  private static final String ID_COL = "_id";
  public static final String ORDER_ID_COL = "orderId";
  public static final String PRODUCT_ID_COL = "productId";
  private static final String STATE_COL = "state";
  private static final String PURCHASE_TIME_COL = "purchaseTime";
  private static final String PAYLOAD_COL = "payload";

  private final SQLiteOpenHelper helper;

  public PurchaseDatabase(Context context)
  {
    // With version 1 and an empty onUpgrade, a schema change made here would not reach databases
    // already created on a device.
    this.helper = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        // The UNIQUE orderId column is what makes the CONFLICT_REPLACE insert in updatePurchase
        // overwrite an order's row instead of adding a second one.
        db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (" + ID_COL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ORDER_ID_COL + " TEXT UNIQUE, " + PRODUCT_ID_COL + " TEXT, " + STATE_COL + " INTEGER, "
            + PURCHASE_TIME_COL + " INTEGER, " + PAYLOAD_COL + " TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    };
  }

  // 履歴を記録し、その商品の保有数 (購入済み - 払い戻し) を返す
  public synchronized int updatePurchase(String productId, String orderId, PurchaseState state, long purchaseTime, String payload)
  {
    SQLiteDatabase db = this.helper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(ORDER_ID_COL, orderId);
    values.put(PRODUCT_ID_COL, productId);
    // State is stored as the enum ordinal, so reordering PurchaseState constants would change the
    // meaning of rows already saved.
    values.put(STATE_COL, state.ordinal());
    values.put(PURCHASE_TIME_COL, purchaseTime);
    values.put(PAYLOAD_COL, payload);
    // A replace deletes the old row and inserts a new one, so a repeated orderId ends up with its
    // latest state and a new _id.
    db.insertWithOnConflict(HISTORY_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    // Only rows whose state is PURCHASED are counted. For example, three orders for a product, one
    // later rewritten with another state, gives 2.
    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + HISTORY_TABLE + " WHERE " + PRODUCT_ID_COL + " = ? AND " + STATE_COL + " = ?",
        new String[] { productId, String.valueOf(PurchaseState.PURCHASED.ordinal()) });
    try {
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      cursor.close();
    }
  }

  // 購入履歴 (新しい順)
  public Cursor queryAllPurchasedHistoryItems()
  {
    // Null columns and selection return every column of every row, newest purchaseTime first.
    return this.helper.getReadableDatabase().query(HISTORY_TABLE, null, null, null, null, null, PURCHASE_TIME_COL + " DESC");
  }

  // 保有中の商品ID
  public Set<String> queryOwnedIds()
  {
    Set<String> ids = new HashSet<String>();
    // The distinct query makes a product bought several times appear once.
    Cursor cursor = this.helper.getReadableDatabase().query(true, HISTORY_TABLE, new String[] { PRODUCT_ID_COL },
        STATE_COL + " = ?", new String[] { String.valueOf(PurchaseState.PURCHASED.ordinal()) }, null, null, null, null);
    try {
      while (cursor.moveToNext())
        ids.add(cursor.getString(0));
    } finally {
      cursor.close();
    }
    return ids;
  }

  public void close()
  {
    this.helper.close();
  }
}
