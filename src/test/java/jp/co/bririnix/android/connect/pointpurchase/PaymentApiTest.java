/*
 * Checks how PaymentApi.buildParams makes a query string: the keys come out sorted by name, and a
 * debug flag adds "isDebugError=1" once. For ChangeBuyHistory the flag is looked up by the
 * statusId value, and for other methods by the method name. The flags sit in a private static map
 * that the tests write into by reflection.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class PaymentApiTest {

    /**
     * Makes a map from key, value, key, value and so on; an odd number of strings throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static HashMap params(String... pairs) {
        HashMap map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static void setDebugFlag(String key) throws Exception {
        // debugFlags is private and static, so reflection with setAccessible is the only way to
        // reach it, and get(null) reads the static field.
        Field field = PaymentApi.class.getDeclaredField("debugFlags");
        field.setAccessible(true);
        ((HashMap) field.get(null)).put(key, true);
    }

    @Test
    public void sortsParametersByName() {
        // The parameters go in as sessionId, itemId, appId and come out in name order, appId,
        // itemId, sessionId, joined with '&'.
        assertEquals("appId=A&itemId=I&sessionId=S",
                PaymentApi.buildParams(params("sessionId", "S", "itemId", "I", "appId", "A"), "SetOrderId"));
    }

    @Test
    public void debugFlagOfPlainNameAddsErrorRequestOnce() throws Exception {
        setDebugFlag("AddPoints");
        assertEquals("paymentId=P&isDebugError=1", PaymentApi.buildParams(params("paymentId", "P"), "AddPoints"));
        // The same call made again has no flag, because the flag was used up by the first call.
        assertEquals("paymentId=P", PaymentApi.buildParams(params("paymentId", "P"), "AddPoints"));
    }

    @Test
    public void changeBuyHistoryDebugFlagIsKeyedByStatusId() throws Exception {
        setDebugFlag("3");
        HashMap status2 = params("paymentId", "P", "statusId", "2");
        HashMap status3 = params("paymentId", "P", "statusId", "3");
        // statusId 2 has no flag and is left plain; statusId 3 matches the flag "3" once, and then
        // it too is plain.
        assertEquals("paymentId=P&statusId=2", PaymentApi.buildParams(status2, "ChangeBuyHistory"));
        assertEquals("paymentId=P&statusId=3&isDebugError=1", PaymentApi.buildParams(status3, "ChangeBuyHistory"));
        assertEquals("paymentId=P&statusId=3", PaymentApi.buildParams(status3, "ChangeBuyHistory"));
    }
}
