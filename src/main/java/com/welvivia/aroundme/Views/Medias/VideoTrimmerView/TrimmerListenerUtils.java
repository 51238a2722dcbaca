/*
 * Static bind and unbind entry points for a VideoTrimmerView.TrimmerListener; both bodies take no
 * action.
 */
package com.welvivia.aroundme.Views.Medias.VideoTrimmerView;

public final class TrimmerListenerUtils {

    public static void bindListener(VideoTrimmerView.TrimmerListener listener) {
    }

    public static void unbindListener(VideoTrimmerView.TrimmerListener listener) {
    }
}
