package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;

/**
 * Hosts LocationsFragment full screen. With the "selection" extra a tapped place comes back as the
 * "location" extra (a LocationData) with RESULT_OK; "singlelocation" with "singleloc" (a
 * Location) shows that one place.
 */
public class LocationsWindowActivity_New extends androidx.appcompat.app.AppCompatActivity {

    LocationsFragment locationsFragment;

    public void returnResult(LocationData location) {
        Intent result = new Intent();
        result.putExtra("location", location);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_window_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.locations_window_title);
        }
        if (savedInstanceState == null) {
            locationsFragment = new LocationsFragment();
            Bundle args = new Bundle();
            args.putBoolean("selectionActivity", getIntent().getBooleanExtra("selection", false));
            args.putBoolean("singlelocation", getIntent().getBooleanExtra("singlelocation", false));
            args.putParcelable("singleloc", getIntent().getParcelableExtra("singleloc"));
            args.putBoolean("fullScreenContext", true);
            locationsFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.locationsContainer, locationsFragment).commit();
        } else {
            locationsFragment = (LocationsFragment) getSupportFragmentManager().findFragmentById(R.id.locationsContainer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (locationsFragment != null && locationsFragment.collapseBottomSheetIfExpanded())
            return;
        super.onBackPressed();
    }
}
