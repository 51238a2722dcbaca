package com.welvivia.aroundme.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_Service;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** A call placed from a contact's call screen, answered by the callee (played here). */
@RunWith(RobolectricTestRunner.class)
public class PlaceCallTest {
    final CallTestSupport support = new CallTestSupport();

    @After
    public void close() {
        support.close();
    }

    @Test
    public void voiceCallFromCallScreenWritesOfferAndConnectsOnAnswer() {
        support.contact("bob", "Bob");

        WebCall_UserProfile profile = Robolectric.buildActivity(WebCall_UserProfile.class,
                new Intent(support.app, WebCall_UserProfile.class).putExtra("userid", "bob")).setup().get();
        shadowOf(profile).clickMenuItem(R.id.action_voice_call);
        Intent callScreen = shadowOf(profile).getNextStartedActivity();
        assertEquals(WebCallActivity.class.getName(), callScreen.getComponent().getClassName());
        ActivityController<WebCallActivity> controller = Robolectric.buildActivity(WebCallActivity.class, callScreen).setup();
        WebCallActivity screen = controller.get();

        // The caller publishes the call under the callee's node, dialing.
        assertTrue(support.until(() -> CallTestSupport.read("web_call/bob").getChildrenCount() == 1));
        DataSnapshot call = CallTestSupport.read("web_call/bob").getChildren().iterator().next();
        assertEquals(support.me, call.child("userid").getValue());
        assertEquals(false, call.child("videosender").getValue());
        assertEquals("DIALING", call.child("status_sender").getValue());
        assertEquals(WebCall_Service.CallState.DIALING, WebCall_Service.callState);

        // The callee answers; the caller then writes its offer there.
        DatabaseReference callRef = FirebaseDatabase.getInstance().getReference("web_call/bob").child(call.getKey());
        callRef.child("status_receiver").setValue("ANSWERED");
        String offerPath = "web_call/bob/" + call.getKey() + "/offer/sdp";
        assertTrue(support.until(() -> CallTestSupport.value(offerPath) != null));

        // The callee's peer answers the offer through the same node.
        PeerConnection callee = CallTestSupport.peer(callRef.child("answer"), new ArrayList<>());
        CallTestSupport.describe(callee, false, new SessionDescription(SessionDescription.Type.OFFER,
                (String) CallTestSupport.value(offerPath)), callRef.child("answer"));
        // Each of the caller's three ICE candidates stays, under its own key, for the callee to read.
        List<String> candidates = new ArrayList<>();
        assertTrue(support.until(() -> {
            candidates.clear();
            for (DataSnapshot child : CallTestSupport.read("web_call/bob/" + call.getKey() + "/offer").getChildren())
                if (child.hasChild("candidate")) candidates.add(child.getKey());
            return candidates.size() == 3;
        }));
        CallTestSupport.addCandidate(callee, "web_call/bob/" + call.getKey() + "/offer/" + candidates.get(0));

        assertTrue(support.until(() -> WebCall_Service.callState == WebCall_Service.CallState.CONNECTED));
        assertEquals("CONNECTED", CallTestSupport.value("web_call/bob/" + call.getKey() + "/status_sender"));
        assertEquals(screen.getString(R.string.connected), ((TextView) screen.findViewById(R.id.status_Text_View)).getText().toString());
        controller.pause().stop().destroy();
    }
}
