package com.welvivia.aroundme.util;

public class RadiusUtils {

    /**
     * Keeps a radius within [min, max], e.g. (0.4, 1, 1500) gives 1 and (4, 1, 1500) gives 4.
     */
    public static double clampRadius(double radius, double min, double max) {
        return Math.max(min, Math.min(max, radius));
    }
}
