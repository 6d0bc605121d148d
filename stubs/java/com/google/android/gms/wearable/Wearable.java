/*
 * Stand-in for the Wear message layer's entry point (not served here): the two devices of this
 * process, the phone and the watch, and the APIs between them. A client connecting from anything but
 * a WearableListenerService is the watch, and is reported to the running listener services.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class Wearable {
    static final Node PHONE = new Node("phone", "Phone");
    static final Node WATCH = new Node("watch", "Watch");

    public static final NodeApi NodeApi = new NodeApi();
    public static final MessageApi MessageApi = new MessageApi();

    public static final Api API = new Api() {
        @Override
        protected void onConnected(Context context) {
            if (!(context instanceof WearableListenerService)) {
                for (final WearableListenerService service : WearableListenerService.RUNNING) {
                    new Thread("Wear peer connected") {
                        @Override
                        public void run() {
                            service.onPeerConnected(WATCH);
                        }
                    }.start();
                }
            }
        }
    };
}
