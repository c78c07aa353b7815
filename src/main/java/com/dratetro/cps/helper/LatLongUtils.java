/*
 * Planar and spherical geometry helpers for latitude/longitude pairs held in LatLong. Some methods
 * treat degrees as flat x/y values: vector arithmetic, cross and dot products, segment projection
 * and point-in-polygon. Others work on a sphere of equatorial radius in meters: bearings,
 * destination points, and great-circle distances passed on to Utils. getPolygoneMiddleFromPoints
 * chains the pieces: it orders points by turn2Pole angle around a pivot through SortableLatLong,
 * then averages them with centerOfPolygon. Parsing and range checks for raw coordinates sit
 * alongside, and the class keeps no state.
 */
package com.dratetro.cps.helper;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.base.data.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public final class LatLongUtils {
    public static final double EQUATORIAL_RADIUS = 6378137.0;
    public static final double LATITUDE_MAX = +90.0;
    public static final double LATITUDE_MIN = -90.0;
    public static final double LONGITUDE_MAX = +180.0;
    public static final double LONGITUDE_MIN = -180.0;

    /**
     * Throwing here keeps the class from being instantiated even through reflection.
     */
    private LatLongUtils() {
        throw new IllegalStateException();
    }

    /**
     * Works in raw degree space: it normalises the a-to-b vector and steps dist degrees along it
     * from a. For a=(0,0), b=(3,4) and dist 10 the result is (6,8). If a equals b the length is
     * zero and both coordinates become NaN.
     */
    public static LatLong PointOnVectorWithDistance (LatLong a, LatLong b,double dist){
        double dx =b.latitude - a.latitude;
        double dy =b.longitude-a.longitude;

        double length= Math.sqrt(Math.pow(dx,2)+Math.pow(dy,2));

        double newX = a.latitude + ((dx/length)*dist);
        double newY = a.longitude + ((dy/length)*dist);

        return new LatLong(newX,newY);
    }

    public static LatLong add2(final LatLong a, final LatLong b){
        return new LatLong(a.latitude + b.latitude, a.longitude + b.longitude);
    }

    /**
     * Returns null for an empty argument list; null points and points failing isCorrect are
     * skipped.
     */
    public static LatLong centerOfPolygon(LatLong... points){
        final int numInPoly = points.length;
        if( numInPoly == 0) return null;

        // Each point becomes a unit vector and the averaged vector is turned back into degrees.
        // This handles the ±180 seam: points at longitude 179 and -179 average to 180 here, while
        // plain averaging of degrees would give 0.
        double x = 0, y = 0, z = 0;
        for( LatLong point : points)
        {
            if (point != null && point.isCorrect()) {

                double latitude = Utils.rad(point.latitude);
                double longitude = Utils.rad(point.longitude);

                x += Math.cos(latitude) * Math.cos(longitude);
                y += Math.cos(latitude) * Math.sin(longitude);
                z += Math.sin(latitude);
            }
        }

        // Dividing by the full count, skipped points included, only rescales the vector and leaves
        // both atan2 results unchanged. If every point was skipped the vector is zero and the
        // result is (0, 0).
        x = x / numInPoly;
        y = y / numInPoly;
        z = z / numInPoly;

        return new LatLong(
                Utils.deg(Math.atan2(z, Math.sqrt((x * x) + (y * y)))),
                Utils.deg(Math.atan2(y, x)));
    }

    /**
     * Z component of (a - o) x (b - o), with latitude as x and longitude as y: positive when b
     * turns counter-clockwise from a as seen from o, zero when the three are collinear.
     */
    public static double cross(final LatLong o, final LatLong a, final LatLong b){
        return (a.latitude - o.latitude) * (b.longitude - o.longitude) - (a.longitude - o.longitude) * (b.latitude - o.latitude);
    }

    /**
     * Utils.distance takes longitude before latitude, hence the swapped order; the result is in
     * meters.
     */
    public static double distance(LatLong a, LatLong b){
        return Utils.distance(a.longitude, a.latitude, b.longitude, b.latitude);
    }

    /**
     * Dot product of the vectors a->b and b->c; a positive value means c lies beyond b in the
     * a-to-b direction, which linePointDist uses to spot projections past a segment end.
     */
    public static double dot(final LatLong a, final LatLong b, final LatLong c){
        return ((b.latitude - a.latitude)*(c.latitude - b.latitude) + (b.longitude - a.longitude)*(c.longitude - b.longitude));
    }

    public static double dot2(final LatLong a, final LatLong b){
        return a.latitude*b.latitude + a.longitude*b.longitude;
    }

    /**
     * Expects exactly "lat,lon", e.g. "52.5,13.4"; a bad number surfaces as NumberFormatException,
     * a subtype of IllegalArgumentException.
     */
    public static LatLong fromString(String latLongString) {
        double[] latLong = parseCoordinateString(latLongString, 2);
        return new LatLong(latLong[0], latLong[1]);
    }

    /**
     * Initial great-circle bearing from a to b. Utils.mod truncates to int, so the result is a
     * whole degree in 0..359; an atan2 result of -90 becomes 270.
     */
    public static double getBearing(LatLong a, LatLong b){
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double dLon = Math.toRadians(b.longitude-a.longitude);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon);

        return Utils.mod(Math.toDegrees(Math.atan2(y, x))+360, 360);
    }

    public static LatLong getPolygoneMiddleFromPoints( LatLong[] points){

        ArrayList<SortableLatLong> polygonePoints  = new ArrayList<>();

        // Sorts the caller's array in place by LatLong's natural ordering; the last element
        // becomes the pivot.
        Arrays.sort(points);
        // An empty array fails here with an index exception.
        final LatLong pivotPoint = points[points.length-1];

        for (LatLong p : points) {
            // Every point, pivot included, is wrapped with the same pivot so they all share one
            // angular reference.
            polygonePoints.add(new SortableLatLong(pivotPoint, p));
        }

        // order the points by their angle around the pivot point
        Collections.sort(polygonePoints);

        LatLong[] polygon = new LatLong[polygonePoints.size()];
        int i = 0;
        for (SortableLatLong point : polygonePoints) {
            polygon[i++] = point.point;
        }

        return LatLongUtils.centerOfPolygon(polygon);
    }

    /**
     * Destination point on a sphere: d is the angular distance in radians, so moving 6378137 m
     * gives d = 1. The bearing is in degrees, measured clockwise from north.
     */
    public static LatLong getPosFromBearingAndDistance(LatLong gpsCoord, double bearing, double distance){
        double Radius=6378137;
        double lat1=Utils.rad(gpsCoord.latitude);
        double lon1=Utils.rad(gpsCoord.longitude);
        double d=distance/1000/(Radius/1000);
        double Bearing=Utils.rad(bearing);
        double lat2, lon2;
        lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) +  Math.cos(lat1) * Math.sin(d) * Math.cos(Bearing));
        lon2 = lon1 + Math.atan2(Math.sin(Bearing) * Math.sin(d) * Math.cos(lat1),    Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));

        // normalise the longitude to -180..180 degrees
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;

        // The wrap above turns, for example, π + 0.1 into 0.1 - π before conversion to degrees.
        lon2 = Utils.deg(lon2);
        lat2 = Utils.deg(lat2);

        return new LatLong(lat2,lon2);
    }

    /**
     * radius is in meters, like distance; a point exactly on the circle counts as a hit.
     */
    public static boolean hittestCircleWithPoint(LatLong center, double radius, LatLong point) {
        return LatLongUtils.distance(center, point) <= radius;
    }

    // ray casting point-in-polygon test on shifted, non-negative coordinates
    public static boolean hittestPolygon(LatLong[] poly, LatLong p) {
        int i, j;
        boolean c = false;

        double px, py, ix, iy, jx, jy;
        // j trails i, so each pass tests the edge from the previous vertex to the current one,
        // starting with the closing edge from the last vertex to the first.
        px = p.longitude + 180.0d; py = p.latitude + 90.0d;

        for (i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            ix = poly[i].longitude+180.0d; iy = poly[i].latitude+90.0d;
            jx = poly[j].longitude+180.0d; jy = poly[j].latitude+90.0d;

            // The first test passes only when the edge straddles the horizontal line through p,
            // which also guarantees jy != iy, so the division is never by zero. Each edge crossed
            // to the right of p toggles c, so an odd count means inside; an empty polygon yields
            // false.
            if ((
                    ((iy > py) != (jy > py))
            ) &&  (px < ((jx - ix) * (py - iy) / (jy - iy) + ix)) ) {
                c = !c;
            }

        }
        return c;
    }

    /**
     * The unsigned perpendicular value is used when segment is false, or when c's projection falls
     * between a and b. Otherwise the distance to the nearer endpoint beyond which c projects is
     * returned.
     */
    public static double linePointDist(final LatLong a, final LatLong b, final LatLong c, boolean segment){
        final double distance = cross(a, b, c)/distance(a, b);

        if(segment){
            if(dot(a, b, c) > 0) {
                return distance(b, c);
            }

            if(dot(b, a, c) > 0) {
                return distance(a, c);
            }
        }

        return Utils.abs(distance);
    }

    /**
     * Degrees of longitude spanning the given meters at that latitude. A degree shrinks with
     * cos(latitude), so at 60° the value is double that at the equator, and it grows without bound
     * towards the poles.
     */
    public static double longitudeDistance(double meters, double latitude) {

        return meters*360.0/(2 * Math.PI * EQUATORIAL_RADIUS * Math.cos(Math.toRadians(latitude)));
    }

    public static LatLong middle(final LatLong a, final LatLong b){
        return new LatLong((a.latitude+b.latitude)/2, (a.longitude+b.longitude)/2);
    }

    public static LatLong multiply2(final LatLong point, double times){
        return new LatLong(point.latitude*times, point.longitude*times);
    }

    /**
     * Projects p onto l1-l2 in degree space. For l1=(0,0), l2=(0,2), p=(1,1): apDotab=2,
     * abDotab=4, t=0.5, giving (0,1).
     */
    public static LatLong nearestPointOnSegment(final LatLong l1, final LatLong l2, final LatLong p){
        final LatLong ab = new LatLong(l2.latitude - l1.latitude, l2.longitude - l1.longitude);
        final LatLong ap = new LatLong(p.latitude - l1.latitude, p.longitude - l1.longitude);

        final double apDotab = dot2(ap, ab);
        final double abDotab = dot2(ab, ab);

        // A projection at or before l1 clamps to l1, and one at or past l2 clamps to l2. A
        // zero-length segment gives apDotab 0 and returns l1 here, so the division below never
        // sees zero.
        if(apDotab <= 0){
            return l1;
        }

        if(abDotab <= apDotab){
            return l2;
        }

        return add2(l1, multiply2(ab, apDotab/abDotab));
    }

    public static double[] parseCoordinateString(String latLongString, int numOfExpectedValues) {
        StringTokenizer tok = new StringTokenizer(latLongString, ",", true);
        // tokens alternate between values and delimiters
        boolean foundDelimiter = true;
        List<String> values = new ArrayList<String>(numOfExpectedValues);
        while (tok.hasMoreTokens()) {
            String token = tok.nextToken();
            // For "1.5,2.0": "1.5" flips the flag to false and is kept, "," flips it to true and
            // is skipped, "2.0" is kept. In "1,,2" the second comma lands on a value slot and is
            // kept as a value.
            foundDelimiter = !foundDelimiter;
            if (foundDelimiter) {
                continue;
            }
            values.add(token);
        }

        // Ending on a delimiter, or an empty string with no tokens at all, leaves the flag true.
        if (foundDelimiter) {
            throw new IllegalArgumentException("invalid coordinate delimiter: " + latLongString);
        }
        if (values.size() != numOfExpectedValues) {
            throw new IllegalArgumentException("invalid number of coordinate values: " + latLongString);
        }
        double[] doubles = new double[numOfExpectedValues];
        for (int i=0; i<numOfExpectedValues; ++i) {
            // A delimiter taken in as a value, as in "1,,2", throws NumberFormatException here.
            doubles[i] = Double.parseDouble(values.get(i));
        }
        return doubles;
    }

    /**
     * Rotates (pointX, pointY) around the pivot by angle radians, counter-clockwise in a standard
     * x/y frame; (1,0) about the origin by π/2 gives about (0,1).
     */
    public static double[] rotatePoint(double pivotX,double pivotY, double pointX, double pointY, double angle) {
        double[] result = new double[2];

        result[0]= pivotX+(Math.cos(angle)*(pointX-pivotX))-(Math.sin(angle)*(pointY-pivotY)) ;
        result[1]= pivotY+(Math.sin(angle)*(pointX-pivotX))+(Math.cos(angle)*(pointY-pivotY));

        return result;
    }

    // intersection points of two circles; null if they don't intersect or are identical
    public static LatLong[] scxsc(LatLong centerA, double rA, LatLong centerB, double rB){
        // c2 is the offset from A to B in degrees, while dist below is in meters from the
        // great-circle distance.
        LatLong c2 = new LatLong(centerB.latitude-centerA.latitude,centerB.longitude-centerA.longitude);

        double dist = distance(centerA,centerB);
        new StringBuilder().append("dist: ").append(dist);

        // Too far apart, one circle inside the other, or coincident circles give no discrete
        // intersection. Once these checks pass, dist is non-zero, because dist 0 with unequal
        // radii fails the second one.
        if (dist>rA+rB) return null;

        if (dist<Math.abs(rA-rB)) return null;

        if (dist==0 && rA == rB ) return null;

        LatLong[] generatedCoordinates = new LatLong[2];

        // a is the distance from centerA to the foot of the common chord along the centre line,
        // and h is the half-chord length. For rA = rB = 5 and dist = 6, a = 3 and h = 4.
        double a = ((Math.pow(rA,2))-(Math.pow(rB,2))+(Math.pow(dist,2)))/(2*dist);

        double hh = Math.pow(rA,2)-Math.pow(a,2);
        // A negative value is flipped to positive so that sqrt does not return NaN.
        if (hh<0) hh=Utils.abs(hh);

        double h = Math.sqrt(hh);

        new StringBuilder().append("a: ").append(a).append(" h:").append(h);

        double x2 = centerA.latitude +(c2.latitude*a/dist);
        double y2 = centerA.longitude +(c2.longitude*a/dist);

        final LatLong center = new LatLong(x2, y2);

        // Circles that touch exactly share one point; the second slot stays null.
        if (dist==rA+rB){
            generatedCoordinates[0]=center;
        } else {
            // The two points sit at ±h along the perpendicular to the centre line, through the
            // chord foot (x2, y2).
            double xa = x2-(c2.longitude*(h/dist));
            double ya = y2+(c2.latitude*(h/dist));

            generatedCoordinates[0]=new LatLong(xa,ya);

            double xb = x2+(c2.longitude*(h/dist));
            double yb = y2-(c2.latitude*(h/dist));

            generatedCoordinates[1]=new LatLong(xb,yb);
        }

        return generatedCoordinates;
    }

    public static double smallestAngle(final double target, final double angle){
        // Shortest angular difference in whole degrees. For target 10 and angle 350: 10-350+180 =
        // -160, mod gives 200, and 200-180 = 20.
        return Utils.abs(Utils.mod(target - angle  + 180, 360)-180);
    }

    // rhumb line bearing from polePos back towards pole, in degrees 0..360
    public static double turn2Pole(LatLong pole, LatLong polePos) {
        // l is the longitude difference and ll the difference in Mercator-stretched latitude;
        // atan2(l, ll) gives the rhumb bearing from pole to polePos.
        double l = Utils.rad(polePos.longitude) - Utils.rad(pole.longitude);
        double ll = Math.log(Math.tan((Utils.rad(polePos.latitude)/2.0)+(Math.PI/4.0))/Math.tan((Utils.rad(pole.latitude)/2.0)+(Math.PI/4.0)));

        // A longitude gap over π is replaced by the shorter way round the globe.
        if (Math.abs(l) > Math.PI)
        {
            if (l > 0.0)
            {
                l = -1.0 * ((2.0 * Math.PI) - l);
            }
            else
            {
                l = (2.0 * Math.PI) + l;
            }
        }

        double doublePi = Utils.deg(Math.atan2(l, ll));

        // The first step maps atan2's -180..180 to 0..360, and the second adds 180 to reverse the
        // direction: -90 becomes 270, then 90.
        doublePi = (doublePi + 360.0) % 360.0;
        doublePi = (doublePi + 180.0) % 360.0;

        return doublePi;
    }

    public static void validateLatitude(double latitude) {
        if (Double.isNaN(latitude) || latitude < LATITUDE_MIN || latitude > LATITUDE_MAX) {
            throw new IllegalArgumentException("invalid latitude: " + latitude);
        }
    }

    public static void validateLongitude(double longitude) {
        if (Double.isNaN(longitude) || longitude < LONGITUDE_MIN
                || longitude > LONGITUDE_MAX) {
            throw new IllegalArgumentException("invalid longitude: " + longitude);
        }
    }

    /**
     * Pairs a point with a shared pivot so points sort by turn2Pole angle. The pivot itself gets
     * 180, since identical positions give atan2(0,0) = 0.
     */
    private static class SortableLatLong implements Comparable<SortableLatLong> {
        public LatLong point;
        private final LatLong pivot;

        public SortableLatLong(final LatLong pivot, final LatLong point) {
            this.point = point;
            this.pivot = pivot;
        }

        @Override
        public int compareTo(SortableLatLong obj) {
            // Both angles are recomputed on each comparison; equal angles return 0, so
            // Collections.sort, being stable, keeps their prior order.
            double angleChild = LatLongUtils.turn2Pole(this.pivot, this.point);
            double angleParent = LatLongUtils.turn2Pole(this.pivot, obj.point);

            if (angleChild > angleParent)return 1;
            else if (angleChild < angleParent)return -1;
            else return 0;
        }
    }

    /**
     * Overloads for the backend coordinate type, read through getLat/getLon; both return meters.
     */
    public static double distance (@NotNull LatLong location, @NotNull Backend.LatLong latLong) {
        return Utils.distance(location.longitude, location.latitude, latLong.getLon(), latLong.getLat());
    }

    public static double distance (@NotNull Location location, @NotNull Backend.LatLong latLong) {
        return Utils.distance(location.getLongitude(), location.getLatitude(), latLong.getLon(), latLong.getLat());
    }

    /**
     * Truncates toward zero: 1.2345678 gives 1234567. The int range covers about ±2147 degrees,
     * enough for any valid coordinate.
     */
    public static int degreesToMicrodegrees(double degrees) {
        return (int) (degrees * 1E6);
    }


    /**
     * One degree of latitude is about 111319.5 m on this sphere, so an input of 111319.5 gives
     * about 1.
     */
    public static double latitudeDistance(double meters) {
        return meters * 360.0 / (2 * Math.PI * EQUATORIAL_RADIUS);
    }

    public static double microdegreesToDegrees(int microdegrees) {
        return microdegrees / 1E6;
    }
}
