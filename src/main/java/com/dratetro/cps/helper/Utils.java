/*
 * General static helpers: absolute values and differences, clamping and range tests, degree/radian
 * conversion, and great-circle distance on a sphere of radius 6378137 m. Also integer modulo,
 * value-sorted map entries, reading a whole stream, and the cache database path. LatLongUtils
 * builds its distances, bearings and angle wrapping on distance, rad, deg, abs and mod. No method
 * keeps state.
 */
package com.dratetro.cps.helper;

import android.content.Context;

import com.dratetro.cps.Configuration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class Utils {

    public static double abs(double distanceToCurrent) {
        if (distanceToCurrent < 0.0) distanceToCurrent *= -1.0;
        return distanceToCurrent;
    }

    public static double arithmeticDistance(double valueA, double valueB){
        double distance = valueA - valueB;

        if(distance < 0){
            distance = valueB - valueA;
        }

        return distance;
    }

    /**
     * For minValue < maxValue, this is true only when value lies strictly between them, judged by
     * where mathMinMax clamps. Value 5 in (0, 10) clamps to 5, not 10, so true. Value 10 clamps to
     * 10, so false. Value 0 takes the first branch, clamps to 0, not 10, so false.
     */
    public static boolean mathIsInRange(double value, double minValue, double maxValue) {
        if(value <= minValue) {
            if((mathMinMax(value, minValue, maxValue)) == maxValue) {
                return true;
            }
        } else {
            if((mathMinMax(minValue, value, maxValue)) != maxValue) {
                return true;
            }
        }

        return false;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    public static double clamp( final double value, final double minValue, final double maxValue){

        if(value > maxValue) {
            return maxValue;
        }

        if(value < minValue) {
            return minValue;
        }

        return value;

    }

    // great-circle distance in meters
    public static double distance( double lon1, double lat1,  double lon2,  double lat2) {
        // Spherical law of cosines. Clamping the cosine to [-1, 1] stops rounding from pushing
        // acos out of its domain and returning NaN for identical or antipodal points. Longitude
        // comes before latitude in the parameters.
        return Math.acos(Utils.clamp(Math.sin(Utils.rad(lat1)) * Math.sin(Utils.rad(lat2))
                + Math.cos(Utils.rad(lat1)) * Math.cos(Utils.rad(lat2)) * Math.cos(Utils.rad(lon2 - lon1)), -1.0, 1.0))
                * 6378137;
    }

    public static double distance(LatLong a, LatLong b) {
        return Math.acos(Utils.clamp(Math.sin(Utils.rad(a.latitude)) * Math.sin(Utils.rad(b.latitude))
                + Math.cos(Utils.rad(a.latitude)) * Math.cos(Utils.rad(b.latitude)) * Math.cos(Utils.rad(b.longitude - a.longitude)), -1.0, 1.0))
                * 6378137;
    }

    /**
     * Clamps value into the range spanned by min and max in either order; (10, 0, 15) swaps to (0,
     * 10, 15) and returns 10.
     */
    public static double mathMinMax(double min, double max, double value) {
        if(min > max) {
            return mathMinMax(max, min, value);
        }

        return Math.min(max, Math.max(min, value));
    }

    public static int mathMinMax(int min, int max, int value) {
        if(min > max) {
            return mathMinMax(max, min, value);
        }

        return Math.min(max, Math.max(min, value));
    }

    public static double deg(double v){
        return v*180.0 / Math.PI;
    }

    public static double rad(double v){
        return (v*Math.PI)/180;
    }

    public static double percentFromLocalBoundries( double max,  double min,  double value){
        // max 10, min 0 and value 2.5 give 25; equal max and min divide by zero.
        return ((100/(max-min))*(value-min));
    }

    public static double norm(double x, double y, double z) {
       return Math.sqrt((x*x) + (y*y) + (z*z));
    }

    public static int abs(int value) {
        if (value < 0) value *= -1;
        return value;
    }

    public static int arithmeticDistance(int valueA, int valueB){
        int distance = valueA - valueB;

        if(distance < 0){
            distance = valueB - valueA;
        }

        return distance;
    }

    public static int mod(double floatvalue, int intvalue){
        // Both operands are truncated to int first, and floor keeps the remainder non-negative for
        // negative input: -160.7 becomes -160, then 200 for modulus 360.
        return Math.abs((int)floatvalue-intvalue*(int)Math.floor((int)floatvalue/(double)intvalue));
    }

    /**
     * Returns a new list of entries sorted ascending by value; the map itself is not reordered.
     */
    public static <K, V extends Comparable<V> > List<Map.Entry<K, V>> sortByValue(final ConcurrentHashMap<K, V> map) {
        List<Map.Entry<K,V>> entries = new ArrayList<Map.Entry<K,V>>(map.entrySet());

        Collections.sort(entries, new ByValue());

        return entries;
    }

    public static <K, V extends Comparable<V> > List<Map.Entry<K, V>> sortByValue(final HashMap<K, V> map) {
        List<Map.Entry<K,V>> entries = new ArrayList<Map.Entry<K,V>>(map.entrySet());

        Collections.sort(entries, new ByValue());

        return entries;
    }

    /**
     * Compares entries only by the natural order of their values; keys play no part.
     */
    private static class ByValue<K,V extends Comparable<V>> implements Comparator<Map.Entry<K, V>> {
        @Override
        public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
            return (o1.getValue().compareTo(o2.getValue()));
        }
    }


    public static String stream2string(InputStream is){
        // "\\A" matches only the start of input, so the whole stream is one token; an empty stream
        // returns "" because hasNext is false.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static String getCacheDBPath (final Context context) {
        // Points at the database file named by Configuration inside the app's cache directory.
        return context.getCacheDir().getAbsolutePath() + "/" + Configuration.DATABASE_NAME;
    }

}
