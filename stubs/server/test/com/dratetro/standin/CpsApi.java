// Stand-in for the positioning data API that cps's DownloadService posts to
// (<base>login,getWifiData.jsonu): a batch {"apiKey", "0": {login}, "userToken": "$login.userToken",
// "1": {"lat", "lon", "device"} or {"identifier", "device"}} answered with the Wi-Fi access points
// ("radio stations") of the sample guides near the position or of the guide named by the identifier.
package com.dratetro.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.dratetro.standin.GuideStore.dbl;
import static com.dratetro.standin.GuideStore.num;
import static com.dratetro.standin.GuideStore.str;
import static com.dratetro.standin.UnifiedBackend.mapOf;

/**
 * Runs the methods named in the URL in order, method i reading batch entry "i", and answers with
 * the first failure it meets, with HTTP 200 except for an unparsable body; tokens issued by login
 * live only in memory, and the "$login.userToken" placeholder takes the token of a login earlier
 * in the same batch.
 */
final class CpsApi {

    /** How far from the position access points are handed out, in metres. */
    static final double RADIUS = 1000;

    private final GuideStore store;
    private final UnifiedBackend backend;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    CpsApi(GuideStore store, UnifiedBackend backend) {
        this.store = store;
        this.backend = backend;
    }

    /** methods: the names in the URL, e.g. "login,getWifiData" from ".../login,getWifiData.jsonu". */
    UnifiedBackend.Reply handle(String methods, String body) {
        Map<String, Object> request;
        try {
            request = Json.object(Json.parse(body));
        } catch (IllegalArgumentException e) {
            return UnifiedBackend.Reply.json(400, failure(400, e.getMessage()));
        }
        if (!Json.list(store.config.get("apiKeys")).contains(str(request.get("apiKey")))) {
            return UnifiedBackend.Reply.json(200, failure(403, "Invalid API key"));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        String token = str(request.get("userToken"));
        String[] names = methods.split(",");
        for (int i = 0; i < names.length; i++) {
            Map<String, Object> params = Json.object(request.get(String.valueOf(i)));
            if (names[i].equals("login")) {
                Object password = Json.object(store.config.get("apiUsers")).get(str(params.get("username")));
                if (password == null || !password.equals(str(params.get("password")))) return UnifiedBackend.Reply.json(200, failure(403, "Wrong username or password"));
                String issued = backend.token();
                tokens.add(issued);
                if ("$login.userToken".equals(token)) token = issued;
                response.put("login", mapOf("userToken", issued));
            } else if (names[i].equals("getWifiData")) {
                if (token == null || !tokens.contains(token)) return UnifiedBackend.Reply.json(200, failure(401, "Not logged in"));
                response.put("getWifiData", hotspots(params));
            } else {
                return UnifiedBackend.Reply.json(200, failure(404, "Unknown method '" + names[i] + "'"));
            }
        }
        return UnifiedBackend.Reply.json(200, mapOf("success", 1, "response", response));
    }

    private static Map<String, Object> failure(int code, String message) {
        return mapOf("success", 0, "errorCode", code, "error", message);
    }

    private List<Object> hotspots(Map<String, Object> p) {
        List<Object> found = new ArrayList<>();
        Object identifier = p.get("identifier");
        for (Map<String, Object> ap : store.where("building_has_ap", "type", "WIFI")) {
            long guideID = num(ap.get("building_id"));
            boolean wanted = identifier != null
                    ? GuideStore.same(identifier, guideID) || GuideStore.same(identifier, store.rootTag(guideID))
                    : GuideStore.distance(dbl(p.get("lat")), dbl(p.get("lon")), dbl(ap.get("lat")), dbl(ap.get("lon"))) <= RADIUS;
            if (!wanted) continue;
            found.add(mapOf("bssid", ap.get("bssid"), "lat", dbl(ap.get("lat")), "lon", dbl(ap.get("lon")),
                    "confidence", dbl(ap.get("confidence")), "floor", num(ap.get("floor")), "height", dbl(ap.get("height")),
                    "device", p.get("device"), "building_id", guideID));
        }
        return found;
    }
}
