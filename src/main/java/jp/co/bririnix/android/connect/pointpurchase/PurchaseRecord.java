package jp.co.bririnix.android.connect.pointpurchase;

final class PurchaseRecord
{
    public String signedData;
    public String signature;
    public ItemKind kind;

    public PurchaseRecord(String signedData, String signature, ItemKind kind)
    {
        this.signedData = signedData;
        this.signature = signature;
        this.kind = kind;
    }
}
