/*
 * Groups int values into public arrays and then gives some of those arrays extra names. Each named
 * field after the groups is an alias of one group array, not a copy, so the two names always refer
 * to one array object.
 */
package com.welvivia.aroundme;

public final class StyleableIds {
    /**
     * Each group holds its values in ascending order, and some hold a single value.
     */
    public static final int[] attrsGroupA = {2130968613, 2130968649, 2130969080, 2130969296, 2130969300, 2130969343, 2130969345, 2130969565};
    public static final int[] attrsGroupB = {2130968770};
    public static final int[] attrsGroupC = {2130969108, 2130969109, 2130969586};
    public static final int[] attrsGroupD = {2130968760, 2130968762, 2130968764, 2130968766, 2130969120, 2130969469};
    public static final int[] attrsGroupE = {2130968761, 2130968763, 2130968765, 2130968767, 2130969470};
    public static final int[] attrsGroupF = {2130969221, 2130969222, 2130969230, 2130969231, 2130969259, 2130969490, 2130969491, 2130969706, 2130969710};
    public static final int[] attrsGroupG = {2130968755};
    public static final int[] attrsGroupH = {2130969475, 2130969476, 2130969477, 2130969478};
    public static final int[] attrsGroupI = {2130969474};
    public static final int[] attrsGroupJ = {2130969401, 2130969402};
    public static final int[] attrsGroupK = {2130969294, 2130969483, 2130969659};
    public static final int[] attrsGroupL = {2130969584, 2130969585};
    public static final int[] attrsGroupM = {2130969497};
    public static final int[] attrsGroupN = {2130968870, 2130968871, 2130969084, 2130969683, 2130969684, 2130969693};
    public static final int[] attrsGroupO = {2130968725, 2130969371};
    /**
     * Alias fields point at the same array objects, so an index valid for CircularLinearLayout is
     * valid for attrsGroupH, and a change through one name is seen through the other.
     */
    public static final int[] AroundRangeSlider = attrsGroupF;
    public static final int[] CircularLinearLayout = attrsGroupH;
    public static final int[] CircularRelativeLayout = attrsGroupI;
    public static final int[] SquareRelativeLayout = attrsGroupM;
    public static final int[] circleColorAttrs = attrsGroupG;
}
