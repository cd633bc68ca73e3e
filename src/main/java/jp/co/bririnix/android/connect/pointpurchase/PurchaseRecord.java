package jp.co.bririnix.android.connect.pointpurchase;

final class PurchaseRecord
{
    public String signedData;
    public String signature;
    public PurchaseKind kind;

    public PurchaseRecord(String signedData, String signature, PurchaseKind kind)
    {
        this.signedData = signedData;
        this.signature = signature;
        this.kind = kind;
    }
}
