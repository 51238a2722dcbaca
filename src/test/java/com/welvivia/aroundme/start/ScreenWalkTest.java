package com.welvivia.aroundme.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.CountriesListActivity;
import com.welvivia.aroundme.PeopleNearYou;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.SetProfile;
import com.welvivia.aroundme.TabbedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The screens within three touches of the start, on a phone of 360 by 740 dp: each control and text
 * that shows has a size, lies on the screen and is the one a touch at its centre reaches; the walk
 * itself goes by touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {

    @Test
    public void screensNearTheStartAreUsableByTouch() throws Exception {
        AppTestSupport.newProcess();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8566);
        here.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity register = next(Robolectric.buildActivity(TabbedActivity.class).setup().get(), null);
        usable(register);
        tap(register.findViewById(R.id.countryButton));
        usable(next(register, CountriesListActivity.class));
        ((EditText) register.findViewById(R.id.phoneEdit)).setText("201 555 0123");
        tap(register.findViewById(R.id.nextButton));

        Activity setProfile = next(register, SetProfile.class);
        AppTestSupport.idleUntil(() -> false, 1000);
        usable(setProfile);
        ((EditText) setProfile.findViewById(R.id.profilenametext)).setText("Ann Lee");
        tap(setProfile.findViewById(R.id.completeButton));
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(setProfile).peekNextStartedActivity() != null, 10000));

        Activity home = next(setProfile, TabbedActivity.class);
        TabLayout tabs = home.findViewById(R.id.tabs);
        ViewPager pager = home.findViewById(R.id.container);
        for (int tab = tabs.getTabCount() - 1; tab >= 0; tab--) {
            tap(tabs.getTabAt(tab).view);
            assertEquals(tab, pager.getCurrentItem());
            usable(home);
            if (tab == TabbedActivity.feedsTab) {
                tap(home.findViewById(R.id.filter_chip));
                Dialog filter = ShadowDialog.getLatestDialog();
                check(filter.getWindow().getDecorView(), filter.getWindow().getDecorView(), false, "feed filter");
                filter.dismiss();
            }
            if (tab == TabbedActivity.nearbyTab || tab == TabbedActivity.chatsTab) {
                tap(home.findViewById(R.id.fab));
                usable(next(home, tab == TabbedActivity.chatsTab ? ChatForwardActivity.class : PeopleNearYou.class));
            }
        }
        AppTestSupport.settle();
    }

    /** Opens the activity the last one started, as the system would; with a class, checks it is that one. */
    static Activity next(Activity from, Class<? extends Activity> expected) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened nothing", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (expected != null) assertEquals(expected, type);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        AppTestSupport.idleUntil(() -> false, 300);
        return activity;
    }

    /** A touch at the view's centre, through the window, once it is sure to reach the view. */
    static void tap(View view) {
        reached(view);
        Rect r = rect(view);
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // a drawn frame ends the scrolls the touch started (a pager's turn to the tapped tab), as on a device
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        AppTestSupport.idleUntil(() -> false, 300);
    }

    static void usable(Activity activity) {
        View root = activity.getWindow().getDecorView();
        check(root, root, false, activity.getClass().getSimpleName());
    }

    /** Controls (clickable or editable) and shown texts and pictures; within lists only their size counts. */
    static void check(View view, View root, boolean inScroller, String screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean control = view.isClickable() && (!(view instanceof ViewGroup) || view.getId() != View.NO_ID) || view instanceof EditText;
        boolean shown = view instanceof TextView && ((TextView) view).getText().length() > 0 || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        String name = screen + ": " + view.getClass().getSimpleName() + (view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId()));
        if (control || shown) {
            if (view.getWidth() <= 0 || view.getHeight() <= 0) fail(name + " is 0 px");
            if (!inScroller && !rect(root).contains(rect(view))) fail(name + " is off the screen at " + rect(view));
            if (control && !inScroller) reached(view);
        }
        if (view instanceof ViewGroup) {
            boolean scroller = inScroller || view instanceof RecyclerView || view instanceof android.widget.ScrollView
                    || view instanceof androidx.core.widget.NestedScrollView || view instanceof android.widget.AbsListView;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // of a pager's pages only the shown one counts
                if (!(view instanceof ViewPager) || Rect.intersects(rect(child), rect(root))) check(child, root, scroller, screen);
            }
        }
    }

    /** Fails unless a touch at the view's centre lands on it, on a view inside it, or on the row that holds it. */
    static void reached(View view) {
        Rect r = rect(view);
        View hit = hit(view.getRootView(), (int) r.exactCenterX(), (int) r.exactCenterY());
        if (hit != view && !inside(hit, view) && !inside(view, hit))
            fail(view.getClass().getSimpleName() + " at " + r + " is covered by " + (hit == null ? "nothing that takes a touch" : hit.getClass().getSimpleName() + " at " + rect(hit)));
    }

    static boolean inside(View view, View parent) {
        if (view == null || parent == null) return false;
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) if (p == parent) return true;
        return false;
    }

    /** The view a touch at (x, y) goes to: the top-most child first (by elevation, then drawing order), else the group itself. */
    static View hit(View view, int x, int y) {
        if (view.getVisibility() != View.VISIBLE || !rect(view).contains(x, y)) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            View top = null;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = hit(group.getChildAt(i), x, y);
                if (found != null && (top == null || group.getChildAt(i).getZ() > topZ(group, top))) top = found;
            }
            if (top != null) return top;
        }
        return view.isClickable() || view.isLongClickable() || view instanceof EditText ? view : null;
    }

    static float topZ(ViewGroup group, View found) {
        View child = found;
        while (child.getParent() != group) child = (View) child.getParent();
        return child.getZ();
    }

    static Rect rect(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
