package com.welvivia.aroundme.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A long press on the test screen's text says it worked. */
@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

    @Test
    public void longPressShowsWorked() {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.chatText).performLongClick());
        assertEquals("worked", ShadowToast.getTextOfLatestToast());
    }
}
