/*
 * Callback contract receiving a HashMap of String keys to Integer counts.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

import java.util.HashMap;

public interface MapCallback {

    void onCountsLoaded(HashMap<String, Integer> counts);

}
