// Stand-in for the unified backend (POST <base>unified.php) that UnifiedBackendRequest and the
// location-sharing client call: the request envelope {"apiKey", "userToken", "functions": "A,B",
// "0": {...}, "1": {...}}, parameters that refer to earlier results ("$GetTag.0.tag.building_id"),
// the response envelope {"success", "errorCode", "error", "auth", "response": {"A": [...]}} and the
// functions on the sample guides. Sessions, accounts, pins and statistics are kept in memory.
package com.dratetro.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.dratetro.standin.GuideStore.dbl;
import static com.dratetro.standin.GuideStore.num;
import static com.dratetro.standin.GuideStore.str;

final class UnifiedBackend {

    /** Version of the guide SQL format, sent as "v" with GetBuildingViaId. */
    static final int EXPORTER_VERSION = 1;
    private static final Pattern REFERENCE = Pattern.compile("^\\$([A-Za-z]+)\\.(\\d+)\\.(.+)$");
    private static final Pattern TAG = Pattern.compile("^([A-Za-z0-9]{8})(p|a\\d{4})?$");

    /** The answer of one HTTP request. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The state of one request while its functions run. */
    static final class Call {
        String token;
        boolean session;
        final List<String> passwords = new ArrayList<>();
        final Set<String> acceptedPasswords = new HashSet<>();
        boolean authRequired;
        final Map<String, List<Object>> results = new LinkedHashMap<>();
    }

    final GuideStore store;
    final String contentBase;
    final Sharing sharing;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Set<String> guideAccess = ConcurrentHashMap.newKeySet();
    final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    final Map<String, String> accountTokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> pins = new ConcurrentHashMap<>();
    final List<Object> usageStatistics = Collections.synchronizedList(new ArrayList<>());
    final List<Object> locationStatistics = Collections.synchronizedList(new ArrayList<>());

    UnifiedBackend(GuideStore store, String contentBase, long longPollMillis) {
        this.store = store;
        this.contentBase = contentBase;
        this.sharing = new Sharing(this, longPollMillis);
    }

    // region Envelope

