// Stand-in for Google Play services' Wearable Data Layer, which needs a paired watch and Play
// services and can't run here. It works in memory: one Data Layer per running application.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static Context application;
    private static DataClient dataClient;
    private static NodeClient nodeClient;
    private static MessageClient messageClient;

    private static synchronized void attach(Context context) {
        Context app = context.getApplicationContext();
        if (app != application) {
            application = app;
            dataClient = new DataClient();
            nodeClient = new NodeClient();
            messageClient = new MessageClient(nodeClient);
        }
    }

    public static DataClient getDataClient(Context context) {
        attach(context);
        return dataClient;
    }

    public static MessageClient getMessageClient(Context context) {
        attach(context);
        return messageClient;
    }

    public static NodeClient getNodeClient(Context context) {
        attach(context);
        return nodeClient;
    }
}
