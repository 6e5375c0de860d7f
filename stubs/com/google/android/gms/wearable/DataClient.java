// Stand-in for the Data Layer's DataClient (see Wearable): keeps the last item put per path.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DataClient {
    private final Map<String, PutDataRequest> items = new HashMap<>();

    public synchronized Task<PutDataRequest> putDataItem(PutDataRequest request) {
        items.put(request.getPath(), request);
        return Tasks.forResult(request);
    }

    /** The item a watch would read at this path, or null when none was put. */
    public synchronized PutDataRequest getItem(String path) {
        return items.get(path);
    }
}
