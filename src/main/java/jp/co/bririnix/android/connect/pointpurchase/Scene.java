/*
 * Steps of PurchaseManager's request loop, visited in the order MAIN, REQUEST, RESPONSE, CHECK,
 * then back to MAIN while orders remain.
 */
package jp.co.bririnix.android.connect.pointpurchase;

enum Scene
{
  SCENE_MAIN, SCENE_REQUEST, SCENE_RESPONSE, SCENE_CHECK;
}
