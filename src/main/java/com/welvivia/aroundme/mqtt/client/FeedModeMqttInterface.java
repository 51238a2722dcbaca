package com.welvivia.aroundme.mqtt.client;

import android.content.Context;

/**
 * The feed-mode channel of one user, opened when a post is shared.
 */
public class FeedModeMqttInterface {
    final Context context;
    final String userId;

    public FeedModeMqttInterface(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }
}
