/*
 * Shows an ExploreFragment full screen in the mode passed as the activity_status extra, either
 * trending tags or trending feeds. onCreate passes that mode to the fragment in its arguments,
 * puts the fragment into the linearlay container and titles the toolbar to match. The settings
 * menu item opens ProfileSettings for the signed-in user, and online status is on from onStart to
 * onStop.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.feed.ExploreFragment;
import com.welvivia.aroundme.util.MessageFormatter;

public class ExploreFullScreenActivity extends androidx.appcompat.app.AppCompatActivity {
    public enum ExploreType {
        UNDEFINED,
        TRENDING_TAGS,
        TRENDING_FEEDS
    }

    /**
     * Overwritten in onCreate by the extra. If the extra is absent the value becomes null, which
     * matches neither branch of updateActionBarTitle, so no title is set.
     */
    ExploreType activityStatus = ExploreType.UNDEFINED;

    ExploreFragment fragment;

    /**
     * UNDEFINED or null leaves the toolbar title as it is. The two titles differ only in text and
     * in the flag passed to applyMarkdownSpans.
     */
    void updateActionBarTitle() {
        if (activityStatus == ExploreType.TRENDING_TAGS)
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "#trending", false));
        else if (activityStatus == ExploreType.TRENDING_FEEDS)
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "Trending posts", true));
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityStatus = (ExploreType) getIntent().getSerializableExtra("activity_status");

        setContentView(R.layout.activity_explore_full);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        fragment = new ExploreFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("activity_status", activityStatus);

        fragment.setArguments(bundle);


        // Using replace rather than add means the container holds only this fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.linearlay, fragment);
        ft.commit();


        updateActionBarTitle();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // Opens settings for the current Firebase user's id. Every other item goes to the default
        // handling.
        if (id == R.id.action_settings) {
            Intent intent=new Intent(getApplicationContext(),ProfileSettings.class);
            intent.putExtra("userid",TabbedActivity.getFirebaseUser().getUid());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Online from onStart to onStop, so the status follows visibility rather than focus.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {

        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }
}
