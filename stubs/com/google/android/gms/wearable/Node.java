// Stand-in for a Data Layer node (see Wearable): a connected watch, which keeps the messages that
// it received.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.List;

public class Node {
    private final String id;
    private final String displayName;
    private final List<MessageEvent> received = new ArrayList<>();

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

    public synchronized List<MessageEvent> getReceivedMessages() {
        return new ArrayList<>(received);
    }

    synchronized void receive(MessageEvent event) {
        received.add(event);
    }
}
