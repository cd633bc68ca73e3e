/*
 * Checks PurchaseDatabase's count of items held: each updatePurchase returns how many units of
 * that item are held once the order is applied. A refund lowers the count, and a cancel adds
 * nothing.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PurchaseDatabaseTest {

    @Test
    public void countsHeldItemsAfterPurchaseAndRefund() {
        PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
        // o1 bought gives 1 and o2 bought gives 2. o1 refunded is the same order updated, so the
        // count drops to 1, and item2 canceled gives 0.
        assertEquals(1, db.updatePurchase("item1", "o1", PurchaseState.PURCHASED, 1, null));
        assertEquals(2, db.updatePurchase("item1", "o2", PurchaseState.PURCHASED, 2, "pay"));
        assertEquals(1, db.updatePurchase("item1", "o1", PurchaseState.REFUNDED, 3, null));
        assertEquals(0, db.updatePurchase("item2", "o3", PurchaseState.CANCELED, 4, null));

        // Only item1 is held, since item2's one order was canceled.
        assertEquals(Collections.singleton("item1"), db.queryOwnedIds());
        Cursor history = db.queryAllPurchasedHistoryItems();
        // Four updates but three rows, because the refund updated o1's row instead of adding a new
        // one.
        assertEquals(3, history.getCount());
        history.close();
        db.close();
    }
}
