/*
 * Holds five static lists of feed listeners, ids, timestamps, counts and flags that clearAll
 * empties together; run does nothing.
 */
package com.welvivia.aroundme.util;

import com.welvivia.aroundme.OtherClasses.callbacks.LongStringListener;

import java.util.ArrayList;

public class ListCache implements Runnable{

    static ArrayList<LongStringListener> feeds = new ArrayList<>();
    static ArrayList<Integer> feedIds = new ArrayList<>();
    static ArrayList<Long> timestamps = new ArrayList<>();
    static ArrayList<Long> counts = new ArrayList<>();
    static ArrayList<Boolean> flags = new ArrayList<>();

    /**
     * Empties all five lists, leaving them ready for reuse.
     */
    public static void clearAll(){
        feeds.clear();
        feedIds.clear();
        timestamps.clear();
        counts.clear();
        flags.clear();
    }

    @Override
    public void run() {

    }
}
