package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.CountriesListActivity;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.RegisterActivityPRE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** From registration, the country list filters by a typed name and returns the dial code. */
@RunWith(RobolectricTestRunner.class)
public class CountryPickTest {

    static SearchView findSearchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void filtersByTypedNameAndReturnsDialCode() {
        RegisterActivityPRE register = Robolectric.buildActivity(RegisterActivityPRE.class).setup().get();
        register.findViewById(R.id.countryButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(CountriesListActivity.class.getName(), pick.intent.getComponent().getClassName());

        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class, pick.intent).setup().get();
        RecyclerView list = countries.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 200, 10000));

        findSearchView(countries.findViewById(R.id.toolbar)).setQuery("FRAN", true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("France", ((TextView) row.findViewById(R.id.countryName)).getText().toString());
        assertEquals("+33", ((TextView) row.findViewById(R.id.countryCode)).getText().toString());
        row.performClick();

        assertTrue(countries.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countries).getResultCode());
        shadowOf(register).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("+33 France", ((Button) register.findViewById(R.id.countryButton)).getText().toString());
    }

    /** Typing narrows the list at once, and clearing the text brings every country back. */
    @Test
    public void typingFiltersAndClearingRestoresTheList() {
        CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class).setup().get();
        RecyclerView list = countries.findViewById(R.id.rView);
        assertTrue(AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() > 200, 10000));
        int all = list.getAdapter().getItemCount();

        SearchView search = findSearchView(countries.findViewById(R.id.toolbar));
        search.setQuery("FRAN", false);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setQuery("", false);
        assertEquals(all, list.getAdapter().getItemCount());
    }
}
