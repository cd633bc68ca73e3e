/*
 * Checks Security.verifyPurchase, which takes the purchase JSON, a Base64 signature and a
 * Base64-encoded public key. It gives back the orders as PurchaseInfo only when the signature is
 * valid for that key and the JSON's nonce equals the one PtBillServ holds. newKeys, sign and
 * signedData are also used by BillingMessagesTest to make a correctly signed purchase.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SecurityTest {

    /**
     * A new 1024-bit RSA key pair on every call, so each caller signs with a key of its own.
     */
    static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * SHA1withRSA over the data's UTF-8 bytes, in Base64 without line breaks, which is the form
     * verifyPurchase is given.
     */
    static String sign(String data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * One order, with purchaseState 2, which PurchaseState reads as REFUNDED; the nonce given here
     * has to match PtBillServ's.
     */
    static String signedData(long nonce) {
        return "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\",\"packageName\":\"p\","
                + "\"productId\":\"item1\",\"purchaseTime\":1000,\"purchaseState\":2,\"developerPayload\":\"pay\"}]}";
    }

    @Test
    public void readsTheOrdersOfDataSignedWithTheGivenKey() throws Exception {
        KeyPair keys = newKeys();
        // The nonce PtBillServ holds has to be set before the check, because verifyPurchase
        // compares the nonce in the data against it.
        PtBillServ.setNonce(42);
        String data = signedData(42);
        ArrayList purchases = Security.verifyPurchase(data, sign(data, keys.getPrivate()),
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));

        assertEquals(1, purchases.size());
        PurchaseInfo info = (PurchaseInfo) purchases.get(0);
        assertEquals("n1", info.notificationId);
        assertEquals("o1", info.orderId);
        assertEquals("item1", info.productId);
        assertEquals(1000, info.purchaseTime);
        assertEquals(PurchaseState.REFUNDED, info.state);
        assertEquals("pay", info.payload);
    }

    @Test
    public void refusesUnsignedWronglySignedAndWrongNonceData() throws Exception {
        KeyPair keys = newKeys();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        PtBillServ.setNonce(42);
        String data = signedData(42);

        // A null or blank signature, one made with another key and a correctly signed nonce of 41
        // while 42 is held: every one of these gives null.
        assertNull(Security.verifyPurchase(data, null, key));
        assertNull(Security.verifyPurchase(data, "", key));
        assertNull(Security.verifyPurchase(data, sign(data, newKeys().getPrivate()), key));
        String stale = signedData(41);
        assertNull(Security.verifyPurchase(stale, sign(stale, keys.getPrivate()), key));
    }
}
