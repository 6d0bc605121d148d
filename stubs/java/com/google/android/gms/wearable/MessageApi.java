/*
 * Stand-in for the Wear message layer's MessageApi (not served here). Both devices live in this
 * process: a message to the phone's node reaches each running WearableListenerService, one to the
 * watch's node each listener added here, each on a background thread as from a real link.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private final List<MessageListener> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(GoogleApiClient client, MessageListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(GoogleApiClient client, MessageListener listener) {
        mListeners.remove(listener);
    }

    public void sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        boolean toPhone = Wearable.PHONE.getId().equals(nodeId);
        if (!toPhone && !Wearable.WATCH.getId().equals(nodeId)) {
            return;
        }
        final MessageEvent event = new MessageEvent(path, data, (toPhone ? Wearable.WATCH : Wearable.PHONE).getId());
        for (final MessageListener listener : toPhone ? WearableListenerService.RUNNING : mListeners) {
            new Thread("Wear message " + path) {
                @Override
                public void run() {
                    listener.onMessageReceived(event);
                }
            }.start();
        }
    }
}
