/*
 * Holds a static method that takes a version callback and a string and does nothing.
 */
package com.welvivia.aroundme.data;

public final class VersionHandler {
    public static void handleVersion(VersionChecker.VersionCallback callback, String latestVersion) {}
}
