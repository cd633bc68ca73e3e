/*
 * Value holder pairing an item id with its name and ItemKind, all set by the constructor and left
 * public.
 */
package jp.co.bririnix.android.connect.pointpurchase;

final class PurchaseRecord
{
    public String itemId;
    public String name;
    public ItemKind kind;

    public PurchaseRecord(String itemId, String name, ItemKind kind)
    {
        this.itemId = itemId;
        this.name = name;
        this.kind = kind;
    }
}
