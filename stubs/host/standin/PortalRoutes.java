/*
 * Stand-in routes of StandInServer (see there): PortalRoutes, in place of the portal API
 * (ServerUrls): ApplicationApi AddApp, GetCommonFooterData, PushRegister; ConnectApi
 * RecordLoginLog; SurveyLoggerApi Push and PushLogin. Each answer is computed from the request:
 * "true" when the ids it needs are given, else "false"; the footer data is the Base64 of
 * {"items":[{"url":...},...]} for the given connect_app_id.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

final class PortalRoutes {

    private PortalRoutes() {
    }

    static void install() {
        StandInServer.route("AddApp", p -> answer(p, "connect_session_id", "connect_app_id"));
        StandInServer.route("PushRegister", p -> answer(p, "registration_id", "connect_session_id", "connect_app_id"));
        StandInServer.route("RecordLoginLog", p -> "true");
        StandInServer.route("Push", p -> answer(p, "push_id", "term_id", "connect_app_id"));
        StandInServer.route("PushLogin", p -> answer(p, "push_id", "connect_session_id", "connect_app_id"));
        StandInServer.route("GetCommonFooterData", p -> {
            String json = "{\"items\":[]}";
            if (given(p, "connect_app_id")) {
                String base = "http://portal.example/index.php?connect_app_id=" + p.get("connect_app_id") + "&branchId=";
                json = "{\"items\":[{\"url\":\"" + base + "Top&leafId=Top\"},{\"url\":\"" + base
                        + "Game&leafId=GameList\"},{\"url\":\"" + base + "Friend&leafId=FriendList\"}]}";
            }
            return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String answer(Map<String, String> p, String... keys) {
        return given(p, keys) ? "true" : "false";
    }

    private static boolean given(Map<String, String> p, String... keys) {
        for (String key : keys) {
            String value = p.get(key);
            if (value == null || value.isEmpty() || value.equals("null")) {
                return false;
            }
        }
        return true;
    }
}
