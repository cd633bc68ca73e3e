/*
 * Fixed map from API command names to the names sent to the server.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.util.HashMap;

final class ApiNames extends HashMap
{
  ApiNames()
  {
    put("GetPointList", "GetPointList");
    put("AddPoints", "AddPoints");
    put("AddPointsWithValidate", "AddPointsWithValidate");
    put("DecPoints", "DecPoints");
    put("GetBuyHistryList", "GetBuyHistryList");
    put("InitBuyHistory", "InitBuyHistory");
    // ChangeBuyHistory1 through ChangeBuyHistory10 map to the bare digits 1 to 10, while every
    // other entry maps to itself.
    put("ChangeBuyHistory1", "1");
    put("ChangeBuyHistory2", "2");
    put("ChangeBuyHistory3", "3");
    put("ChangeBuyHistory4", "4");
    put("ChangeBuyHistory5", "5");
    put("ChangeBuyHistory6", "6");
    put("ChangeBuyHistory7", "7");
    put("ChangeBuyHistory8", "8");
    put("ChangeBuyHistory9", "9");
    put("ChangeBuyHistory10", "10");
    put("SetOrderId", "SetOrderId");
  }
}
