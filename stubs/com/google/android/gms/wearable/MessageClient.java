// Stand-in for the Data Layer's MessageClient (see Wearable): delivers to a connected watch and
// fails for a node that isn't connected.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    /** The node id that messages from this phone carry. */
    public static final String PHONE_NODE_ID = "phone";

    private final NodeClient nodes;
    private int nextRequestId = 1;

    MessageClient(NodeClient nodes) {
        this.nodes = nodes;
    }

    public synchronized Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        Node node = nodes.find(nodeId);
        if (node == null) {
            return Tasks.forException(new IllegalStateException("Node not connected: " + nodeId));
        }
        node.receive(new MessageEvent(path, PHONE_NODE_ID, data));
        return Tasks.forResult(nextRequestId++);
    }
}
