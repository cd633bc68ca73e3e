/*
 * Builds payment API URLs and request bodies. getBaseUrl picks a server prefix by
 * ServerUrls.serverIndex, and the caller appends the command name. buildParams turns a parameter
 * map into a key-sorted query string and can append an error-request flag for a command.
 */
package jp.co.bririnix.android.connect.pointpurchase;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import jp.co.bririnix.android.connect.ServerUrls;

public final class PaymentApi {
	/**
	 * Indexed by ServerUrls.serverIndex, so any index outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException in getBaseUrl.
	 */
	private static String[] baseUrls = {
		"http://billing.example/payment/index.php?branchId=Api&leafId=",
		"",
		"http://billing-dev.example/payment/index.php?branchId=Api&leafId="
	};
	/**
	 * Holds Boolean values keyed by command name, or by statusId for ChangeBuyHistory; a true
	 * entry is consumed by the next matching buildParams call.
	 */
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
		return url;
	}
	public static String buildParams(HashMap paramMap,String name){
		
		String statusId = null;
        String query = "";
		int i = 0;
		
		// Copying into a TreeMap orders the keys alphabetically, so the same parameters always
		// produce the same string.
		TreeMap<String, String> sortedParams = new TreeMap(paramMap);
		
		for (Map.Entry<String, String> param : sortedParams.entrySet()) {
			query = query + param.getKey();
			query = query + "=";
            query = query + param.getValue();
            if ("statusId".equals(param.getKey())) {  // 更新ステータス
                statusId = param.getValue();
            }
            // Adds & after every pair except the last, so {statusId=3, paymentId=P} becomes
            // paymentId=P&statusId=3.
            if (i < paramMap.size() - 1) {
                query = query + "&";
            }
            i++;
		}
		// A set debug flag makes the request ask the server for an error once, then is cleared
		if(name != null){
			// For ChangeBuyHistory the flag is looked up by the statusId value found in the loop,
			// not by the command name.
			if("ChangeBuyHistory".equals(name)){
			     if(debugFlags.containsKey(statusId)){
	                 if(((Boolean)debugFlags.get(statusId)).booleanValue()){
	                	 query = query + "&isDebugError=" + "1";
	                     debugFlags.put(statusId, false);
	                 }
                 }
			}else{
		        if (debugFlags.containsKey(name)) {
                    if (((Boolean)debugFlags.get(name)).booleanValue()) {
                    	query = query + "&isDebugError=" + "1";
                        debugFlags.put(name, false);
                    }
                }
			}
		}
		return query;
	}
		
}
