/*
 * Checks a signed purchase response with an RSA public key and a nonce, then turns its orders
 * array into PurchaseInfo objects. Any failure ends as null: null input, a bad key or signature, a
 * wrong nonce or malformed JSON. Callers cannot tell these causes apart.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

// マーケットの署名付き購入情報の検証
final class Security
{
  // 署名 (SHA1withRSA) とナンスが正しいときだけ注文の一覧を返す
  static ArrayList verifyPurchase(String signedData, String signature, String base64PublicKey)
  {
    if (signedData == null || signature == null)
      return null;
    try
    {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      // The signature covers the exact UTF-8 bytes of signedData, so it is checked before any JSON
      // parsing.
      sig.update(signedData.getBytes("UTF-8"));
      if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
        return null;

      JSONObject json = new JSONObject(signedData);
      // The nonce must equal the one PtBillServ currently holds; a response carrying any other
      // nonce is rejected.
      if (json.getLong("nonce") != PtBillServ.getNonce())
        return null;
      JSONArray orders = json.optJSONArray("orders");
      ArrayList purchases = new ArrayList();
      // A missing orders array gives an empty list, not null.
      for (int i = 0; orders != null && i < orders.length(); i++)
      {
        JSONObject order = orders.getJSONObject(i);
        // notificationId and developerPayload may be absent and become null. Any other missing
        // field throws, and the whole result becomes null.
        purchases.add(new PurchaseInfo(PurchaseState.fromCode(order.getInt("purchaseState")), order.getString("productId"),
            order.getString("orderId"), order.has("notificationId") ? order.getString("notificationId") : null,
            order.getLong("purchaseTime"), order.optString("developerPayload", null)));
      }
      return purchases;
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