    Reply handle(String body) {
        Map<String, Object> request;
        try {
            request = Json.object(Json.parse(body));
        } catch (IllegalArgumentException e) {
            return Reply.json(400, error(400, e.getMessage()));
        }
        if (!Json.list(store.config.get("apiKeys")).contains(str(request.get("apiKey")))) {
            return Reply.json(200, error(403, "Invalid API key"));
        }
        List<String> names = new ArrayList<>();
        for (String name : String.valueOf(request.getOrDefault("functions", "")).split(",")) {
            if (!name.trim().isEmpty()) names.add(name.trim());
        }
        Call call = new Call();
        call.token = str(request.get("userToken"));
        call.session = call.token != null && sessions.containsKey(call.token);

        Map<Integer, Map<String, Object>> authentications = new LinkedHashMap<>();
        Reply bundle = null;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            Map<String, Object> params = new LinkedHashMap<>(Json.object(request.get(String.valueOf(i))));
            Object result;
            try {
                resolve(call, params);
                if (!name.equals("Login") && !call.session && !validToken(str(params.get("userToken")))) {
                    throw new BackendError(401, "Not logged in: the userToken is missing or expired");
                }
                if (name.equals("LoadImageBundle")) {
                    bundle = imageBundle(call, params);
                    result = Collections.singletonMap("building_id", params.get("building_id"));
                } else {
                    result = function(call, name, params);
                }
                if (name.equals("Authenticate")) authentications.put(call.results.getOrDefault(name, Collections.emptyList()).size(), params);
            } catch (BackendError e) {
                result = error(e.code, e.getMessage());
            } catch (RuntimeException e) {
                result = error(400, "Bad parameters for " + name + ": " + e);
            }
            call.results.computeIfAbsent(name, k -> new ArrayList<>()).add(result);
        }
        // Authenticate is judged once the functions that needed a password have run.
        for (Map.Entry<Integer, Map<String, Object>> a : authentications.entrySet()) {
            String password = str(a.getValue().get("value"));
            Object verdict = call.acceptedPasswords.contains(password)
                    ? mapOf("type", a.getValue().get("type"), "accepted", true)
                    : call.authRequired ? error(403, "Wrong password") : mapOf("type", a.getValue().get("type"), "accepted", false);
            call.results.get("Authenticate").set(a.getKey(), verdict);
        }
        if (bundle != null && !call.authRequired) return bundle;
        // A refused login is an HTTP 403, which the app's login callers take as the refusal.
        if (names.contains("Login") && isError(call.results.get("Login").get(0))) return Reply.json(403, envelope(call));
        return Reply.json(200, envelope(call));
    }

    private Map<String, Object> envelope(Call call) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> firstError = null;
        boolean anySuccess = false;
        boolean onlyUnauthorized = true;
        Map<String, Object> response = new LinkedHashMap<>();
        for (Map.Entry<String, List<Object>> entry : call.results.entrySet()) {
            for (Object result : entry.getValue()) {
                if (isError(result)) {
                    if (firstError == null) firstError = Json.object(result);
                    onlyUnauthorized &= num(Json.object(result).get("errorCode")) == 401;
                } else {
                    anySuccess = true;
                }
            }
            String key = entry.getKey();
            List<Object> values = entry.getValue();
            // A long poll that saw no update answers null, the form RequestSharedLocationTimedOutBody reads.
            response.put(key, values.size() == 1 && values.get(0) == Sharing.NO_UPDATE ? null : values);
            if (values.size() == 1 && values.get(0) == Sharing.NO_UPDATE) {
                response.put("success", true);
                anySuccess = true;
            }
        }
        boolean success = (anySuccess || call.results.isEmpty()) && !call.authRequired;
        out.put("success", success);
        if (!success && firstError != null) {
            out.put("errorCode", firstError.get("errorCode"));
            out.put("error", firstError.get("error"));
        }
        out.put("auth", call.authRequired ? "BUN" : null);
        // Without any other result, a missing login is answered without "response": the app then drops its token.
        if (success || firstError == null || !onlyUnauthorized) out.put("response", response);
        return out;
    }

    static Map<String, Object> error(int code, String message) {
        return mapOf("success", false, "errorCode", code, "error", message);
    }

    static boolean isError(Object result) {
        return result instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) result).get("success"));
    }

    static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Replaces "$Function.n.path" strings by the value at path in the n-th result of that function. */
    private void resolve(Call call, Map<String, Object> params) {
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!(entry.getValue() instanceof String)) continue;
            Matcher m = REFERENCE.matcher((String) entry.getValue());
            if (!m.matches()) continue;
            List<Object> results = call.results.getOrDefault(m.group(1), Collections.emptyList());
            int index = Integer.parseInt(m.group(2));
            Object value = index < results.size() ? results.get(index) : null;
            if (isError(value)) value = null;
            for (String step : m.group(3).split("\\.")) {
                if (value instanceof Map) value = ((Map<?, ?>) value).get(step);
                else if (value instanceof List && step.matches("\\d+") && Integer.parseInt(step) < ((List<?>) value).size()) {
                    value = ((List<?>) value).get(Integer.parseInt(step));
                } else value = null;
            }
            if (value == null) throw new BackendError(424, "Unresolved reference " + entry.getValue());
            entry.setValue(value);
        }
    }

    boolean validToken(String token) {
        return token != null && (sessions.containsKey(token) || accountTokens.containsKey(token));
    }

    String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    /** A random code of letters and digits, as tags and pins are made of. */
    String code(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    long nextID() {
        return sequence.incrementAndGet();
    }

    /** Fails unless the guide exists and, if it has a password, the caller is or gets authenticated. */
    Map<String, Object> checkGuide(Call call, Object guideID) {
        Map<String, Object> guide = store.guide(num(guideID));
        if (guide == null) throw new BackendError(404, "Unknown guide " + guideID);
        String password = str(guide.get("password"));
        String key = call.token + "#" + num(guideID);
        if (password != null && !guideAccess.contains(key)) {
            if (!call.passwords.contains(password)) {
                call.authRequired = true;
                throw new BackendError(403, "Guide " + guideID + " requires authentication");
            }
            call.acceptedPasswords.add(password);
            if (call.token != null) guideAccess.add(key);
        }
        return guide;
    }

    // endregion
    // region Functions

    private Object function(Call call, String name, Map<String, Object> p) {
        switch (name) {
            case "Login": return login(call, p);
            case "Authenticate":
                call.passwords.add(str(p.get("value")));
                return mapOf("type", p.get("type"), "accepted", false);
            case "GetTag": return mapOf("tag", tagJson(findTag(str(p.get("tagcode")))));
            case "LoadPintagWithPosition": return loadPintagWithPosition(p);
            case "LoadPintag": return loadPintag(str(p.get("pintag")));
            case "DownloadListOfBuildings": return guidesList(p);
            case "SearchListOfBuildings": return searchGuides(str(p.get("value")));
            case "GetBuildingInfo": return guideInfo(num(p.get("building_id")));
            case "GetBuildingViaId": return guideContent(call, p);
            case "GetMapfilesOfBuilding": return mapFiles(call, p);
            case "GetAvailableMapstyle": return mapStyle(call, p);
            case "GetActiveModules": return expand(Json.list(checkGuide(call, p.get("buildingId")).get("modules")));
            case "GetBuildingByBLEBeacon": return guideByBeacon(p);
            case "Search": return search(call, p);
            case "LoadRoom": return mapOf("room", room(call, p));
            case "LoadBuildingImage": return guideImage(p);
            case "LoadCategoryImage": return categoryImage(p);
            case "LoadMultiDestRouteImage": return tourImage(p);
            case "GetCustomerImage": return customerImage(p);
            case "LoadCampaignDefinitions": return campaigns(call, p);
            case "LoadCampaign": return campaignDetails(call, p);
            case "GetCurrentWeatherForBuilding": return weatherForGuide(num(p.get("building_id")));
            case "GetCurrentWeather": return weather(dbl(p.containsKey("lat") ? p.get("lat") : p.get("a")),
                    dbl(p.containsKey("lon") ? p.get("lon") : p.get("b")));
            case "AddAccount": return addAccount(p);
            case "LoginViaEmail": return loginViaEmail(p);
            case "CheckLinkusage": return checkLinkUsage(p);
            case "GetAccount": return accountJson(account(p), true);
            case "AlterAccount": return alterAccount(p);
            case "DeleteAccount": return deleteAccount(p);
            case "AddAppStatistic": return addStatistics(usageStatistics, p.get("data"), "building_id", "api_method");
            case "AddStatsFragment": return addStatistics(locationStatistics, p.get("fragment"), "bid", "lat", "lon");
            case "GetGalleriesByCampaign": return galleries(call, p, "campaign_id");
            case "GetGalleriesByRoom": return galleries(call, p, "room_id");
            case "GetRoomAudioAsset": return roomAudio(call, p);
            case "MultiDestRouteById": return multiRoute(call, p);
            default: return sharing.function(call, name, p);
        }
    }

    private Object login(Call call, Map<String, Object> p) {
        String user = str(p.get("username"));
        Object password = Json.object(store.config.get("apiUsers")).get(user);
        if (password == null || !password.equals(str(p.get("password")))) {
            throw new BackendError(403, "Wrong username or password");
        }
        call.token = token();
        call.session = true;
        sessions.put(call.token, user);
        return mapOf("userToken", call.token);
    }

    /** Finds a tag by its code, a tag URL or a code with a suffix ("ABCDEFGHp", "ABCDEFGHa0001"). */
    Map<String, Object> findTag(String code) {
        if (code == null) throw new BackendError(400, "No tag given");
        String id = code.substring(code.lastIndexOf('/') + 1);
        Matcher m = TAG.matcher(id);
        Map<String, Object> tag = store.tag(m.matches() ? m.group(1) : id);
        if (tag == null) throw new BackendError(404, "Unknown tag '" + code + "'");
        return tag;
    }

    Map<String, Object> tagJson(Map<String, Object> tag) {
        String id = str(tag.get("id"));
        long guideID = num(tag.get("building_id"));
        Map<String, Object> node = store.node(guideID, num(tag.get("node_id")));
        Map<String, Object> attributes = new LinkedHashMap<>(store.attributes(id));
        attributes.putIfAbsent("displayname", str(store.building(guideID).get("name")));
        attributes.put("floor", num(attributes.get("floor")));
        attributes.put("lat", node == null ? 0.0 : dbl(node.get("lat")));
        attributes.put("lon", node == null ? 0.0 : dbl(node.get("lon")));
        Map<String, Object> json = mapOf("id", id, "parent_id", tag.get("parent_id"), "building_id", guideID,
                "group_id", num(tag.get("group_id")), "node_id", num(tag.get("node_id")), "attributes", attributes);
        Map<String, Object> properties = sharing.tagProperties.get(id);
        if (properties != null) json.put("properties", properties);
        return json;
    }

    private Object loadPintagWithPosition(Map<String, Object> p) {
        long guideID = num(p.get("building_id"));
        if (store.guide(guideID) == null) throw new BackendError(404, "Unknown guide " + guideID);
        String pin = "!" + code(10);
        pins.put(pin, mapOf("building_id", guideID, "lat", dbl(p.get("lat")), "lon", dbl(p.get("lon")), "floor", num(p.get("floor"))));
        return Collections.singletonList(pin);
    }

    /** Resolves a pin made by LoadPintagWithPosition or by ShareLocation to its place and nearest tag. */
    private Object loadPintag(String pin) {
        Map<String, Object> place = pin == null ? null : pins.get(pin);
        if (place == null) place = sharing.placeOfPin(pin);
        if (place == null) throw new BackendError(404, "Unknown pintag '" + pin + "'");
        long guideID = num(place.get("building_id"));
        double lat = dbl(place.get("lat")), lon = dbl(place.get("lon"));
        String target = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> tag : store.where("tag", "building_id", guideID)) {
            Map<String, String> a = store.attributes(str(tag.get("id")));
            Map<String, Object> node = store.node(guideID, num(tag.get("node_id")));
            if (node == null || "1".equals(a.get("hideFromSearch")) || num(a.get("floor")) != num(place.get("floor"))) continue;
            double d = GuideStore.distance(lat, lon, dbl(node.get("lat")), dbl(node.get("lon")));
            if (d < best) { best = d; target = str(tag.get("id")); }
        }
        String root = store.rootTag(guideID);
        return mapOf("building_id", guideID, "root_tag", root == null ? "" : root, "lat", lat, "lon", lon,
                "floor", num(place.get("floor")), "target", target, "pintag", pin);
    }

    Map<String, Object> addressJson(Map<String, Object> a) {
        return mapOf("id", num(a.get("id")), "administrativeArea", a.get("administrativarea"), "city", a.get("city"),
                "thoroughfare", a.get("thoroughfare"), "thoroughfareNo", a.get("thoroughfare_no"),
                "postalCode", a.get("postalcode"), "latitude", dbl(a.get("lat")), "longitude", dbl(a.get("lon")));
    }

    String content(String path) {
        return contentBase + path;
    }

    private Map<String, Object> guideAbstract(long id, Double distance) {
        Map<String, Object> address = store.address(id);
        return mapOf("guideID", id, "rootTag", store.rootTag(id), "guideName", store.building(id).get("name"),
                "address", addressJson(address),
                "imagery", mapOf("portrait", content("buildings/" + id + ".2.png"), "landscape", content("buildings/" + id + ".1.png"),
                        "square", content("buildings/" + id + ".0.png")),
                "distance", distance, "position", mapOf("lat", dbl(address.get("lat")), "lon", dbl(address.get("lon"))),
                "isAuthenticationRequired", store.guide(id).get("password") != null,
                "isAvailableOffline", false, "isCurrentlyLoaded", false);
    }

    /** Guides ordered by distance from the position (if given) within the radius, then by name, paged. */
    private Object guidesList(Map<String, Object> p) {
        boolean located = p.get("lat") != null && p.get("lon") != null;
        double radius = p.get("radius") == null ? Double.MAX_VALUE : dbl(p.get("radius"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : store.guideIDs()) {
            Map<String, Object> a = store.address(id);
            Double d = located ? GuideStore.distance(dbl(p.get("lat")), dbl(p.get("lon")), dbl(a.get("lat")), dbl(a.get("lon"))) : null;
            if (d == null || d <= radius) list.add(guideAbstract(id, d));
        }
        list.sort((a, b) -> {
            int byDistance = Double.compare(a.get("distance") == null ? 0 : dbl(a.get("distance")), b.get("distance") == null ? 0 : dbl(b.get("distance")));
            return byDistance != 0 ? byDistance : str(a.get("guideName")).compareToIgnoreCase(str(b.get("guideName")));
        });
        int start = (int) Math.max(0, num(p.get("rangeStart")));
        int length = p.get("rangeEnd") == null ? list.size() : (int) num(p.get("rangeEnd"));
        return new ArrayList<>(list.subList(Math.min(start, list.size()), Math.min(list.size(), start + Math.max(0, length))));
    }

    private Object searchGuides(String term) {
        String t = term == null ? "" : term.toLowerCase(Locale.ROOT);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : store.guideIDs()) {
            Map<String, Object> a = store.address(id);
            String text = (store.building(id).get("name") + " " + a.get("city") + " " + a.get("thoroughfare") + " " + store.rootTag(id)).toLowerCase(Locale.ROOT);
            if (text.contains(t)) list.add(guideAbstract(id, null));
        }
        return list;
    }

    private Object guideInfo(long id) {
        Map<String, Object> building = store.building(id);
        if (building == null) throw new BackendError(404, "Unknown guide " + id);
        Map<String, Object> address = store.address(id);
        return mapOf("id", id, "name", building.get("name"), "address", addressJson(address),
                "position", mapOf("lat", dbl(address.get("lat")), "lon", dbl(address.get("lon"))), "roottag", store.rootTag(id));
    }

    private Object guideContent(Call call, Map<String, Object> p) {
        checkGuide(call, p.get("building_id"));
        byte[] script = store.script((int) num(p.get("building_id"))).getBytes(StandardCharsets.UTF_8);
        return mapOf("v", EXPORTER_VERSION, "success", true, "building", Base64.getEncoder().encodeToString(gzip(script)));
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private Object mapFiles(Call call, Map<String, Object> p) {
        Map<String, Object> guide = checkGuide(call, p.get("building_id"));
        List<Object> files = new ArrayList<>();
        for (Object m : Json.list(guide.get("maps"))) {
            Map<String, Object> map = Json.object(m);
            files.add(mapOf("floor", num(map.get("floor")), "building_id", num(guide.get("id")), "floor_name", map.get("name"),
                    "map", Base64.getEncoder().encodeToString(data(str(map.get("file"))))));
        }
        return files;
    }

    byte[] data(String path) {
        try {
            return store.bytes(path);
        } catch (IOException e) {
            throw new BackendError(404, "Missing file " + path);
        }
    }

    private Object mapStyle(Call call, Map<String, Object> p) {
        Map<String, Object> styles = Json.object(checkGuide(call, p.get("building_id")).get("styles"));
        String name = str(p.get("styleName"));
        Object file = styles.get(name);
        if (file == null && Boolean.TRUE.equals(p.get("default"))) file = styles.get("default");
        if (file == null) throw new BackendError(404, "No map style '" + name + "'");
        return mapOf("building_id", num(p.get("building_id")), "mapCSS",
                mapOf("style", new String(data(str(file)), StandardCharsets.UTF_8)));
    }

    private Object guideByBeacon(Map<String, Object> p) {
        for (Map<String, Object> ap : store.where("building_has_ap", "bssid", p.get("uuid"))) {
            if (!"BLE".equals(ap.get("type")) || num(ap.get("major")) != num(p.get("major")) || num(ap.get("minor")) != num(p.get("minor"))) continue;
            long guideID = num(ap.get("building_id"));
            double lat = dbl(p.get("lat")), lon = dbl(p.get("lon"));
            double d = lat == 0 && lon == 0 ? 0 : GuideStore.distance(lat, lon, dbl(ap.get("lat")), dbl(ap.get("lon")));
            return mapOf("roottag", store.rootTag(guideID), "distance", d, "building_id", guideID);
        }
        throw new BackendError(404, "No guide for beacon " + p.get("uuid") + " " + p.get("major") + "/" + p.get("minor"));
    }

    /** Tags of the guide whose name, description or keywords contain the term. */
    private Object search(Call call, Map<String, Object> p) {
        Object guideID = p.containsKey("buildingId") ? p.get("buildingId") : p.get("building_id");
        checkGuide(call, guideID);
        String term = str(p.get("value")) == null ? "" : str(p.get("value")).toLowerCase(Locale.ROOT);
        List<Object> standard = new ArrayList<>();
        for (Map<String, Object> tag : store.where("tag", "building_id", num(guideID))) {
            String id = str(tag.get("id"));
            Map<String, String> a = store.attributes(id);
            if ("1".equals(a.get("hideFromSearch"))) continue;
            StringBuilder text = new StringBuilder(a.getOrDefault("displayname", "") + " " + a.getOrDefault("description", ""));
            for (Map<String, Object> k : store.where("tag_has_keyword", "tag_id", id)) {
                Map<String, Object> keyword = store.first("keywords", "id", k.get("keyword_id"));
                if (keyword != null) text.append(' ').append(keyword.get("keyword"));
            }
            if (!text.toString().toLowerCase(Locale.ROOT).contains(term)) continue;
            Map<String, Object> json = tagJson(tag);
            Map<String, Object> attributes = Json.object(json.get("attributes"));
            json.put("parent_id", tag.get("parent_id") == null ? "" : tag.get("parent_id"));
            json.put("attributes", mapOf("lat", attributes.get("lat"), "lon", attributes.get("lon"), "floor", attributes.get("floor"),
                    "displayname", attributes.get("displayname")));
            File image = new File(store.dataDir, "content/tags/" + id + ".png");
            standard.add(mapOf("tag", id, "image", image.isFile() ? content("tags/" + id + ".png") : null, "attributes", json));
        }
        return mapOf("standard", standard, "providers", new ArrayList<>());
    }

    private Map<String, Object> room(Call call, Map<String, Object> p) {
        checkGuide(call, p.get("building_id"));
        Map<String, Object> room = store.first("room", "id", p.get("room_id"));
        if (room == null || num(room.get("building_id")) != num(p.get("building_id"))) {
            throw new BackendError(404, "Unknown room " + p.get("room_id"));
        }
        long id = num(room.get("id"));
        return mapOf("buildingId", num(room.get("building_id")), "roomId", id, "roomName", room.get("room_name"),
                "panoramaThumbUri", contentIfPresent("rooms/" + id + "-panorama.png"),
                "panoramaUri", contentIfPresent("rooms/" + id + "-panorama.png"),
                "imageUri", contentIfPresent("rooms/" + id + ".png"));
    }

    String contentIfPresent(String path) {
        return new File(store.dataDir, "content/" + path).isFile() ? content(path) : null;
    }

    private static String mimeType(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private Object imageJson(String path, String... more) {
        if (contentIfPresent(path) == null) throw new BackendError(404, "No image " + path);
        Map<String, Object> json = mapOf("image", content(path), "mimeType", mimeType(path));
        for (int i = 0; i < more.length; i += 2) json.put(more[i], more[i + 1]);
        return json;
    }

    private Object guideImage(Map<String, Object> p) {
        long id = num(p.get("building_id"));
        return imageJson("buildings/" + id + "." + num(p.get("type")) + ".png", "building_id", String.valueOf(id));
    }

    private Object categoryImage(Map<String, Object> p) {
        String wanted = str(p.get("category"));
        for (Map<String, Object> c : store.rows("categories")) {
            String handle = str(c.get("category_handle"));
            if (GuideStore.same(c.get("category_id"), wanted) || handle.equalsIgnoreCase(wanted) || handle.equalsIgnoreCase("#" + wanted)) {
                return imageJson("categories/" + handle.replace("#", "") + ".png", "category", handle);
            }
        }
        throw new BackendError(404, "Unknown category '" + wanted + "'");
    }

    private Object tourImage(Map<String, Object> p) {
        String path = "tours/" + num(p.get("route_id")) + ".png";
        if (store.guideOf("multi_destination_route", p.get("route_id")) != num(p.get("building_id"))) {
            throw new BackendError(404, "Unknown tour " + p.get("route_id"));
        }
        if (contentIfPresent(path) == null) return mapOf("image", false);
        return mapOf("image", "uri".equals(p.get("mode")) ? content(path) : Base64.getEncoder().encodeToString(data("content/" + path)));
    }

    /** The tag's own image, else (if allowed) the image of the first category its keywords name. */
    private Object customerImage(Map<String, Object> p) {
        String id = str(findTag(str(p.get("tag"))).get("id"));
        String path = "tags/" + id + ".png";
        if (contentIfPresent(path) == null && Boolean.TRUE.equals(p.get("includeCategoryFallback"))) {
            for (Map<String, Object> k : store.where("tag_has_keyword", "tag_id", id)) {
                Map<String, Object> keyword = store.first("keywords", "id", k.get("keyword_id"));
                String candidate = keyword == null ? "" : "categories/" + str(keyword.get("keyword")).replace("#", "") + ".png";
                if (keyword != null && store.first("categories", "category_handle", keyword.get("keyword")) != null && contentIfPresent(candidate) != null) {
                    path = candidate;
                    break;
                }
            }
        }
        if (contentIfPresent(path) == null) throw new BackendError(404, "No image for tag " + id);
        return mapOf("tag", id, "image", Base64.getEncoder().encodeToString(data("content/" + path)), "mimeType", mimeType(path));
    }

    /** The images of a guide as a ZIP, entries named by their path below content/. */
    private Reply imageBundle(Call call, Map<String, Object> p) {
        long id = num(checkGuide(call, p.get("building_id")).get("id"));
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) paths.add("buildings/" + id + "." + i + ".png");
        for (Map<String, Object> c : store.where("building_has_category", "building_id", id)) {
            Map<String, Object> category = store.first("categories", "category_id", c.get("category_id"));
            if (category != null) paths.add("categories/" + str(category.get("category_handle")).replace("#", "") + ".png");
        }
        for (Map<String, Object> r : store.where("room", "building_id", id)) {
            paths.add("rooms/" + num(r.get("id")) + ".png");
            paths.add("rooms/" + num(r.get("id")) + "-panorama.png");
        }
        for (Map<String, Object> t : store.where("multi_destination_route", "building_id", id)) paths.add("tours/" + num(t.get("id")) + ".png");
        for (Map<String, Object> q : store.where("building_has_quicksearch", "building_id", id)) paths.add("quicksearch/" + q.get("image") + "." + q.get("extension"));
        for (Map<String, Object> t : store.where("tag", "building_id", id)) paths.add("tags/" + t.get("id") + ".png");
        for (Object c : campaignsOf(id)) paths.add("campaigns/" + num(Json.object(c).get("id")) + ".png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String path : paths) {
                if (contentIfPresent(path) == null) continue;
                zip.putNextEntry(new ZipEntry(path));
                zip.write(data("content/" + path));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "application/zip", out.toByteArray());
    }

    private List<Object> campaignsOf(long guideID) {
        List<Object> list = new ArrayList<>();
        for (Object c : Json.list(store.config.get("campaigns"))) {
            if (num(Json.object(c).get("building_id")) == guideID) list.add(c);
        }
        return list;
    }

    static Instant instant(Object value) {
        String s = str(value);
        if (s == null || s.isEmpty()) return null;
        if (s.matches("\\d+")) return Instant.ofEpochSecond(Long.parseLong(s));
        if (s.endsWith("Z")) return Instant.parse(s);
        return LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC);
    }

    static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Campaigns of the guide whose duration overlaps [startDate, endDate]. */
    private Object campaigns(Call call, Map<String, Object> p) {
        checkGuide(call, p.get("building_id"));
        Instant start = instant(p.get("startDate")), end = instant(p.get("endDate"));
        List<Object> list = new ArrayList<>();
        for (Object c : campaignsOf(num(p.get("building_id")))) {
            Map<String, Object> duration = Json.object(Json.object(Json.object(c).get("constraints")).get("duration"));
            Instant from = instant(duration.get("from")), to = instant(duration.get("to"));
            if ((to == null || start == null || !to.isBefore(start)) && (from == null || end == null || !from.isAfter(end))) list.add(expand(c));
        }
        return list;
    }

    private Map<String, Object> campaign(Call call, Object guideID, Object campaignID) {
        checkGuide(call, guideID);
        for (Object c : campaignsOf(num(guideID))) {
            if (num(Json.object(c).get("id")) == num(campaignID)) return Json.object(expand(c));
        }
        throw new BackendError(404, "Unknown campaign " + campaignID);
    }

    /** A campaign in the shape of CampaignDetails: the event as content, the constraints as config. */
    private Object campaignDetails(Call call, Map<String, Object> p) {
        Map<String, Object> c = campaign(call, p.get("building_id"), p.get("campaign_id"));
        Map<String, Object> event = Json.object(c.get("event"));
        Map<String, Object> constraints = Json.object(c.get("constraints"));
        Map<String, Object> cooldown = Json.object(constraints.get("cooldown"));
        Map<String, Object> weather = Json.object(constraints.get("weather"));
        Map<String, Object> duration = Json.object(constraints.get("duration"));
        return mapOf("id", c.get("id"), "name", event.get("name"),
                "config", mapOf("cooldown_enter", cooldown.getOrDefault("enter", 10000L), "cooldown_exit", cooldown.getOrDefault("exit", 10000L),
                        "temp_min", weather.get("temperature_min"), "temp_max", weather.get("temperature_max"), "tag_id", event.get("tag"),
                        "weather", weather.containsKey("weather") ? weather.get("weather") : new ArrayList<>()),
                "content_type", str(event.getOrDefault("type", "NONE")).toLowerCase(Locale.ROOT), "content", event.get("data"),
                "image", event.get("image_uri"), "audio_uri", "AUDIO".equals(event.get("type")) ? event.get("uri") : null,
                "panorama_uri", event.get("panorama_uri"), "date_start", duration.get("from"), "date_end", duration.get("to"));
    }

    private Object weatherForGuide(long guideID) {
        Map<String, Object> address = store.address(guideID);
        if (address == null) throw new BackendError(404, "Unknown guide " + guideID);
        return weather(dbl(address.get("lat")), dbl(address.get("lon")));
    }

    /** The report of the nearest weather station within 50 km. */
    Object weather(double lat, double lon) {
        Map<String, Object> best = null;
        double bestDistance = 50000;
        for (Object w : Json.list(store.config.get("weather"))) {
            Map<String, Object> station = Json.object(w);
            double d = GuideStore.distance(lat, lon, dbl(station.get("lat")), dbl(station.get("lon")));
            if (d <= bestDistance) { bestDistance = d; best = station; }
        }
        if (best == null) throw new BackendError(404, "No weather station near " + lat + ", " + lon);
        Map<String, Object> report = new LinkedHashMap<>(best);
        report.remove("lat");
        report.remove("lon");
        report.put("last_refresh", iso(Instant.now()));
        return report;
    }

    private Object galleries(Call call, Map<String, Object> p, String owner) {
        Map<String, Object> guide = checkGuide(call, p.get("building_id"));
        List<Object> list = new ArrayList<>();
        for (Object g : Json.list(guide.get("galleries"))) {
            Map<String, Object> gallery = new LinkedHashMap<>(Json.object(expand(g)));
            Object galleryID = p.get("gallery_id");
            if (num(gallery.remove(owner)) != num(p.get(owner)) || (galleryID != null && num(galleryID) != 0 && num(galleryID) != num(gallery.get("gallery_id")))) continue;
            gallery.remove(owner.equals("room_id") ? "campaign_id" : "room_id");
            if (num(p.get("withContents")) == 0 && !Boolean.TRUE.equals(p.get("withContents"))) gallery.remove("items");
            list.add(gallery);
        }
        return list;
    }

    private Object roomAudio(Call call, Map<String, Object> p) {
        Object uri = Json.object(checkGuide(call, p.get("building_id")).get("roomAudio")).get(String.valueOf(num(p.get("room_id"))));
        return uri == null ? Boolean.FALSE : expand(uri);
    }

    private Object multiRoute(Call call, Map<String, Object> p) {
        long guideID = num(checkGuide(call, p.get("building_id")).get("id"));
        if (store.guideOf("multi_destination_route", p.get("routeId")) != guideID) throw new BackendError(404, "Unknown tour " + p.get("routeId"));
        List<Map<String, Object>> items = new ArrayList<>(store.where("multi_destination_route_item", "route_id", p.get("routeId")));
        items.sort((a, b) -> Long.compare(num(a.get("ord")), num(b.get("ord"))));
        List<String> destinations = new ArrayList<>();
        for (Map<String, Object> item : items) destinations.add(str(item.get("tag_id")));
        boolean[] nonConform = {false};
        Object legs = store.route(guideID, dbl(p.get("lat")), dbl(p.get("lon")), (int) num(p.get("floor")), destinations,
                str(p.get("flavor_name")), nonConform);
        return mapOf("route", legs, "usedNonFlavorCompliantComponents", nonConform[0]);
    }

    /** A copy in which strings starting with "content/" become URLs of the served content. */
    Object expand(Object value) {
        if (value instanceof String && ((String) value).startsWith("content/")) return content(((String) value).substring(8));
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) copy.put(String.valueOf(e.getKey()), expand(e.getValue()));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(expand(item));
            return copy;
        }
        return value;
    }

    // endregion
    // region Accounts and statistics

    private static final String[] PROFILE = {"birthday", "image", "twitter", "facebook", "instagram", "linkedin", "xing",
            "skype", "teams", "zoom", "biography"};

    private Object addAccount(Map<String, Object> p) {
        String email = str(p.get("email"));
        if (email == null || !email.contains("@")) throw new BackendError(400, "A valid email is required");
        synchronized (accounts) {
            for (Map<String, Object> a : accounts.values()) {
                if (email.equalsIgnoreCase(str(a.get("email")))) throw new BackendError(409, "An account for " + email + " exists");
            }
            String id = String.valueOf(nextID());
            Map<String, Object> account = mapOf("account_id", id, "email", email, "username", email.substring(0, email.indexOf('@')),
                    "firstname", p.get("firstname"), "lastname", p.get("lastname"), "pintag", p.get("pintag"), "showEmail", true,
                    "secret", token());
            accounts.put(id, account);
            return mapOf("account_id", id, "token", account.get("secret"));
        }
    }

    private Object loginViaEmail(Map<String, Object> p) {
        for (Map<String, Object> a : accounts.values()) {
            if (String.valueOf(a.get("email")).equalsIgnoreCase(str(p.get("email")))) {
                return mapOf("account_id", a.get("account_id"), "token", a.get("secret"));
            }
        }
        throw new BackendError(404, "No account for " + p.get("email"));
    }

    /** The stand-in sends no mail, so the login link counts as used once the secret is shown. */
    private Object checkLinkUsage(Map<String, Object> p) {
        Map<String, Object> account = accounts.get(str(p.get("account_id")));
        if (account == null) throw new BackendError(404, "Unknown account " + p.get("account_id"));
        if (!account.get("secret").equals(str(p.get("sharedSecret")))) throw new BackendError(403, "Wrong secret");
        String token = token();
        accountTokens.put(token, str(account.get("account_id")));
        return mapOf("userToken", token);
    }

    /** The account named by account_id, if userToken and sharedSecret belong to it. */
    private Map<String, Object> account(Map<String, Object> p) {
        Map<String, Object> account = accounts.get(str(p.get("account_id")));
        if (account == null) throw new BackendError(404, "Unknown account " + p.get("account_id"));
        if (!account.get("secret").equals(str(p.get("sharedSecret")))) throw new BackendError(403, "Wrong secret");
        if (!str(account.get("account_id")).equals(accountTokens.get(str(p.get("userToken"))))) throw new BackendError(401, "Wrong account token");
        return account;
    }

    /** An account as Backend.Account (own=true, with credentials) or as the sharing API's AccountResponse. */
    Map<String, Object> accountJson(Map<String, Object> a, boolean own) {
        Map<String, Object> json = mapOf("account_id", own ? a.get("account_id") : num(a.get("account_id")),
                "email", Boolean.TRUE.equals(a.get("showEmail")) || own ? a.get("email") : false,
                "username", a.get("username"), "firstname", a.get("firstname"), "lastname", a.get("lastname"));
        for (String field : PROFILE) {
            Object value = a.get(field);
            json.put(field, value == null || "".equals(value) ? false : value);
        }
        if (own) {
            json.put("showEmail", a.get("showEmail"));
            String token = null;
            for (Map.Entry<String, String> t : accountTokens.entrySet()) if (t.getValue().equals(a.get("account_id"))) token = t.getKey();
            json.put("userToken", token);
            json.put("sharedSecret", a.get("secret"));
        } else if (a.get("image") != null) {
            json.put("profilePictureUri", a.get("image"));
        }
        return json;
    }

    private Object alterAccount(Map<String, Object> p) {
        Map<String, Object> account = account(p);
        synchronized (accounts) {
            for (String field : new String[]{"firstname", "lastname", "email", "showEmail"}) {
                if (p.get(field) != null) account.put(field, p.get(field));
            }
            for (String field : PROFILE) if (p.containsKey(field)) account.put(field, p.get(field));
        }
        return accountJson(account, true);
    }

    private Object deleteAccount(Map<String, Object> p) {
        Map<String, Object> account = account(p);
        String id = str(account.get("account_id"));
        accounts.remove(id);
        accountTokens.values().removeIf(id::equals);
        return mapOf("account_id", id, "deleted", true);
    }

    private static Object addStatistics(List<Object> store, Object data, String... required) {
        List<Object> items = Json.list(data);
        for (Object item : items) {
            for (String key : required) {
                if (Json.object(item).get(key) == null) throw new BackendError(400, "A statistics entry lacks '" + key + "'");
            }
        }
        store.addAll(items);
        return mapOf("stored", items.size(), "total", store.size());
    }

    // endregion
}
