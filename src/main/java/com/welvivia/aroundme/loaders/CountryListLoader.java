/*
 * Builds the country picker entries from the regions the phone number library supports. Each entry
 * gets a display name in the device language, its dialling code and its region code, and the list
 * is sorted by name.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welvivia.aroundme.CountriesListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class CountryListLoader extends AsyncTaskLoader<ArrayList<CountriesListActivity.CountryItem>>
{
    public CountryListLoader(Context context)
    {
        super(context);
    }

    public static String getCountryName(String regionCode)
    {
        // Null, "ZZ" and "001" get the fixed fallback text. Any other code is turned into a name
        // through a country-only Locale; for example, "DE" gives "Germany" under an English
        // default locale.
        if(regionCode != null && !regionCode.equals("ZZ") && !regionCode.equals("001"))
        {
            Locale locale = new Locale("", regionCode);
            return locale.getDisplayCountry(Locale.getDefault());
        }
        return "Unknown country";
    }

    private static class CountryComparator implements Comparator<CountriesListActivity.CountryItem>
    {
        @Override
        public int compare(CountriesListActivity.CountryItem o1, CountriesListActivity.CountryItem o2)
        {
            // The arguments are swapped, so the sort runs from Z to A; for example, "Spain" comes
            // before "France".
            return o2.name.compareTo(o1.name);
        }
    }

    @Override
    public ArrayList<CountriesListActivity.CountryItem> loadInBackground()
    {
        ArrayList<CountriesListActivity.CountryItem> countryItems = new ArrayList<>();
        Set<String> regionCodes = PhoneNumberUtil.getInstance().getSupportedRegions();

        for(String regionCode : regionCodes)
        {
            CountriesListActivity.CountryItem countryItem = new CountriesListActivity.CountryItem();
            String countryName = getCountryName(regionCode);
            countryItem.name = countryName;
            // The dialling code is a plain number without the plus sign, for example 49 for "DE".
            countryItem.dialCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode);
            countryItem.nick = regionCode;
            countryItems.add(countryItem);
        }
        Collections.sort(countryItems, new CountryComparator());
        return countryItems;
    }
}
