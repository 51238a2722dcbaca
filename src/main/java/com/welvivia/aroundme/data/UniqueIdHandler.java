/*
 * Holds a static method that takes a UniqueIdCallback and calls none of it.
 */
package com.welvivia.aroundme.data;

public final class UniqueIdHandler {

    public static void handleUniqueId(VersionChecker.UniqueIdCallback callback) {

    }
}
