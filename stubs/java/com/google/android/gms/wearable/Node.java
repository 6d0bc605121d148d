/*
 * Stand-in for the Wear message layer's Node (not served here): one of the two devices.
 */
package com.google.android.gms.wearable;

public class Node {
    private final String mId;
    private final String mDisplayName;

    Node(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
