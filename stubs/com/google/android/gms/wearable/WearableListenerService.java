// Stand-in for the Data Layer's WearableListenerService (see Wearable): Play services binds it
// through its MESSAGE_RECEIVED filter and hands it each message from a watch.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
