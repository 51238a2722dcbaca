/*
 * Hosts two child screens in one container and switches between them like tabs: a trending feed
 * (ExploreFragment, tag "11") and a hotspots list (LocationsFragment, tag "22"). Both live in the
 * child fragment manager and are hidden and shown rather than replaced, so each keeps its state
 * while the other is visible. selectTab is the single switching path, used by the view setup, the
 * two tab buttons and resetTab, and it ends by recolouring the tab labels. Leaving the view
 * removes both children so the next view starts fresh.
 */
package com.welvivia.aroundme.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.welvivia.aroundme.LocationsFragment;
import com.welvivia.aroundme.OtherClasses.callbacks.DimensionsListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.util.MessageFormatter;

public class ExploreContainerFragment extends Fragment implements View.OnClickListener {

    View rootView;
    ExploreFragment exploreFragment;
    LocationsFragment hotspotsFragment;

    View trendingButton;
    View hotspotsButton;
    TextView trendingText;
    TextView hotspotText;

    DimensionsListener tabListener;
    /**
     * The child that is currently shown. Null means nothing has been selected since the view was
     * created or since the last remove, and selectTab treats null as a signal to look both
     * children up again by tag.
     */
    Fragment currentFragment;

    public ExploreContainerFragment() {
        // Required empty public constructor
    }

    /**
     * Only hides the child, so it stays in the child fragment manager. Clearing currentFragment
     * makes the next selectTab find both children by tag and hide them before showing the
     * requested one.
     */
    public void removeCurrentFragment() {
        if (currentFragment != null) {
            FragmentManager manager = getChildFragmentManager();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.hide(currentFragment);
            transaction.commit();

            currentFragment = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the activity does not implement DimensionsListener, the cast exception is swallowed
        // and tabListener keeps its previous value.
        try {
            tabListener = (DimensionsListener) getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Compares against the buttons' view ids, so the buttons must already have been looked up
        // in onViewCreated. The hotspots tab passes -1 to updateFabVisibility, and the trending
        // tab passes nearbyTab. Both casts assume the host activity is a TabbedActivity.
        if (id == hotspotsButton.getId()) {
            selectTab(false);
            if (getActivity() != null) {
                ((TabbedActivity) getActivity()).updateFabVisibility(-1);
            }
        } else if (id == trendingButton.getId()) {
            selectTab(true);
            if (getActivity() != null) {
                ((TabbedActivity) getActivity()).updateFabVisibility(TabbedActivity.nearbyTab);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tabbed_explore_window, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because onViewCreated looks up the tab views through it instead of
        // through its own view parameter.
        rootView = inflater.inflate(R.layout.fragment_explore_container, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both children are removed in one transaction. commitAllowingStateLoss lets this run even
        // after the host's state has been saved. The fields are nulled so that selectTab creates
        // new children for the next view.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (hotspotsFragment != null) {
            transaction.remove(hotspotsFragment);
            hotspotsFragment = null;
        }

        if (exploreFragment != null) {
            transaction.remove(exploreFragment);
            exploreFragment = null;
        }
        transaction.commitAllowingStateLoss();

        currentFragment = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appBar);

        hotspotsButton = rootView.findViewById(R.id.hostspotsButton);
        trendingButton = rootView.findViewById(R.id.trendingButton);
        trendingText = rootView.findViewById(R.id.trendingText);
        hotspotText = rootView.findViewById(R.id.hotspotText);

        hotspotsButton.setOnClickListener(this);
        trendingButton.setOnClickListener(this);

        // Every new view starts on the trending feed tab.
        selectTab(true);

        setHasOptionsMenu(true);
    }

    /**
     * Hides the current child, then shows the requested one, creating and adding it on first use,
     * and commits everything in a single transaction. If the requested tab is already current, the
     * method returns before changing anything or restyling the tabs.
     */
    void selectTab(boolean selectFeed) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // With no current child, the children are fetched again by tag, which also picks up ones
        // the manager recreated itself. Both are hidden so that only the selected one ends up
        // visible.
        if (currentFragment == null) {
            exploreFragment = (ExploreFragment) manager.findFragmentByTag("11");
            hotspotsFragment = (LocationsFragment) manager.findFragmentByTag("22");
            if (exploreFragment != null) transaction.hide(exploreFragment);
            if (hotspotsFragment != null) transaction.hide(hotspotsFragment);
        }

        if (currentFragment != null) {
            if ((selectFeed && currentFragment instanceof ExploreFragment) ||
                    (!selectFeed && currentFragment instanceof LocationsFragment))
                return;

            transaction.hide(currentFragment);
        }

        // handle selection
        if (selectFeed) {
            // The child is added under its tag so that a later lookup by "11" can find it.
            if (exploreFragment == null) {
                exploreFragment = new ExploreFragment();
                transaction.add(R.id.fragmentTrendingSection, exploreFragment, "11");
            }
            transaction.show(exploreFragment);
            transaction.commitAllowingStateLoss();

            currentFragment = exploreFragment;
        } else {
            if (hotspotsFragment == null) {
                hotspotsFragment = new LocationsFragment();
                // These arguments configure the hotspots list for embedded use inside this tab,
                // not as a selection screen or in full screen.
                Bundle arg = new Bundle();
                arg.putBoolean("selectionActivity", false);
                arg.putBoolean("fullScreenContext", false);
                hotspotsFragment.setArguments(arg);

                transaction.add(R.id.fragmentTrendingSection, hotspotsFragment, "22");
            }
            transaction.show(hotspotsFragment);
            transaction.commitAllowingStateLoss();

            currentFragment = hotspotsFragment;
        }

        updateTabStyles();
    }

    /**
     * Colours the label and the compound drawable of the active tab with blue_500 and those of the
     * other tab with grey_400. When currentFragment is null, nothing is changed. getContext must
     * be non-null, so this only works while the fragment is attached.
     */
    void updateTabStyles() {
        if (currentFragment instanceof ExploreFragment) {
            trendingText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_500));
            MessageFormatter.tintCompoundDrawable(getContext(), trendingText, 0, R.color.blue_500);
            hotspotText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
            MessageFormatter.tintCompoundDrawable(getContext(), hotspotText, 0, R.color.grey_400);
        } else if (currentFragment instanceof LocationsFragment) {
            hotspotText.setTextColor(ContextCompat.getColor(getContext(), R.color.blue_500));
            MessageFormatter.tintCompoundDrawable(getContext(), hotspotText, 0, R.color.blue_500);
            trendingText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_400));
            MessageFormatter.tintCompoundDrawable(getContext(), trendingText, 0, R.color.grey_400);
        }
    }

    // external access

    public boolean handleBackPress() {
        // Always returns false, so this container never consumes a back press.
        return false;
    }

    /**
     * Only has a visible effect when no child is current. In that case it selects the feed tab. If
     * the feed is current, it calls selectTab(true), and if hotspots is current, it calls
     * selectTab(false). Both of those hit the early return.
     */
    public void resetTab() {
        selectTab(currentFragment == null || !(currentFragment instanceof LocationsFragment));
    }

}
