// Stand-in for the location-sharing part of the unified backend that com.dratetro.locationsharing
// calls: ShareLocation, UnshareLocation, RequestSharedLocation (a long poll), assets, the account
// image, AR reference images and tag properties. Shares and assets are kept in memory; a sharer is
// known by the sharedSecret and userToken that each method carries.
package com.dratetro.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.dratetro.standin.GuideStore.dbl;
import static com.dratetro.standin.GuideStore.num;
import static com.dratetro.standin.GuideStore.str;
import static com.dratetro.standin.UnifiedBackend.mapOf;

final class Sharing {

    /** The result of a long poll that saw no update before it timed out. */
    static final Object NO_UPDATE = new Object();

    private static final class Share {
        String alias;
        String pintag;
        String owner;
        String accountID;
        double lat;
        double lon;
        int floor;
        Long guideID;
        Instant validUntil;
        Instant lastUpdate;
        long version;
        boolean ended;

        long remainingMinutes() {
            long millis = validUntil.toEpochMilli() - System.currentTimeMillis();
            return ended || millis <= 0 ? 0 : (millis + 59_999) / 60_000;
        }
    }

    private final UnifiedBackend backend;
    private final long longPollMillis;
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> assets = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> tagProperties = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> arImages = new ConcurrentHashMap<>();

    Sharing(UnifiedBackend backend, long longPollMillis) {
        this.backend = backend;
        this.longPollMillis = longPollMillis;
        // The sample assets (server.json "assets"), each with its tracker's share under the asset's alias.
        for (Object sample : Json.list(backend.store.config.getOrDefault("assets", new ArrayList<>()))) {
            Map<String, Object> asset = Json.object(sample), at = Json.object(asset.get("location"));
            Share share = new Share();
            share.alias = str(asset.get("assetAlias"));
            share.pintag = "!" + backend.code(10);
            share.owner = "tracker/" + share.alias;
            share.lat = dbl(at.get("lat"));
            share.lon = dbl(at.get("lon"));
            share.floor = (int) num(at.get("floor"));
            share.guideID = num(at.get("building_id"));
            share.lastUpdate = Instant.now();
            share.validUntil = share.lastUpdate.plusSeconds(365L * 24 * 3600);
            shares.put(share.alias, share);
            assets.put(share.alias, mapOf("assetAlias", share.alias, "assetName", asset.get("assetName"), "owner", asset.get("owner"),
                    "ownerAccount", null, "attributes", Json.object(backend.expand(asset.get("attributes"))), "sharedWith", new ArrayList<>()));
        }
    }

    Object function(UnifiedBackend.Call call, String name, Map<String, Object> p) {
        switch (name) {
            case "ShareLocation": return share(p);
            case "UnshareLocation": return unshare(p);
            case "RequestSharedLocation": return request(p);
            case "CreateAsset": return createAsset(p);
            case "DeleteAsset": assets.remove(str(ownAsset(p).get("assetAlias"))); return true;
            case "ShareAsset": Json.list(ownAsset(p).get("sharedWith")).add(accountNamed(str(p.get("username")))); return true;
            case "UnshareAsset": return Json.list(ownAsset(p).get("sharedWith")).remove(accountNamed(str(p.get("username"))));
            case "AddAttributeToAsset":
                Json.object(ownAsset(p).get("attributes")).put(str(p.get("attributeName")), str(p.get("attributeValue")));
                return true;
            case "RemoveAttributeFromAsset":
                return Json.object(ownAsset(p).get("attributes")).remove(str(p.get("attributeName"))) != null;
            case "FindAsset": return findAssets(p);
            case "GetAssetsOfAccount": p.remove("searchKey"); p.remove("radius"); return findAssets(p);
            case "GetAccountImage": return accountImage(p);
            case "LoadARReferenceImages": return arImages(p);
            case "SaveARReferenceImage": return saveARImage(p, backend.nextID());
            case "UpdateARReferenceImage":
                if (!arImages.containsKey(num(p.get("image_id")))) throw new BackendError(404, "Unknown image " + p.get("image_id"));
                saveARImage(p, num(p.get("image_id")));
                return true;
            case "DeleteARReferenceImage":
                if (arImages.remove(num(p.get("image_id"))) == null) throw new BackendError(404, "Unknown image " + p.get("image_id"));
                return true;
            case "CreateOrUpdateTagProperties":
                String tagID = str(backend.findTag(str(p.get("tag_id"))).get("id"));
                tagProperties.put(tagID, mapOf("width", p.get("width"), "height", p.get("height"), "azimuth", p.get("azimuth"), "position", p.get("position")));
                return true;
            case "DeleteTagProperties":
                if (tagProperties.remove(str(p.get("tag_id"))) == null) throw new BackendError(404, "No properties for tag " + p.get("tag_id"));
                return true;
            default: throw new BackendError(404, "Unknown function '" + name + "'");
        }
    }

