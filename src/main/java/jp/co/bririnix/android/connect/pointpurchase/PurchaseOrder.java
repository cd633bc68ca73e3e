package jp.co.bririnix.android.connect.pointpurchase;

public final class PurchaseOrder {

	public PurchaseOrder(PurchaseManager o)
    {
		this.owner = o;
    }
	
	public String signedData;
	public String signature;

	private PurchaseManager owner;
}
