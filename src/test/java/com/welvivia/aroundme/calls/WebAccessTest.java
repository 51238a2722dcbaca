package com.welvivia.aroundme.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.data.LocalDatabase;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** A browser (played here) asks for a web session and reads the chat list over the data channel. */
@RunWith(RobolectricTestRunner.class)
public class WebAccessTest {
    final CallTestSupport support = new CallTestSupport();

    @After
    public void close() {
        support.close();
    }

    @Test
    public void acceptedSessionAnswersAChatListRequest() throws Exception {
        support.contact("bob", "Bob");
        GroupChatData chat = new GroupChatData();
        chat.userid = "bob";
        chat.msg = "hello from bob";
        chat.sender = 1;
        chat.timestamp = System.currentTimeMillis();
        LocalDatabase.insertChat(support.app, chat, null);
        support.app.startService(new Intent(support.app, MainServiceThread.class));
        support.deliverStartedServices();

        // The browser asks for a session and the phone accepts it.
        DatabaseReference session = FirebaseDatabase.getInstance().getReference("around_web").child(support.me).child("key1");
        session.setValue(Collections.singletonMap("status", "DIALING"));
        String sessionPath = "around_web/" + support.me + "/key1";
        assertTrue(support.until(() -> "ACCEPTED".equals(CallTestSupport.value(sessionPath + "/status"))));

        // The browser offers with a data channel; the phone answers.
        List<DataChannel> unused = new ArrayList<>();
        PeerConnection browser = CallTestSupport.peer(session.child("offer"), unused);
        DataChannel channel = browser.createDataChannel("web", new DataChannel.Init());
        List<JSONObject> received = new ArrayList<>();
        channel.registerObserver(new DataChannel.Observer() {
            public void onBufferedAmountChange(long previous) { }
            public void onStateChange() { }
            public void onMessage(DataChannel.Buffer buffer) {
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                try {
                    received.add(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        CallTestSupport.describe(browser, true, null, session.child("offer"));
        assertTrue(support.until(() -> CallTestSupport.value(sessionPath + "/answer/sdp") != null
                && CallTestSupport.value(sessionPath + "/answer/ice") != null));
        browser.setRemoteDescription(new org.webrtc.SdpObserver() {
            public void onCreateSuccess(SessionDescription description) { }
            public void onSetSuccess() { }
            public void onCreateFailure(String error) { }
            public void onSetFailure(String error) { }
        }, new SessionDescription(SessionDescription.Type.ANSWER, (String) CallTestSupport.value(sessionPath + "/answer/sdp")));
        CallTestSupport.addCandidate(browser, sessionPath + "/answer/ice");
        assertTrue(support.until(() -> channel.state() == DataChannel.State.OPEN));

        JSONObject request = new JSONObject().put("request_type", "GET_CHATLIST");
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(request.toString().getBytes(StandardCharsets.UTF_8)), true));
        assertTrue(support.until(() -> !received.isEmpty()));
        assertEquals("PUT_CHATLIST", received.get(0).getString("request_type"));
        JSONArray chats = received.get(0).getJSONArray("data");
        assertEquals(1, chats.length());
        assertEquals("hello from bob", chats.getJSONObject(0).getJSONObject("chatData").getString("msg"));

        // An empty file from the browser leaves the next request answered.
        JSONObject emptyFile = new JSONObject().put("request_type", "STARTING_FILE_TRANSFER").put("fileName", "empty.txt").put("fileSize", 0);
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(emptyFile.toString().getBytes(StandardCharsets.UTF_8)), true));
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(request.toString().getBytes(StandardCharsets.UTF_8)), true));
        assertTrue(support.until(() -> received.size() > 1));
        assertEquals("PUT_CHATLIST", received.get(1).getString("request_type"));
        assertEquals("CONNECTED", com.welvivia.aroundme.WebRTC.AroundWeb.WebAccess_Service.state.toString());
    }
}
