/*
 * Stand-in for the Wear message layer's WearableListenerService (not served here): while it runs,
 * it gets the messages sent to the phone's node and hears of a watch that connects.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class WearableListenerService extends Service implements MessageApi.MessageListener {
    static final List<WearableListenerService> RUNNING = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING.add(this);
    }

    @Override
    public void onDestroy() {
        RUNNING.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
