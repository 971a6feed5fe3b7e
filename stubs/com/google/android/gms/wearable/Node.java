// Stand-in for Google Play services' Wearable Node: a device connected over the data layer.
package com.google.android.gms.wearable;

public final class Node {
    private final String id, displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
