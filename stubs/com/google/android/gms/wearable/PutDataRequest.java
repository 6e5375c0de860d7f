// Stand-in for the Data Layer's PutDataRequest (see Wearable): a path and its DataMap.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /** Every item here reaches the watch at once, so urgency changes nothing. */
    public PutDataRequest setUrgent() {
        return this;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
