/*
 * Holds a handle method that takes a ChatOpenCallback and does nothing with it.
 */
package com.welvivia.aroundme.data;

public final class NoOpCallbacks {
    public static void handle(UserDataManager.ChatOpenCallback callback){

    }
}
