/*
 * Holds a payment id and a status id for an order, together with the PurchaseManager given at
 * construction.
 */
package jp.co.bririnix.android.connect.pointpurchase;

public final class PurchaseOrder {

	public PurchaseOrder(PurchaseManager owner)
    {
		this.owner = owner;
    }
	
	public String paymentId;
	public String statusId;

	private PurchaseManager owner;
}
