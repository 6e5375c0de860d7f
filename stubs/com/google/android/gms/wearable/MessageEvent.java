// Stand-in for a Data Layer message (see Wearable).
package com.google.android.gms.wearable;

/**
 * A class here; in Play services MessageEvent is an interface.
 */
public class MessageEvent {
    private final String path;
    private final String sourceNodeId;
    private final byte[] data;

    public MessageEvent(String path, String sourceNodeId, byte[] data) {
        this.path = path;
        this.sourceNodeId = sourceNodeId;
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public byte[] getData() {
        return data;
    }
}
