/*
 * Provides two static toggle hooks that accept a ToggleListener and take no action.
 */
package com.welvivia.aroundme.Views;

public final class ViewToggleHelper {

    // Intentionally empty
    public static void onToggleHide(AroundToggleViewFrameLayout.ToggleListener listener) {}

    // Intentionally empty
    public static void onToggleShow(AroundToggleViewFrameLayout.ToggleListener listener) {}
}
