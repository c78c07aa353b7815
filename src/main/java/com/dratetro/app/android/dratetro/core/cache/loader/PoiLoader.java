/*
 * Loads the tags of one building whose keyword text equals the handle of a category assigned to
 * that building. Each tag carries position, name and any cached icon path and type, and the result
 * is grouped by floor. It also defines PoiImageType, which ImageRetrofitCallback uses to label the
 * icon files it writes.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Poi;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads all pois for a guide
 */
public class PoiLoader extends ACursorAsyncTaskLoader<Multimap<Integer, Poi>> {

    /**
     * getQueryArgs requires the "bid" key written here.
     */
    public static Bundle getLoaderParameters(Long guideID) {
        final Bundle b = new Bundle();
        b.putLong("bid", guideID);
        return b;
    }

    @Override
    protected String getQuery() {

        // The joins run from building category to category handle, then to the keyword with the
        // same text, then to the tags carrying it, then to their details. The LEFT JOIN keeps tags
        // that have no cached icon, with image and type as NULL. The three @bid uses share one
        // parameter, so a single bound value fills them all. GROUP BY t._id keeps one row per tag
        // even when it matches several categories.
        final String query = "SELECT DISTINCT " +
                "t._id, t.building_id, t.floor, t.lat, t.lon, t.displayname, " +
                "c.category_handle, pc.image, pc.type, bhc.category_id " +
                "FROM building_has_category AS bhc " +
                "INNER JOIN categories AS c " +
                "ON (c.category_id = bhc.category_id) " +
                "INNER JOIN keywords AS k " +
                "ON (k.keyword = c.category_handle) " +
                "INNER JOIN tag_has_keyword AS thk " +
                "ON (thk.keyword_id = k.id) " +
                "INNER JOIN tagdetails AS t " +
                "ON (t._id = thk.tag_id) " +
                "LEFT JOIN cache_poi_icon AS pc " +
                "ON (pc.category_id = bhc.category_id" +
                " AND" +
                " pc.building_id = @bid) " +
                "WHERE bhc.building_id = @bid" +
                " AND t.building_id = @bid" +
                " GROUP BY t._id";

        return query;
    }

    @Override
    protected String[] getQueryArgs(Bundle parameters) {
        Preconditions.checkArgument(parameters.containsKey("bid"), "Parameter bundle must contain 'bid' key.");
        // The -1 default cannot apply once the check has passed. The long becomes its decimal
        // text, so 42 binds as "42".
        return new String[]{String.valueOf(parameters.getLong("bid", -1))};
    }

    @Override
    protected Multimap<Integer, Poi> objectify(Cursor cursor) {
        final Multimap<Integer, Poi> result = ArrayListMultimap.create();

        while (cursor != null && cursor.moveToNext()) {
            final long guideID = cursor.getLong(cursor.getColumnIndex("building_id"));
            final double longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
            final double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            final int floor = cursor.getInt(cursor.getColumnIndex("floor"));
            final String name = cursor.getString(cursor.getColumnIndex("displayname"));
            final String image = cursor.getString(cursor.getColumnIndex("image"));
            final String tagID = cursor.getString(cursor.getColumnIndex("_id"));
            final String categoryHandle = cursor.getString(cursor.getColumnIndex("category_handle"));
            final String type = cursor.getString(cursor.getColumnIndex("type"));

            result.put(floor, new Poi(DataHub.getDataHub(getContext()), categoryHandle, tagID, latitude, longitude, floor, guideID, name, image, type));
        }

        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    public enum PoiImageType {
        SVG,
        PNG,
        JPG,
        ERROR,
        UNKNOWN;

        /**
         * Matches the MIME string exactly. "image/svg+xml", "image/png" and "image/jpg" map to
         * SVG, PNG and JPG. null and any other string, for example "image/gif", give ERROR. This
         * method never returns UNKNOWN.
         */
        public static @NotNull PoiImageType get(@Nullable String mvgType) {

            if (mvgType == null) {
                return ERROR;
            }
            switch (mvgType) {
                case "image/svg+xml":
                    return SVG;
                case "image/png":
                    return PNG;
                case "image/jpg":
                    return JPG;

                default:
                    return ERROR;

            }
        }

    }

    /**
     * This is the only constructor, and it hands a null context, helper and bundle to the base
     * class.
     */
    protected PoiLoader() {
        super(null, null, null);
    }
}