    private static String owner(Map<String, Object> p) {
        return p.get("sharedSecret") + "/" + p.get("userToken");
    }

    /** The account whose token and secret the method carries, or null for an anonymous sharer. */
    private String accountOf(Map<String, Object> p) {
        String id = backend.accountTokens.get(str(p.get("userToken")));
        Map<String, Object> account = id == null ? null : backend.accounts.get(id);
        return account != null && account.get("secret").equals(str(p.get("sharedSecret"))) ? id : null;
    }

    // region Shares

    private Object share(Map<String, Object> p) {
        synchronized (this) {
            String alias = str(p.get("alias"));
            Share share = alias == null ? null : shares.get(alias);
            if (share != null && !share.owner.equals(owner(p))) throw new BackendError(403, "The share '" + alias + "' belongs to someone else");
            if (share == null || Boolean.TRUE.equals(p.get("forceRecreate")) || share.ended) {
                share = new Share();
                share.alias = alias != null ? alias : backend.code(12);
                share.pintag = "!" + backend.code(10);
                share.owner = owner(p);
                shares.put(share.alias, share);
            }
            share.accountID = accountOf(p);
            share.lat = dbl(p.get("lat"));
            share.lon = dbl(p.get("lon"));
            share.floor = (int) num(p.get("floor"));
            share.guideID = p.get("building_id") == null ? null : num(p.get("building_id"));
            share.lastUpdate = Instant.now();
            if (p.get("validForMinutes") != null || share.validUntil == null) {
                share.validUntil = share.lastUpdate.plusSeconds(60 * (p.get("validForMinutes") == null ? 60 : num(p.get("validForMinutes"))));
            }
            share.version++;
            notifyAll();
            return mapOf("pintag", share.pintag, "alias", share.alias);
        }
    }

    private Object unshare(Map<String, Object> p) {
        synchronized (this) {
            Share share = shares.get(str(p.get("alias")));
            if (share == null) throw new BackendError(404, "Unknown share '" + p.get("alias") + "'");
            if (!share.owner.equals(owner(p))) throw new BackendError(403, "The share '" + share.alias + "' belongs to someone else");
            share.ended = true;
            share.version++;
            notifyAll();
            return shareJson(share, false);
        }
    }

