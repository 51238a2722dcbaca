package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * Rounds to the nearest pixel: 56 dp at density 3 gives 168.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int screenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
