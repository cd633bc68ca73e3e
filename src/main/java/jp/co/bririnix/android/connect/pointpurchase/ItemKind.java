/*
 * Item kinds; ItemAdapter disables already-owned items only when they are MANAGED.
 */
package jp.co.bririnix.android.connect.pointpurchase;

enum ItemKind
{
  MANAGED, UNMANAGED;
}
