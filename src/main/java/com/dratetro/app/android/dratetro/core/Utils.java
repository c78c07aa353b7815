/*
 * Stateless static helpers for the core. They hash values to MD5 hex, pull tag IDs and their types
 * keys out of tag URIs, format distances and floor labels, and delegate distance and angle maths
 * to the cps helper. They also read the device's last known location, query the cache for
 * buildings past their time to live, test points against polygons, and load the SQLCipher
 * libraries. The only shared state is the two precompiled patterns;
 * getDratetroUriTypesWithParametersKey runs extractDratetroId before matching its own pattern.
 */
package com.dratetro.app.android.dratetro.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dratetro.app.android.dratetro.core.helper.PointD;
import com.dratetro.app.android.dratetro.core.helper.RegionPolygon;
import com.dratetro.app.android.dratetro.core.persistence.database.DatabaseConstants;
import com.dratetro.base.data.Location;
import com.dratetro.base.data.Locations;
import com.dratetro.cps.helper.LatLong;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Static helpers of the core: hashes for cache names, tag URI parsing, distances, device
 * locations and small drawing conversions.
 */
public final class Utils {

    /**
     * The first path segment of a tag URI ("https://tags.example/abcd1234p/efgh5678" gives
     * "abcd1234p"); also accepts "dratetro:abcd1234" and a bare ID.
     */
    private static final Pattern DRATETRO_ID = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*:(?://[^/]*)?)?/*([^/?#]+)");
    /**
     * An 8-character tag ID followed by its types key (e.g. "p" or "a1234").
     */
    private static final Pattern TYPES_KEY = Pattern.compile("^[a-zA-Z0-9]{8}(.+)$");

    /**
     * The private constructor prevents instances.
     */
    private Utils() {
    }

    /**
     * Returns 32 lowercase hex characters. For a Byte, %02x formats a negative value as unsigned,
     * so -1 becomes "ff".
     */
    public static String md5Hash(final byte[] data) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            final StringBuilder hex = new StringBuilder(32);
            for (final byte b : digest) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes the text's UTF-8 bytes.
     */
    public static String md5Hash(final String text) {
        return md5Hash(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hashes the decimal text of the number, so 42 hashes the same as "42".
     */
    public static String md5Hash(final long number) {
        return md5Hash(Long.toString(number));
    }

    public static String extractDratetroId(final String uri) {
        final Matcher matcher = DRATETRO_ID.matcher(uri);
        // When nothing matches, such as for "" or "/", the input comes back unchanged. For
        // "dratetro:abcd1234" the scheme is skipped and the group is "abcd1234".
        return matcher.find() ? matcher.group(1) : uri;
    }

    @Nullable
    public static String getDratetroUriTypesWithParametersKey(final String uri) {
        // For "abcd1234p" this gives "p". A bare 8-character ID gives null, because at least one
        // character must follow the ID.
        final Matcher matcher = TYPES_KEY.matcher(extractDratetroId(uri));
        return matcher.matches() ? matcher.group(1) : null;
    }

    public static boolean ArrayStartsWith(final byte[] array, final byte[] prefix) {
        // A null array or prefix, or a prefix longer than the array, gives false. An empty prefix
        // matches any non-null array.
        if (array == null || prefix == null || array.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (array[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Metres below one kilometre as "120 m", farther as "1.5 km".
     */
    public static String getDistanceString(final double metres) {
        if (metres < 1000) {
            // Uses the default locale, so the kilometre decimal separator may be a comma; 120.4
            // gives "120 m" and 1540 gives "1.5 km".
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        }
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public static double distance(final LatLong a, final LatLong b) {
        return com.dratetro.cps.helper.Utils.distance(a, b);
    }

    /**
     * Longitude comes before latitude for each point.
     */
    public static double distance(final double lon1, final double lat1, final double lon2, final double lat2) {
        return com.dratetro.cps.helper.Utils.distance(lon1, lat1, lon2, lat2);
    }

    public static double deg(final double radians) {
        return com.dratetro.cps.helper.Utils.deg(radians);
    }

    public static double rad(final double degrees) {
        return com.dratetro.cps.helper.Utils.rad(degrees);
    }

    public static int dipToPixels(final Context context, final float dip) {
        // Converts using the display density and rounds to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics()));
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        // Returns a BitmapDrawable's own bitmap rather than a copy, so callers share it.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and createBitmap rejects zero or negative
        // sizes, so the bitmap is at least 1 by 1 pixel.
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Label of a floor that has no name of its own: "Ground floor", "Floor 2", "Basement 1".
     */
    public static String getFloorLabel(final Context context, final int floor) {
        if (floor == 0) {
            return context.getString(R.string.floor_ground);
        }
        // Basements pass the positive number, so floor -1 is formatted with 1.
        return floor > 0 ? context.getString(R.string.floor_upper, floor)
                : context.getString(R.string.floor_basement, -floor);
    }

    @Nullable
    private static android.location.Location lastKnownLocation(final Context context, final String... providers) {
        // Either permission is enough; with neither, it returns null without asking the
        // LocationManager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location best = null;
        // Keeps the newest fix by time across the given providers. A provider that returns null or
        // throws is skipped.
        for (final String provider : providers) {
            try {
                final android.location.Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (final SecurityException | IllegalArgumentException e) {
                // provider not available
            }
        }
        return best;
    }

    /**
     * The last location the network provider knows, or null without one or without permission.
     */
    @Nullable
    public static LatLong getNetworkLocation(final Context context) {
        final android.location.Location location = lastKnownLocation(context, LocationManager.NETWORK_PROVIDER);
        return location != null ? new LatLong(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * The newest last known location of GNSS and network, on floor 0.
     */
    @Nullable
    public static Locations getLastKnownLocation(final Context context) {
        final android.location.Location location = lastKnownLocation(context,
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);
        // GNSS and network fixes carry no floor, so floor 0 is used.
        return location != null ? new Location(location.getLatitude(), location.getLongitude(), 0) : null;
    }

    /**
     * Buildings whose cached data is older than the building time to live (update_time in epoch
     * seconds); null when the metadata table cannot be read.
     */
    @Nullable
    public static Cursor getTTLExpiredBuildingIDs(final SQLiteDatabase database) {
        // The expiry is a cutoff in epoch seconds: at 1,000,000,000 ms with a TTL of 400,000,000
        // ms it is 600,000.
        final long expiry = (System.currentTimeMillis() - DatabaseConstants.BUILDING_LIST_TTL) / 1000;
        try {
            // update_time > 0 leaves out rows without a recorded update. The caller receives the
            // open cursor and must close it.
            return (Cursor) database.rawQuery("SELECT building_id FROM cache_metadata WHERE update_time > 0 AND update_time < ?",
                    new String[]{Long.toString(expiry)});
        } catch (final RuntimeException e) {
            // Any runtime failure of the query, such as a missing table, gives null rather than an
            // exception.
            return null;
        }
    }

    /**
     * Ray casting: whether the point lies inside the polygon (x and y as in the polygon's points).
     */
    public static boolean hitTestPolygon(final RegionPolygon polygon, final PointD point) {
        boolean inside = false;
        // j trails i, so each edge joins consecutive points, and the first pass pairs point 0 with
        // the last point to close the polygon. An empty polygon runs no pass and gives false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            final PointD a = polygon.get(i);
            final PointD b = polygon.get(j);
            // An edge counts only if it straddles the point's y, which also means b.y and a.y
            // differ and the division is safe. Each crossing to the right of the point flips
            // inside, so an odd count means inside.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Loads the SQLCipher libraries for the cache database.
     */
    public static void loadSqlite(final Context context) {
        // Must run before any SQLCipher database is opened, since it loads the native libraries
        // that those databases need.
        SQLiteDatabase.loadLibs(context);
    }
}
