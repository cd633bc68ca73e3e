/*
 * Unit checks of two purchase-screen helpers that run without a network. PollTimer does not time
 * out while it is only armed; once advanced, it times out on the 961st check and stays timed out.
 * ItemAdapter disables an owned item only when that item is MANAGED.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PointPurchasePartsTest {

    @Test
    public void pollTimerTimesOutAfter960TicksOnlyOnceAdvanced() {
        PollTimer timer = new PollTimer(null);
        // Advancing before arm does not start the count; the 2000 checks that follow all stay
        // false.
        timer.advance();
        timer.arm();
        for (int i = 0; i < 2000; i++) {
            assertFalse(timer.isTimedOut());
        }
        timer.advance();
        // After the advance, checks 1 to 960 are false and check 961 is true; a further check
        // stays true.
        for (int i = 0; i < 960; i++) {
            assertFalse(timer.isTimedOut());
        }
        assertTrue(timer.isTimedOut());
        assertTrue(timer.isTimedOut());
    }

    @Test
    public void itemAdapterDisablesOwnedManagedItemOnly() {
        ItemAdapter adapter = new ItemAdapter(RuntimeEnvironment.getApplication(), new PurchaseRecord[] {
                new PurchaseRecord("pass", "Pass", ItemKind.MANAGED),
                new PurchaseRecord("points", "Points", ItemKind.UNMANAGED) });
        assertTrue(adapter.isEnabled(0));
        Set owned = new HashSet();
        owned.add("pass");
        owned.add("points");
        // Both ids are owned, but only the MANAGED "pass" at position 0 is disabled; the UNMANAGED
        // "points" stays enabled.
        adapter.setDisabledIds(owned);
        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
    }
}
