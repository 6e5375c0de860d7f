/*
 * Connects a watch node through the Wearable node client and checks what reaches it: the data item
 * at SYNC_PATH, direct-sync messages, and test notifications. fromWatch plays the other direction.
 * It resolves the MESSAGE_RECEIVED service from the manifest, creates it and passes it a
 * MessageEvent. Each test then reads back the preferences, the placed widgets, the WebView's last
 * evaluated script and the watch's received messages. Calls on the bridge or the service post work
 * to the main looper, so each step is followed by AppHost.idle(0).
 */
package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The watch, connected to the Data Layer stand-in, and its messages to the phone. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) gives index 0 and Saturday (7)
     * gives index 6.
     */
    private static final String[] DAY_NAMES = {"יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "שבת"};
    private final SharedPreferences prefs = AppHost.prefs();

    private static DataMap watchData() {
        return Wearable.getDataClient(AppHost.context()).getItem(WearSyncManager.SYNC_PATH).getDataMap();
    }

    private static JSONObject payload(MessageEvent message) throws Exception {
        // Each message body is a UTF-8 JSON object.
        return new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
    }

    /** Hands a message from the watch to the service that the manifest registers for it, as the Data Layer does. */
    @SuppressWarnings("unchecked")
    private static void fromWatch(Node watch, String path, String data) throws Exception {
        // The intent carries the watch id and the path in a wear URI and is limited to this
        // package, so resolveService finds the service that the manifest registers for that
        // action.
        Intent received = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://" + watch.getId() + path))
                .setPackage(AppHost.context().getPackageName());
        ResolveInfo service = AppHost.context().getPackageManager().resolveService(received, 0);
        Class<? extends WearableListenerService> type = (Class<? extends WearableListenerService>) Class.forName(service.serviceInfo.name);
        // The service is created through Robolectric so its onCreate runs, and then the message is
        // delivered to it directly.
        Robolectric.buildService(type, received).create().get()
                .onMessageReceived(new MessageEvent(path, watch.getId(), data.getBytes(StandardCharsets.UTF_8)));
        AppHost.idle(0);
    }

    @Test
    public void syncAllToWatchWritesTheDataItemAndMessagesEachWatch() throws Exception {
        MainActivity.SemesteroWidgetBridge bridge = AppHost.bridge(AppHost.launch().get());
        // Before any sync, the item already holds the defaults that launch wrote: a GPA of 0.0 and
        // the initial-state badge.
        assertEquals("0.0", watchData().get("gpa_current"));
        assertEquals("✨ מצב התחלתי", watchData().get("gpa_badge"));
        prefs.edit().putString("class_title", "מכניקה").putString("task_1", "תרגיל 3").putBoolean("task_1_done", true)
                .putString("gpa_current", "91.5").putString("sched_sun", "אינפי 1").apply();
        // With no watch connected, the sync still writes the data item.
        bridge.syncAllToWatch();
        AppHost.idle(0);
        assertEquals("מכניקה", watchData().get("class_title"));

        Node watch = Wearable.getNodeClient(AppHost.context()).connectWatch("watch-1", "Galaxy Watch");
        bridge.syncAllToWatch();
        AppHost.idle(0);

        DataMap data = watchData();
        // The expected day comes from the same clock at test time, so day_index and day_name must
        // match whatever today is.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(Integer.valueOf(today), data.get("day_index"));
        assertEquals(DAY_NAMES[today], data.get("day_name"));
        assertEquals("תרגיל 3", data.get("task_1"));
        assertEquals(Boolean.TRUE, data.get("task_1_done"));
        assertEquals("91.5", data.get("gpa_current"));
        assertEquals("אינפי 1", data.get("sched_sun"));
        List<MessageEvent> received = watch.getReceivedMessages();
        // One sync must send exactly one direct-sync message to the single connected watch.
        assertEquals(1, received.size());
        assertEquals(WearSyncManager.PATH_DIRECT_SYNC, received.get(0).getPath());
        JSONObject direct = payload(received.get(0));
        assertEquals("מכניקה", direct.getString("class_title"));
        // The message and the data item must carry the same timestamp, so both come from one
        // snapshot.
        assertEquals(data.<Long>get("timestamp").longValue(), direct.getLong("timestamp"));
    }

    @Test
    public void testNotificationReachesEachWatchWithDefaultsForEmptyText() throws Exception {
        MainActivity.SemesteroWidgetBridge bridge = AppHost.bridge(AppHost.launch().get());
        Node watch = Wearable.getNodeClient(AppHost.context()).connectWatch("watch-1", "Galaxy Watch");

        bridge.sendTestNotificationToWatch("שיעור בעוד 5 דק׳", "אולמן 506");
        // An empty title and a null message are each replaced by fixed default texts. The second
        // received message holds them.
        bridge.sendTestNotificationToWatch("", null);
        AppHost.idle(0);

        List<MessageEvent> received = watch.getReceivedMessages();
        assertEquals(WearSyncManager.PATH_TRIGGER_NOTIFICATION, received.get(0).getPath());
        assertEquals("שיעור בעוד 5 דק׳", payload(received.get(0)).getString("title"));
        assertEquals("אולמן 506", payload(received.get(0)).getString("message"));
        assertEquals("🎓 סמסטרו ME • בדיקת התראה", payload(received.get(1)).getString("title"));
        assertEquals("📍 אולמן 506 • משוואות דיפרנציאליות (בעוד 10 דק׳)", payload(received.get(1)).getString("message"));
    }

    @Test
    public void requestSyncRepliesToTheWatchRefreshesTheWebAppAndSyncsAll() throws Exception {
        MainActivity activity = AppHost.launch().get();
        Node watch = Wearable.getNodeClient(AppHost.context()).connectWatch("watch-1", "Galaxy Watch");
        prefs.edit().putString("class_title", "מכניקה").apply();

        // A request_sync message with an empty body must reach the web app and the watch.
        fromWatch(watch, "/semestero/request_sync", "");

        // The WebView must be asked to run syncNativeAndroidWidgets().
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains("syncNativeAndroidWidgets()"));
        List<MessageEvent> received = watch.getReceivedMessages();
        // Two direct-sync messages are expected, and both carry the stored class title.
        assertEquals(2, received.size());
        for (MessageEvent message : received) {
            assertEquals(WearSyncManager.PATH_DIRECT_SYNC, message.getPath());
            assertEquals("מכניקה", payload(message).getString("class_title"));
        }
        assertEquals("מכניקה", watchData().get("class_title"));
    }

    @Test
    public void completeTaskSetsTheSlotRecordsTheIdAndSyncsBack() throws Exception {
        MainActivity activity = AppHost.launch().get();
        Node watch = Wearable.getNodeClient(AppHost.context()).connectWatch("watch-1", "Galaxy Watch");
        prefs.edit().putString("task_2", "דוח מעבדה").putString("task_2_id", "task-42").apply();
        View widget = AppHost.widget(AppHost.place(SemesteroTasksExamWidget.class));

        // The message "task-42:1:2" must mark task_2 done, record task-42 for the web app, redraw
        // the tick on the widget and send the updated state back to the watch.
        fromWatch(watch, "/semestero/complete_task", "task-42:1:2");
        assertTrue(prefs.getBoolean("task_2_done", false));
        assertEquals("task-42", prefs.getString("completed_from_widget_ids", null));
        assertEquals("✓", AppHost.text(widget, R.id.btn_complete_task_2));
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
                .contains("markTaskCompletedById(\"task-42\", true)"));
        assertTrue(payload(watch.getReceivedMessages().get(0)).getBoolean("task_2_done"));

        // The two-field "2:0" clears slot 2. The id sent to the web app is the one stored under
        // task_2_id, and it is removed from the recorded ids.
        fromWatch(watch, "/semestero/complete_task", "2:0");
        assertFalse(prefs.getBoolean("task_2_done", true));
        assertEquals("", prefs.getString("completed_from_widget_ids", null));
        assertEquals("○", AppHost.text(widget, R.id.btn_complete_task_2));
        assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
                .contains("markTaskCompletedById(\"task-42\", false)"));

        // Without a third field, "task-42:1" marks slot 1 done. The third message received is the
        // sync sent after this step.
        fromWatch(watch, "/semestero/complete_task", "task-42:1");
        assertTrue(prefs.getBoolean("task_1_done", false));
        assertEquals("task-42", prefs.getString("completed_from_widget_ids", null));
        assertTrue(payload(watch.getReceivedMessages().get(2)).getBoolean("task_1_done"));
    }
}