    /** The shared location; with waitForUpdate, waits until the share changes, ends or the poll times out. */
    private Object request(Map<String, Object> p) {
        synchronized (this) {
            Share share = shares.get(str(p.get("alias")));
            if (share == null) throw new BackendError(404, "Unknown share '" + p.get("alias") + "'");
            // Only an account's share tells its end (remainingMinutes 0 with the account); an anonymous one is gone.
            if (share.accountID == null && share.remainingMinutes() == 0) throw new BackendError(410, "The share '" + share.alias + "' has ended");
            if (Boolean.TRUE.equals(p.get("waitForUpdate"))) {
                long version = share.version;
                long deadline = System.currentTimeMillis() + longPollMillis;
                while (share.version == version && share.remainingMinutes() > 0) {
                    long wait = Math.min(deadline, share.validUntil.toEpochMilli()) - System.currentTimeMillis();
                    if (wait <= 0) break;
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (share.version == version && share.remainingMinutes() > 0) return NO_UPDATE;
            }
            return shareJson(share, Boolean.TRUE.equals(p.get("getAsset")));
        }
    }

    private Map<String, Object> shareJson(Share share, boolean withAsset) {
        Map<String, Object> json = mapOf("remainingMinutes", share.remainingMinutes(), "lastUpdate", UnifiedBackend.iso(share.lastUpdate));
        Map<String, Object> account = share.accountID == null ? null : backend.accounts.get(share.accountID);
        if (account != null) json.put("account", backend.accountJson(account, false));
        json.put("location", location(share));
        Map<String, Object> asset = assets.get(share.alias);
        if (withAsset && asset != null) json.put("asset", assetJson(asset));
        return json;
    }

    private Map<String, Object> location(Share share) {
        Map<String, Object> location = mapOf("lat", share.lat, "lon", share.lon, "floor", share.floor);
        if (share.guideID != null) {
            location.put("building_id", share.guideID);
            location.put("root_tag", backend.store.rootTag(share.guideID));
        }
        return location;
    }

    synchronized Map<String, Object> placeOfPin(String pin) {
        for (Share share : shares.values()) {
            if (share.pintag.equals(pin) && share.guideID != null && share.remainingMinutes() > 0) {
                return mapOf("building_id", share.guideID, "lat", share.lat, "lon", share.lon, "floor", share.floor);
            }
        }
        return null;
    }

    // endregion
    // region Assets

    private Object createAsset(Map<String, Object> p) {
        String alias = str(p.get("assetAlias"));
        if (alias == null || alias.isEmpty()) alias = backend.code(12);
        Map<String, Object> asset = mapOf("assetAlias", alias, "assetName", p.getOrDefault("assetName", alias), "owner", owner(p),
                "ownerAccount", accountOf(p), "attributes", new LinkedHashMap<String, Object>(), "sharedWith", new ArrayList<>());
        if (assets.putIfAbsent(alias, asset) != null) throw new BackendError(409, "Asset '" + alias + "' exists");
        return alias;
    }

    private Map<String, Object> ownAsset(Map<String, Object> p) {
        Map<String, Object> asset = assets.get(str(p.get("assetAlias")));
        if (asset == null) throw new BackendError(404, "Unknown asset '" + p.get("assetAlias") + "'");
        if (!asset.get("owner").equals(owner(p))) throw new BackendError(403, "Asset '" + p.get("assetAlias") + "' belongs to someone else");
        return asset;
    }

    private String accountNamed(String name) {
        for (Map<String, Object> a : backend.accounts.values()) {
            if (String.valueOf(a.get("username")).equalsIgnoreCase(name) || String.valueOf(a.get("email")).equalsIgnoreCase(name)) {
                return str(a.get("account_id"));
            }
        }
        throw new BackendError(404, "Unknown user '" + name + "'");
    }

    /** Assets the caller owns or that were shared with the caller's account, matching key and radius. */
    private Object findAssets(Map<String, Object> p) {
        String account = accountOf(p);
        String key = str(p.get("searchKey")) == null ? "" : str(p.get("searchKey")).toLowerCase(Locale.ROOT);
        double radius = dbl(p.get("radius"));
        List<Object> found = new ArrayList<>();
        for (Map<String, Object> asset : assets.values()) {
            boolean visible = asset.get("owner").equals(owner(p))
                    || (account != null && (account.equals(asset.get("ownerAccount")) || Json.list(asset.get("sharedWith")).contains(account)));
            String text = (asset.get("assetAlias") + " " + asset.get("assetName") + " " + Json.object(asset.get("attributes")).values()).toLowerCase(Locale.ROOT);
            if (!visible || !text.contains(key)) continue;
            Map<String, Object> json = assetJson(asset);
            Map<String, Object> location = Json.object(json.get("location"));
            if (radius > 0 && GuideStore.distance(dbl(p.get("lat")), dbl(p.get("lon")), dbl(location.get("lat")), dbl(location.get("lon"))) > radius) continue;
            found.add(json);
        }
        return found;
    }

    /** An asset with the location of the share under its alias and the rooms that contain it. */
    private Map<String, Object> assetJson(Map<String, Object> asset) {
        Share share;
        synchronized (this) {
            share = shares.get(str(asset.get("assetAlias")));
        }
        Map<String, Object> json = mapOf("assetAlias", asset.get("assetAlias"), "assetName", asset.get("assetName"),
                "attributes", new LinkedHashMap<>(Json.object(asset.get("attributes"))),
                "location", share == null ? mapOf("lat", 0.0, "lon", 0.0, "floor", 0) : location(share),
                "remainingMinutes", share == null ? 0 : share.remainingMinutes());
        List<Object> rooms = new ArrayList<>();
        if (share != null && share.guideID != null) {
            for (Map<String, Object> room : backend.store.where("room", "building_id", share.guideID)) {
                List<double[]> corners = new ArrayList<>();
                List<Map<String, Object>> rows = new ArrayList<>(backend.store.where("room_has_corners", "room_id", room.get("id")));
                rows.sort((a, b) -> Long.compare(num(a.get("ord")), num(b.get("ord"))));
                for (Map<String, Object> c : rows) corners.add(new double[]{dbl(c.get("lat")), dbl(c.get("lon"))});
                if (num(room.get("floor")) == share.floor && GuideStore.inside(share.lat, share.lon, corners)) rooms.add(roomJson(room));
            }
        }
        json.put("room", rooms);
        return json;
    }

    private Map<String, Object> roomJson(Map<String, Object> room) {
        long id = num(room.get("id"));
        Map<String, Object> settings = backend.store.first("room_has_settings", "room_id", id);
        Map<String, Object> tag = backend.store.first("tag_has_room", "room_id", id);
        return mapOf("roomId", id, "buildingId", num(room.get("building_id")), "floor", num(room.get("floor")),
                "roomName", room.get("room_name"), "color", settings == null ? null : settings.get("color"),
                "bgColor", settings == null ? null : settings.get("bgColor"), "textColor", settings == null ? null : settings.get("textColor"),
                "connectedTag", tag == null ? "" : tag.get("tag_id"), "roomHandle", room.get("room_handle"), "roomUri", room.get("room_uri"),
                "imageUri", backend.contentIfPresent("rooms/" + id + ".png"), "panoramaUri", backend.contentIfPresent("rooms/" + id + "-panorama.png"),
                "panoramaThumbUri", backend.contentIfPresent("rooms/" + id + "-panorama.png"), "contentMode", 0,
                "externalIdentifier", room.get("external_identifier"));
    }

    // endregion
    // region Account image, AR images

    private Object accountImage(Map<String, Object> p) {
        Map<String, Object> account = backend.accounts.get(str(p.get("account_id")));
        Object image = account == null ? null : account.get("image");
        if (image == null || "".equals(image) || Boolean.FALSE.equals(image)) throw new BackendError(404, "No image for account " + p.get("account_id"));
        return mapOf("image", image, "mimetype", mimeTypeOf(str(image)));
    }

    private static String mimeTypeOf(String data) {
        if (data.startsWith("http")) return "text/uri-list";
        if (data.startsWith("iVBOR")) return "image/png";
        if (data.startsWith("/9j/")) return "image/jpeg";
        return "application/octet-stream";
    }

    private Object arImages(Map<String, Object> p) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> image : arImages.values()) {
            if (num(image.get("building_id")) != num(p.get("building_id")) || num(image.get("floor")) != num(p.get("floor"))) continue;
            Map<String, Object> json = new LinkedHashMap<>(image);
            json.remove("building_id");
            json.remove("floor");
            list.add(json);
        }
        return list;
    }

    private Object saveARImage(Map<String, Object> p, long id) {
        if (backend.store.guide(num(p.get("building_id"))) == null) throw new BackendError(404, "Unknown guide " + p.get("building_id"));
        Map<String, Object> old = arImages.get(id);
        String file = p.get("image") != null ? str(p.get("image")) : old == null ? null : str(old.get("file"));
        if (file == null) throw new BackendError(400, "No image given");
        arImages.put(id, mapOf("id", id, "filename", "ar-" + id, "file", file, "mimetype", mimeTypeOf(file),
                "width", dbl(p.get("width")), "height", dbl(p.get("height")), "azimuth", dbl(p.get("azimuth")),
                "lat", dbl(p.get("lat")), "lon", dbl(p.get("lon")),
                "created_on", old == null ? UnifiedBackend.iso(Instant.now()) : old.get("created_on"),
                "building_id", num(p.get("building_id")), "floor", num(p.get("floor"))));
        List<Object> ids = new ArrayList<>();
        ids.add(id);
        return ids;
    }

    // endregion
}
