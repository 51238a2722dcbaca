/*
 * Hosts a pager of NotificationsFragment pages: either two tabs, notifications and requests, or a
 * single page when the intent's "soloActivity" extra is true. In that case the page is titled in
 * the toolbar, and its kind comes from "soloActivity_isRequest". The pager adapter builds each
 * page with a "requests" argument and records the last fragment it creates or restores in
 * notificationFragment, which the clear-all and mark-all-read menu actions act on. Every page
 * change shows a swipe hint that is hidden 2.5 seconds later, and the heartbeat is set online
 * while the screen is resumed.
 */
package com.welvivia.aroundme;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvivia.aroundme.OtherClasses.holders.AnimatedDecoratorHolder;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.CustomMakers.NotificationViewPager;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.feed.NotificationsFragment;

public class PopUp_Notification extends AppCompatActivity {
    private NotificationPagerAdapter pagerAdapter;
    private NotificationViewPager viewPager;
    TabLayout tabLayout;
    TextView toolbarText;

    private AnimatedDecoratorHolder hintTimer;

    NotificationsFragment notificationFragment;
    /**
     * Solo mode flag from the intent. soloRequest is read only in solo mode and otherwise stays
     * false, which is also the value deleteAll then receives.
     */
    boolean soloActivity;
    boolean soloRequest;

    TextView swipeInfo;

    /**
     * Reaches into the TabLayout's own view tree (the strip, then each tab view, then the tab's
     * second child as its title) to bold the first two tab titles. It needs both tabs to exist, so
     * onCreate calls it only in tab mode, after setupWithViewPager.
     */
    void boldTabTitles() {
        TextView landingPageTitle = (TextView) ((LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1);
        landingPageTitle.setTypeface(landingPageTitle.getTypeface(), Typeface.BOLD);
        TextView myPageTitle = (TextView) ((LinearLayout) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1)).getChildAt(1);
        myPageTitle.setTypeface(myPageTitle.getTypeface(), Typeface.BOLD);
    }

    /**
     * Page 0 asks the user to swipe right and any other page to swipe left; the hint is shown
     * again on each call and hidden 2500 ms later.
     */
    void updateSwipeHint() {
        if (viewPager.getCurrentItem() == 0) {
            swipeInfo.setText(R.string.swipe_right_to_dismiss);
        } else {
            swipeInfo.setText(R.string.swipe_left_to_dismiss);
        }
        hintTimer.show();
        hintTimer.hideAfterDelay(2500);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reapplies the decor view's current layout params through the window manager without
        // changing them.
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView
                .getLayoutParams();
        getWindowManager().updateViewLayout(decorView, lp);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless DimensionUtils.canGoBack allows it; the toolbar's up button
        // routes here too.
        if(DimensionUtils.canGoBack(this)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_notification);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());

        toolbarText = (TextView) findViewById(R.id.toolbarText);
        // Set up the ViewPager with the sections adapter.
        viewPager = (NotificationViewPager) findViewById(R.id.container);

        // The adapter is set before setupWithViewPager so the tabs can take their titles from
        // getPageTitle.
        viewPager.setAdapter(pagerAdapter);
        swipeInfo = (TextView) findViewById(R.id.swipeInfo);
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        soloActivity = getIntent().getBooleanExtra("soloActivity", false);

        if (soloActivity) {
            tabLayout.setVisibility(View.GONE);
            soloRequest = getIntent().getBooleanExtra("soloActivity_isRequest", false);

            toolbarText.setText(soloRequest ? R.string.requests : R.string.notification);
        } else {
            toolbar.setVisibility(View.GONE);
            tabLayout.setupWithViewPager(viewPager);
            boldTabTitles();
        }

        // The hint holder must exist before updateSwipeHint runs just below.
        hintTimer = new AnimatedDecoratorHolder(getApplicationContext(), swipeInfo);

        updateSwipeHint();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeHint();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_clear_all) {
            // notificationFragment is the last fragment created or restored by the pager adapter, so
            // these menu actions reach only that one.
            notificationFragment.deleteAll(this, soloRequest);
            return true;
        } else if (id == R.id.action_mark_all_as_read) {
            notificationFragment.markAllSeen(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    public class NotificationPagerAdapter extends FragmentPagerAdapter {

        public NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter calls getItem only for pages it has no fragment for and
            // otherwise reuses the existing one, so recording the fragment here also covers reused
            // pages.
            Object item = super.instantiateItem(container, position);
            notificationFragment = (NotificationsFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            // Solo mode shows one list; otherwise notifications and requests get a tab each.
            return getIntent().getBooleanExtra("soloActivity", false) ? 1 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles match the positions in getItem(): 0 notifications, 1 requests, anything else null.
            switch (position) {
                case 0:
                    return getApplicationContext().getString(R.string.notification);
                case 1:
                    return getApplicationContext().getString(R.string.requests);
                default:
                    break;
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call replaces notificationFragment with the new page's fragment before its
            // arguments are set.
            notificationFragment = new NotificationsFragment();
            switch (position) {
                case 0:
                    // In solo mode the single page shows requests or notifications according to
                    // soloRequest and is told it is solo; in tab mode page 0 shows notifications.
                    Bundle arg = new Bundle();
                    if (soloActivity) {
                        arg.putBoolean("requests", soloRequest);
                        arg.putBoolean("soloActivity", soloActivity);
                    } else {
                        arg.putBoolean("requests", false);
                    }
                    notificationFragment.setArguments(arg);
                    return notificationFragment;
                // Page 1 exists only in tab mode and always shows requests.
                case 1:
                    Bundle args = new Bundle();
                    args.putBoolean("requests", true);
                    notificationFragment.setArguments(args);
                    return notificationFragment;

                default:
                    break;
            }
            return null;
        }
    }

}
