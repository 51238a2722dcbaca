// Stand-in for TimelineView's Utils.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.util.TypedValue;

public class Utils {
    public static int dpToPx(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
