/*
 * Gathers the app's widget state from shared preferences into one JSON snapshot and pushes it to
 * paired Wear OS devices. buildConsolidatedPayloadJson reads the preferences and the current date.
 * syncAllToWatch copies that JSON into a data item at SYNC_PATH and also sends the same JSON as a
 * message to each connected node on PATH_DIRECT_SYNC. Each per-area sync method funnels into
 * syncAllToWatch, so preferences must be written before it is called. sendTestNotificationToWatch
 * is separate and sends only a small title/message JSON on PATH_TRIGGER_NOTIFICATION.
 */
package com.dorreno.semestero;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class WearSyncManager {
    private static final String TAG = "WearSyncManager";
    public static final String SYNC_PATH = "/semestero/watch_sync";
    public static final String PATH_TRIGGER_NOTIFICATION = "/semestero/trigger_notification";
    public static final String PATH_DIRECT_SYNC = "/semestero/direct_sync";

    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY = 7, so
     * slot 0 is an unused filler.
     */
    private static final String[] HEBREW_DAYS = {
            "", "יום ראשון", "יום שני", "יום שלישי", "יום רביעי", "יום חמישי", "יום שישי", "שבת"
    };

    /**
     * Builds a JSON object containing all widget state data for the current date.
     */
    public static JSONObject buildConsolidatedPayloadJson(Context context) {
        JSONObject json = new JSONObject();
        if (context == null) return json;

        try {
            Calendar cal = Calendar.getInstance();
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            // The range check guards the array index, and any value outside 1 to 7 falls back to
            // the Sunday name.
            String dayName = (dayOfWeek >= Calendar.SUNDAY && dayOfWeek <= Calendar.SATURDAY)
                    ? HEBREW_DAYS[dayOfWeek]
                    : "יום ראשון";

            // SimpleDateFormat treats only ASCII letters as pattern letters, so the Hebrew prefix
            // letter is copied literally. MMMM gives the full month name in the Hebrew locale,
            // after the unpadded day number.
            SimpleDateFormat sdf = new SimpleDateFormat("d בMMMM", new Locale("he", "IL"));
            String dateStr = sdf.format(cal.getTime());

            // Zero-based day for the watch: Wednesday has DAY_OF_WEEK 4, giving day_index 3, while
            // day_name uses HEBREW_DAYS[4].
            json.put("day_index", dayOfWeek - Calendar.SUNDAY);
            json.put("day_name", dayName);
            json.put("date_formatted", dateStr);

            // 1. Class data
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            json.put("class_title", prefs.getString("class_title", "אין שיעורים קרובים היום"));
            json.put("class_time", prefs.getString("class_time", "--:--"));
            json.put("class_details", prefs.getString("class_details", "זמן מעולה לפרויקטים ולמידה"));
            json.put("class_lecturer", prefs.getString("class_lecturer", "סמסטרו ME"));
            json.put("class_status", prefs.getString("class_status", "חופשי"));
            // List data is passed on as the stored JSON text without parsing, with an empty array
            // text as default, so it reaches the watch as a string value.
            json.put("all_classes_json", prefs.getString("all_classes_json", "[]"));
            json.put("all_classes_count", prefs.getInt("all_classes_count", 0));

            // 2. Tasks / Exams
            json.put("exam_days", prefs.getString("exam_days", "--"));
            json.put("exam_title", prefs.getString("exam_title", "אין מבחנים קרובים"));
            json.put("exam_sub", prefs.getString("exam_sub", "תקופת לימודים שוטפת"));

            // Exactly three task slots are copied. Each slot defaults to an empty string and
            // false, so an unset slot is sent as blank and not done.
            json.put("task_1", prefs.getString("task_1", ""));
            json.put("task_1_id", prefs.getString("task_1_id", ""));
            json.put("task_1_done", prefs.getBoolean("task_1_done", false));

            json.put("task_2", prefs.getString("task_2", ""));
            json.put("task_2_id", prefs.getString("task_2_id", ""));
            json.put("task_2_done", prefs.getBoolean("task_2_done", false));

            json.put("task_3", prefs.getString("task_3", ""));
            json.put("task_3_id", prefs.getString("task_3_id", ""));
            json.put("task_3_done", prefs.getBoolean("task_3_done", false));

            json.put("tasks_summary", prefs.getString("tasks_summary", "כל המשימות הושלמו!"));
            json.put("all_tasks_json", prefs.getString("all_tasks_json", "[]"));

            // 3. GPA
            json.put("gpa_current", prefs.getString("gpa_current", "0.0"));
            json.put("gpa_badge", prefs.getString("gpa_badge", "✨ מצב התחלתי"));

            // 4. Timetable
            json.put("sched_total_hours", prefs.getString("sched_total_hours", ""));
            json.put("sched_sun", prefs.getString("sched_sun", ""));
            json.put("sched_mon", prefs.getString("sched_mon", ""));
            json.put("sched_tue", prefs.getString("sched_tue", ""));
            json.put("sched_wed", prefs.getString("sched_wed", ""));
            json.put("sched_thu", prefs.getString("sched_thu", ""));
            json.put("full_timetable_json", prefs.getString("full_timetable_json", "[]"));

            // Timestamp
            json.put("timestamp", System.currentTimeMillis());

        } catch (Exception e) {
            // If a stored value has a different type than the getter expects, SharedPreferences
            // throws ClassCastException. It is logged here, and the object is returned holding
            // only the keys put before the failure.
            Log.e(TAG, "Error building JSON payload: ", e);
        }
        return json;
    }

    /**
     * Synchronize all current widget states and preferences to the paired Wear device directly
     * using PutDataMapRequest and direct node MessageClient messaging.
     */
    public static void syncAllToWatch(Context context) {
        if (context == null) return;
        try {
            JSONObject payload = buildConsolidatedPayloadJson(context);

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create(SYNC_PATH);
            // Maps each JSON value onto the matching DataMap setter. Values from getInt and the
            // day index arrive as Integer and the timestamp as Long. Any other type would be
            // skipped without a log.
            Iterator<String> keys = payload.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object val = payload.get(key);
                if (val instanceof String) {
                    dataMapRequest.getDataMap().putString(key, (String) val);
                } else if (val instanceof Integer) {
                    dataMapRequest.getDataMap().putInt(key, (Integer) val);
                } else if (val instanceof Long) {
                    dataMapRequest.getDataMap().putLong(key, (Long) val);
                } else if (val instanceof Boolean) {
                    dataMapRequest.getDataMap().putBoolean(key, (Boolean) val);
                }
            }

            PutDataRequest request = dataMapRequest.asPutDataRequest();
            // Asks the Data Layer to deliver this item right away rather than batching it.
            request.setUrgent();
            Wearable.getDataClient(context).putDataItem(request)
                    .addOnSuccessListener(dataItem -> Log.d(TAG, "DataClient putDataItem successful"))
                    .addOnFailureListener(error -> Log.w(TAG, "DataClient putDataItem failed: " + error.getMessage()));

            // Direct MessageClient sync to every connected node
            byte[] messageData = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Messages reach only nodes connected at this moment and are not stored, while the
            // data item above persists and syncs later. The same byte array, built once before the
            // callback, is reused for every node.
            Wearable.getNodeClient(context).getConnectedNodes()
                    .addOnSuccessListener(nodes -> {
                        if (nodes != null && !nodes.isEmpty()) {
                            for (Node node : nodes) {
                                Wearable.getMessageClient(context).sendMessage(node.getId(), PATH_DIRECT_SYNC, messageData)
                                        .addOnSuccessListener(res -> Log.d(TAG, "Direct MessageClient sent to node: " + node.getDisplayName()))
                                        .addOnFailureListener(err -> Log.w(TAG, "Direct MessageClient failed for node " + node.getDisplayName() + ": " + err.getMessage()));
                            }
                        }
                    })
                    .addOnFailureListener(err -> Log.w(TAG, "Failed discovering connected nodes: " + err.getMessage()));

        } catch (Exception e) {
            // Only synchronous errors land here. Failures of the asynchronous tasks are reported
            // through their own failure listeners, not this catch.
            Log.e(TAG, "Error syncing to Wear OS: ", e);
        }
    }

    // Each of these hooks ignores its arguments and triggers a full sync
    public static void syncClassToWatch(Context context, String title, String time, String details, String lecturer, String status) {
        if (context == null) return;
        // The class fields are read back from preferences, not from the arguments. They must be
        // saved there before this call, or the watch receives the previous values.
        syncAllToWatch(context);
    }

    public static void syncTasksToWatch(Context context, String summary, String tasksJson) {
        if (context == null) return;
        syncAllToWatch(context);
    }

    /**
     * Differs from the two-string overload only by its parameter count, and both behave the same
     * way.
     */
    public static void syncTasksToWatch(Context context, String current, String colorName, String badge) {
        if (context == null) return;
        syncAllToWatch(context);
    }

    /**
     * gpa_current and gpa_badge come from preferences, so the new values must already be stored
     * when this runs.
     */
    public static void syncGpaToWatch(Context context, String gpa, String badge) {
        if (context == null) return;
        syncAllToWatch(context);
    }

    /**
     * Dispatches an immediate test notification message directly to the paired Wear OS companion.
     */
    public static void sendTestNotificationToWatch(Context context, String title, String message) {
        if (context == null) return;
        try {
            JSONObject json = new JSONObject();
            // A null or empty title or message falls back to fixed sample text, so the JSON always
            // holds both fields.
            json.put("title", (title != null && !title.isEmpty()) ? title : "🎓 סמסטרו ME • בדיקת התראה");
            json.put("message", (message != null && !message.isEmpty()) ? message : "📍 אולמן 506 • משוואות דיפרנציאליות (בעוד 10 דק׳)");

            byte[] messageData = json.toString().getBytes(StandardCharsets.UTF_8);
            // Sent only as a message, with no data item. When no node is connected, nothing is
            // delivered and nothing is kept for later.
            Wearable.getNodeClient(context).getConnectedNodes()
                    .addOnSuccessListener(nodes -> {
                        if (nodes != null && !nodes.isEmpty()) {
                            for (Node node : nodes) {
                                Wearable.getMessageClient(context).sendMessage(node.getId(), PATH_TRIGGER_NOTIFICATION, messageData)
                                        .addOnSuccessListener(res -> Log.d(TAG, "Sent test notif to watch node: " + node.getDisplayName()))
                                        .addOnFailureListener(err -> Log.w(TAG, "Failed sending test notif to watch: " + err.getMessage()));
                            }
                        }
                    })
                    .addOnFailureListener(err -> Log.w(TAG, "Failed querying nodes for test notif: " + err.getMessage()));
        } catch (Exception e) {
            Log.e(TAG, "Error sending test notif to watch: ", e);
        }
    }
}
