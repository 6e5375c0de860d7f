// Stand-in for the Data Layer's NodeClient (see Wearable): no watch is connected until one is
// connected with connectWatch.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NodeClient {
    private final Map<String, Node> connected = new LinkedHashMap<>();

    public synchronized Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(new ArrayList<>(connected.values()));
    }

    public synchronized Node connectWatch(String id, String displayName) {
        Node node = new Node(id, displayName);
        connected.put(id, node);
        return node;
    }

    synchronized Node find(String id) {
        return connected.get(id);
    }
}
