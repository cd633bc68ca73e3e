/*
 * Stand-in routes of StandInServer (see there): RelayRoutes.
 * Stands in for the relay server's GoogleAuth (ServerUrls.googleAuthUrls, the Google account link):
 * answers {"responseFlag":"OK","account_id":...,"password":...} computed from the posted token and
 * connect_app_id, or an empty body for a token a test's own call refused (refuse()).
 */
package standin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RelayRoutes {

    private static final Set<String> refused = ConcurrentHashMap.newKeySet();

    private RelayRoutes() {
    }

    /** From now on GoogleAuth answers this token with an empty body. */
    public static void refuse(String token) {
        refused.add(token);
    }

    static void install() {
        StandInServer.route("GoogleAuth", p -> {
            String token = p.get("token");
            if (refused.contains(token)) {
                return "";
            }
            return "{\"responseFlag\":\"OK\",\"account_id\":\"" + p.get("connect_app_id") + "-" + token
                    + "\",\"password\":\"pw-" + token + "\"}";
        });
    }
}
