// Stand-in for the Tenor GIF picker's ActivityUtils: readies the picker for an activity (here the
// local catalogue stands for the API client it would set up).
package gif.tenor.picker.util;

import android.app.Activity;

import com.tenor.android.core.network.LocalCatalogue;

public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static void init(Activity activity) {
        LocalCatalogue.all();
    }
}
