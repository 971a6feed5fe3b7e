// Stand-in for Google Play services' Wearable NodeClient: the one paired peer is always connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    static final Node PEER = new Node("peer", "Paired device");

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(List.of(PEER));
    }
}
