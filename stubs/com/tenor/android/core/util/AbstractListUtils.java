// Stand-in for Tenor's AbstractListUtils.
package com.tenor.android.core.util;

import java.util.Collection;

public abstract class AbstractListUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
