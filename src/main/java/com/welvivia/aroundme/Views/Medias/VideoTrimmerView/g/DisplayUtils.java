package com.welvivia.aroundme.Views.Medias.VideoTrimmerView.g;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils {

    public static int screenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
