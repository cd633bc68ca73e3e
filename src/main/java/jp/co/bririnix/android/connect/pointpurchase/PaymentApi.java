package jp.co.bririnix.android.connect.pointpurchase;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.co.bririnix.android.connect.ServerUrls;

public final class PaymentApi {
	private static String[] baseUrls = {
		"http://billing.example/payment/index.php?branchId=Api&leafId=",
		"",
		"http://billing-dev.example/payment/index.php?branchId=Api&leafId="
	};
	private static HashMap debugFlags = new DebugFlags();
	private static final String[] commandNames = new String[] {
			"GetPointList", "AddPoints",
			"AddPointsWithValidate", "DecPoints",
			"GetBuyHistryList", "InitBuyHistory",
			"ChangeBuyHistory1", "ChangeBuyHistory2",
			"ChangeBuyHistory3", "ChangeBuyHistory4",
			"ChangeBuyHistory5", "ChangeBuyHistory6",
			"ChangeBuyHistory7", "ChangeBuyHistory8",
			"ChangeBuyHistory9", "ChangeBuyHistory10",
			"SetOrderId" };
	private static HashMap apiNames = new ApiNames();

	public static String getBaseUrl() {
		String url = baseUrls[ServerUrls.serverIndex];
		String debug = "url=" + url;
		return url;
	}
	public static String buildParams(HashMap paramMap,String name){
		
		String statusId = null;
        String buff = "";
		int i = 0;
		
		TreeMap<String, String> sort_param = new TreeMap(paramMap);
		
		for (Map.Entry<String, String> param : sort_param.entrySet()) {
			buff = buff + (String)param.getKey();
			buff = buff + "=";
            buff = buff + (String)param.getValue();
            if ("statusId".equals((String)param.getKey())) {  // 更新ステータス
                statusId = (String)param.getValue();
            }
            if (i < paramMap.size() - 1) {
                buff = buff + "&";
            }
            i++;
		}
		// A set debug flag makes the request ask the server for an error once, then is cleared
		if(name != null){
			if("ChangeBuyHistory".equals(name)){
                 String debug = "debug flag set 00 " + name + statusId;
			     if(debugFlags.containsKey(statusId)){
					 debug = "debug flag set 01 " + name + ":" + statusId;
	                 if(((Boolean)debugFlags.get(statusId)).booleanValue()){
	                	 debug = "debug flag set 02 " + name + ":" + statusId;
	                	 buff = buff + "&isDebugError=" + "1";
	                     debugFlags.put(statusId, false);
	                 }
                 }
			}else{
		        if (debugFlags.containsKey(name)) {
                    if (((Boolean)debugFlags.get(name)).booleanValue()) {
                    	String debug = "debug flag set " + name;
                    	buff = buff + "&isDebugError=" + "1";
                        debugFlags.put(name, false);
                    }
                }
			}
		}
		
		String debug2 = "requestParam : " + buff;
		
		String debug3 = "requestParam : " + buff;
		return buff;
	}
		
}
