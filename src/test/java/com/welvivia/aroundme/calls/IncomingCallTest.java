package com.welvivia.aroundme.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.WebRTC.AroundCall.CallDataStore;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** A call offered at web_call/{me} while the app's background service runs. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    CallTestSupport support;

    @After
    public void close() {
        support.close();
    }

    @Before
    public void ringing() {
        support = new CallTestSupport();
        support.contact("bob", "Bob");
        support.contact("carol", "Carol");
        support.app.startService(new Intent(support.app, MainServiceThread.class));
        support.deliverStartedServices();
        offer("call1", "bob");
        assertTrue(support.until(() -> "RINGING".equals(status("call1"))));
        assertEquals(WebCall_Service.CallState.RINGING, WebCall_Service.callState);
    }

    void offer(String callId, String from) {
        Map<String, Object> call = new HashMap<>();
        call.put("userid", from);
        call.put("videosender", false);
        call.put("isIncognito", false);
        call.put("status_sender", "DIALING");
        call.put("timestamp", System.currentTimeMillis());
        FirebaseDatabase.getInstance().getReference("web_call").child(support.me).child(callId).setValue(call);
    }

    String status(String callId) {
        return (String) CallTestSupport.value("web_call/" + support.me + "/" + callId + "/status_receiver");
    }

    PendingIntent action(int index) {
        Notification ringing = shadowOf(support.services.get(WebCall_Service.class.getName())).getLastForegroundNotification();
        return ringing.actions[index].actionIntent;
    }

    @Test
    public void answeredFromTheRingingNotification() {
        Intent answer = shadowOf(action(0)).getSavedIntent();
        assertEquals("ANSWER_CALL_INCOMING2", answer.getAction());
        ActivityController<WebCallActivity> screen = Robolectric.buildActivity(WebCallActivity.class, answer).setup();
        assertTrue(support.until(() -> "ANSWERED".equals(status("call1"))));
        assertEquals(WebCall_Service.CallState.CONNECTING, WebCall_Service.callState);
        // Its call-event receiver is static app-wide state; gone with the screen, it rings no later test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aCallEndedWhileRingingStopsTheShakingButtons() {
        // frames wait for the clock, or idling never ends while the answer buttons shake
        ShadowChoreographer.setPaused(true);
        ActivityController<WebCallActivity> screen = Robolectric.buildActivity(WebCallActivity.class, new Intent(support.app, WebCallActivity.class)).setup();
        assertTrue(ValueAnimator.getCurrentAnimationsCount() > 0);
        FirebaseDatabase.getInstance().getReference("web_call").child(support.me).child("call1").child("status_sender").setValue("CALL_ENDED");
        for (int i = 0; i < 100 && !screen.get().isFinishing(); i++) {
            support.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount());
    }

    @Test
    public void declinedFromTheRingingNotification() throws Exception {
        action(1).send();
        assertTrue(support.until(() -> "CALL_ENDED".equals(status("call1"))));
        assertEquals(WebCall_Service.CallState.IDLE, WebCall_Service.callState);
    }

    @Test
    public void aSecondCallFindsTheLineBusy() {
        offer("call2", "carol");
        assertTrue(support.until(() -> "RECEIVER_BUSY".equals(status("call2"))));
        assertEquals("bob", WebCall_Service.remoteUserId);
    }

    @Test
    public void anUnansweredCallLeavesAMissedCallNotificationAndALogRow() {
        FirebaseDatabase.getInstance().getReference("web_call").child(support.me).child("call1").child("status_sender").setValue("CALL_ENDED");
        NotificationManager notifications = (NotificationManager) support.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(support.until(() -> CallDataStore.getCallsForUser(support.app, "bob").size() == 1));
        String missed = support.app.getResources().getQuantityString(R.plurals.missed_calls, 1, 1);
        assertTrue(support.until(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> missed.equals(String.valueOf(n.extras.get(Notification.EXTRA_TEXT))))));
        assertEquals(1, CallDataStore.getCallsForUser(support.app, "bob").get(0).call_status);
    }
}
