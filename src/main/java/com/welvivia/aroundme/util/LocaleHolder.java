package com.welvivia.aroundme.util;

import android.app.Activity;

import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import java.util.Locale;

/**
 * Holds the current locale. If the locale was changed elsewhere,
 * use {@link #applyLocale(Activity)} to apply this stored locale to the activity.
 * {@link #saveLocale(Activity)} stores the activity's current locale.
 */
public class LocaleHolder {

    private Locale locale;

    public void applyLocale(Activity context){
        Locale savedLocale = HotspotUtils.getUserLocale(context);
        // Recreates only when the user's saved locale differs from the held one, so resources
        // reload in the held locale.
        if (!savedLocale.equals(locale)){
            HotspotUtils.setLocale(context, locale);
            context.recreate();
        }
    }

    /**
     * Captures the user's locale and reapplies it, so a later applyLocale compares against this
     * value.
     */
    public void saveLocale(Activity context){
        locale = HotspotUtils.getUserLocale(context);
        HotspotUtils.setLocale(context, locale);
    }
}
