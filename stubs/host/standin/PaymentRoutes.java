/*
 * Stand-in routes of StandInServer (see there): PaymentRoutes, in place of the payment API
 * (PaymentApi.getBaseUrl() + leafId): GetPointList, SetOrderId, ChangeBuyHistory, AddPoints.
 * Each answers {"respondFlag":"OK",...} computed from the request when the parameters it needs
 * are given, else {"respondFlag":"NG"}; so does a request carrying isDebugError=1.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PaymentRoutes {

    /** The items every app id is offered: item id, name, kind, points. */
    private static final String[][] ITEMS = {
        { "bririnix_point_100", "100 points", "UNMANAGED", "100" },
        { "bririnix_point_500", "500 points", "UNMANAGED", "500" },
        { "bririnix_premium", "Premium pass", "MANAGED", "0" },
    };
    /** payment id -> item id, as SetOrderId gave it. */
    static final Map<String, String> paymentItems = new ConcurrentHashMap<>();
    /** payment id -> last status id ChangeBuyHistory recorded. */
    static final Map<String, String> paymentStatus = new ConcurrentHashMap<>();
    /** session id -> point balance. */
    static final Map<String, Integer> balances = new ConcurrentHashMap<>();

    private PaymentRoutes() {
    }

    static void install() {
        StandInServer.route("GetPointList", p -> {
            if (!given(p, "appId")) {
                return ng();
            }
            StringBuilder list = new StringBuilder();
            for (String[] item : ITEMS) {
                list.append(list.length() == 0 ? "" : ",").append("{\"itemId\":\"").append(item[0])
                        .append("\",\"name\":\"").append(item[1]).append("\",\"kind\":\"").append(item[2]).append("\"}");
            }
            return "{\"respondFlag\":\"OK\",\"itemList\":[" + list + "]}";
        });
        StandInServer.route("SetOrderId", p -> {
            if (!given(p, "appId", "sessionId", "itemId")) {
                return ng();
            }
            String paymentId = "P" + (paymentItems.size() + 1);
            paymentItems.put(paymentId, p.get("itemId"));
            return "{\"respondFlag\":\"OK\",\"paymentId\":\"" + paymentId + "\"}";
        });
        StandInServer.route("ChangeBuyHistory", p -> {
            if (!given(p, "paymentId", "statusId") || !paymentItems.containsKey(p.get("paymentId"))) {
                return ng();
            }
            paymentStatus.put(p.get("paymentId"), p.get("statusId"));
            return "{\"respondFlag\":\"OK\",\"paymentId\":\"" + p.get("paymentId") + "\",\"statusId\":\"" + p.get("statusId") + "\"}";
        });
        StandInServer.route("AddPoints", p -> {
            if (!given(p, "paymentId", "sessionId") || !paymentItems.containsKey(p.get("paymentId"))) {
                return ng();
            }
            int balance = balances.merge(p.get("sessionId"), points(paymentItems.get(p.get("paymentId"))), Integer::sum);
            return "{\"respondFlag\":\"OK\",\"point\":\"" + balance + "\"}";
        });
    }

    private static boolean given(Map<String, String> p, String... names) {
        for (String name : names) {
            String value = p.get(name);
            if (value == null || value.isEmpty() || value.equals("null")) {
                return false;
            }
        }
        return !"1".equals(p.get("isDebugError"));
    }

    private static int points(String itemId) {
        for (String[] item : ITEMS) {
            if (item[0].equals(itemId)) {
                return Integer.parseInt(item[3]);
            }
        }
        return 0;
    }

    private static String ng() {
        return "{\"respondFlag\":\"NG\"}";
    }
}
