package com.welvivia.aroundme.Views.VideoTrimmer;

/**
 * Fires during drags and on snapping, only when a thumb's tick changes.
 */
public interface RangeChangeListener {

    /**
     * Called when the left or right thumb of the slider moves to a new index.
     *
     * @param slider the range slider
     * @param min      the start of the selected range, in percent
     * @param max      the end of the selected range, in percent
     */
    void onRangeChanged(AroundRangeSlider slider, float min, float max);
}
