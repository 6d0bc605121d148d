/*
 * Stand-in for the Wear message layer's NodeApi (not served here): the watch sees the phone's node
 * while a WearableListenerService runs.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {

    public static final class GetConnectedNodesResult {
        private final List<Node> mNodes;

        GetConnectedNodesResult(List<Node> nodes) {
            mNodes = nodes;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        List<Node> nodes = WearableListenerService.RUNNING.isEmpty()
                ? Collections.<Node>emptyList() : Collections.singletonList(Wearable.PHONE);
        return new PendingResult<>(new GetConnectedNodesResult(nodes));
    }
}
