// Stand-in for WebRTC's DataChannel (plain; no device, codec or network).
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel joined to the one of the same label on the peer connection it is connected to (in
 * this process): what one sends reaches the other's observers on the main looper.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String label;
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private volatile State state = State.CONNECTING;
    private DataChannel partner;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return 0;
    }

    public void registerObserver(Observer observer) {
        observers.add(observer);
    }

    public void unregisterObserver() {
        observers.clear();
    }

    /** Returns false unless the channel is open. */
    public boolean send(Buffer buffer) {
        DataChannel to = partner;
        if (state != State.OPEN || to == null) return false;
        ByteBuffer source = buffer.data.duplicate();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        boolean binary = buffer.binary;
        MAIN.post(() -> {
            if (to.state != State.OPEN) return;
            for (Observer observer : to.observers) observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        });
        return true;
    }

    public void close() {
        DataChannel other = partner;
        setState(State.CLOSED);
        if (other != null) other.setState(State.CLOSED);
    }

    public void dispose() {
        close();
    }

    static void join(DataChannel a, DataChannel b) {
        a.partner = b;
        b.partner = a;
        a.setState(State.OPEN);
        b.setState(State.OPEN);
    }

    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        MAIN.post(() -> {
            for (Observer observer : observers) observer.onStateChange();
        });
    }
}
