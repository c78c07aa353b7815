/*
 * Small numeric helpers: an overflow-resistant hypotenuse plus conversions from meters to
 * kilometres and from milliseconds to hours.
 */
package com.dratetro.cps.helper;

public class Maths {

    public static double hypot(double x, double y) {
        double r;
        // Dividing by the larger magnitude keeps r within [-1, 1], so squaring cannot overflow.
        // For x = 3, y = 4 the second branch gives r = 0.75, and 4 * sqrt(1.5625) = 5.
        if (Math.abs(x) > Math.abs(y)) {
            r = y/x;
            r = Math.abs(x)*Math.sqrt(1 + r*r);
        } else if (y != 0) {
            r = x/y;
            r = Math.abs(y)*Math.sqrt(1 + r*r);
        } else {
            r = 0.0;
        }
        return r;
    }

    public static double distanceInKm(double distance){
        return distance/1000.0;
    }

    /**
     * 1800000 ms gives 0.5 h.
     */
    public static double timeFromMStoH(double time){
        return time/1000.0/3600.0;
    }

}
