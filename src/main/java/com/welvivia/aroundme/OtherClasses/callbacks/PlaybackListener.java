/*
 * Callback contract for playback start, stop and finish, and for a seek with a long value.
 */
package com.welvivia.aroundme.OtherClasses.callbacks;

public interface PlaybackListener {

    void onStart();

    void onStop();

    void onSeek(long i);

    void onFinish();
}
