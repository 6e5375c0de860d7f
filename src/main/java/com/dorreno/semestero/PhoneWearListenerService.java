/*
 * Handles messages a paired watch sends to the phone on two paths. A sync request makes the page
 * re-push its data, replies straight to the sending watch with the full payload, and also
 * broadcasts it. A task toggle message is parsed into a task id, a done flag and a widget slot.
 * The service then updates the slot's done flag and the pending-completions list in the shared
 * prefs store, forwards the change to the live page if one exists, redraws the tasks widget and
 * re-syncs the watch.
 */
package com.dorreno.semestero;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.charset.StandardCharsets;

/**
 * PhoneWearListenerService listens for messages coming from a connected watch to the phone.
 * It receives direct action events (e.g. completing a task on the watch) or sync requests,
 * and updates the phone's widgets immediately.
 */
public class PhoneWearListenerService extends WearableListenerService {

    private static final String TAG = "PhoneWearListener";
    public static final String PATH_REQUEST_SYNC = "/semestero/request_sync";
    public static final String PATH_COMPLETE_TASK = "/semestero/complete_task";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent == null) return;
        String path = messageEvent.getPath();
        String sourceNodeId = messageEvent.getSourceNodeId();
        Log.d(TAG, "Wear OS message received on path: " + path + " from node: " + sourceNodeId);

        if (PATH_REQUEST_SYNC.equals(path)) {
            Log.d(TAG, "Galaxy Watch requested immediate data sync. Pushing full dataset to watch...");
            MainActivity.requestWidgetRefreshFromWear();
            // The direct reply goes only to the requesting node, while the later syncAllToWatch
            // still publishes the data for all watches. A failure to build the payload is logged
            // and does not stop that broadcast.
            try {
                byte[] data = WearSyncManager.buildConsolidatedPayloadJson(this).toString().getBytes(StandardCharsets.UTF_8);
                Wearable.getMessageClient(this).sendMessage(sourceNodeId, WearSyncManager.PATH_DIRECT_SYNC, data)
                        .addOnSuccessListener(requestId -> Log.d(TAG, "Successfully replied with direct sync message to watch node: " + sourceNodeId))
                        .addOnFailureListener(e -> Log.w(TAG, "Failed sending direct sync response: " + e.getMessage()));
            } catch (Exception e) {
                Log.e(TAG, "Error building direct sync response: ", e);
            }
            WearSyncManager.syncAllToWatch(this);
        } else if (PATH_COMPLETE_TASK.equals(path)) {
            try {
                String msgData = new String(messageEvent.getData(), StandardCharsets.UTF_8);
                Log.d(TAG, "Galaxy Watch toggled task: " + msgData);
                
                // Message formats: taskId:isCompleted:slotId, slotId:isCompleted or taskId:isCompleted
                String taskId = "";
                boolean isCompleted = false;
                int slotId = 1;
                
                // Examples: "t42:1:2" sets id t42, done, slot 2. "2:0" sets slot 2, undone, with
                // the id read from task_2_id. "abc:1" sets id abc, done, slot 1. A message with no
                // colon leaves the defaults: empty id, undone, slot 1.
                String[] splitData = msgData.split(":");
                if (splitData.length >= 3) {
                    taskId = splitData[0];
                    isCompleted = "1".equals(splitData[1]);
                    try {
                        slotId = Integer.parseInt(splitData[2]);
                    } catch (Exception ignored) {}
                } else if (splitData.length == 2) {
                    // A first part of at most two characters is taken as a slot number. If it is
                    // not numeric, for example "ab", parseInt throws, the outer catch logs it, and
                    // nothing is changed.
                    if (splitData[0].length() <= 2) {
                        // Format slotId:isCompleted, task id looked up from the slot
                        slotId = Integer.parseInt(splitData[0]);
                        isCompleted = "1".equals(splitData[1]);
                        SharedPreferences legacyPrefs = getSharedPreferences("SemesteroWidgetPrefs", MODE_PRIVATE);
                        taskId = legacyPrefs.getString("task_" + slotId + "_id", "");
                    } else {
                        // Format taskId:isCompleted
                        taskId = splitData[0];
                        isCompleted = "1".equals(splitData[1]);
                        slotId = 1;
                    }
                }
                
                // Synchronize with SharedPreferences
                SharedPreferences prefs = getSharedPreferences("SemesteroWidgetPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                
                // Slots outside 1–3 update no done flag, but the pending-id list below is still
                // changed.
                if (slotId == 1) {
                    editor.putBoolean("task_1_done", isCompleted);
                } else if (slotId == 2) {
                    editor.putBoolean("task_2_done", isCompleted);
                } else if (slotId == 3) {
                    editor.putBoolean("task_3_done", isCompleted);
                }
                
                if (taskId != null && !taskId.isEmpty()) {
                    String pending = prefs.getString("completed_from_widget_ids", "");
                    // Adding does not check for duplicates, so a repeated completion appends the
                    // id again. Removal drops every copy and any blank entries; for example
                    // "a,b,a" with a undone becomes "b".
                    if (isCompleted) {
                        // Add taskId to pending completed IDs
                        String updatedPending = pending.isEmpty() ? taskId : pending + "," + taskId;
                        editor.putString("completed_from_widget_ids", updatedPending);
                    } else {
                        // Remove taskId from pending completed IDs
                        StringBuilder sb = new StringBuilder();
                        String[] existing = pending.split(",");
                        for (String s : existing) {
                            if (!s.trim().isEmpty() && !s.equals(taskId)) {
                                if (sb.length() > 0) sb.append(",");
                                sb.append(s);
                            }
                        }
                        editor.putString("completed_from_widget_ids", sb.toString());
                    }
                }
                
                // Applied before the page and widget are notified, so both read the updated flags
                // and pending list.
                editor.apply();
                
                // Directly sync with live MainActivity frontend state if it is active
                if (taskId != null && !taskId.isEmpty()) {
                    // This only reaches the page if the activity is alive. The pending list saved
                    // above lets the page pick up the change later through
                    // getPendingCompletedTaskIds.
                    MainActivity.triggerTasksSyncFromWear(taskId, isCompleted);
                }
                
                // Update the home screen widgets
                SemesteroTasksExamWidget.pushUpdate(this);
                // Push the new state back to the watch
                WearSyncManager.syncAllToWatch(this);
            } catch (Exception e) {
                // Any parse or prefs failure is only logged, so the widget redraw and watch
                // re-sync are skipped for that message.
                Log.w(TAG, "Error handling PATH_COMPLETE_TASK: " + e.getMessage());
            }
        }
    }
}
