/*
 * Shows the nearest exam with its day count and up to two tasks, each with a tappable checkbox,
 * plus buttons that open the app's task screen or its add-task flow. A checkbox tap arrives here
 * as a broadcast, flips that task's done flag in the shared widget preferences, and keeps a
 * comma-separated list of completed task ids in step with it. That list is only written here.
 * After each change every placed instance is redrawn through pushUpdate, which rebuilds the texts,
 * checkbox marks and colors from preferences.
 */
package com.dorreno.semestero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

public class SemesteroTasksExamWidget extends AppWidgetProvider {

    /**
     * Same preferences file as the other widget classes; task text, ids and done flags all live in
     * it.
     */
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";
    public static final String ACTION_COMPLETE_TASK_1 = "com.dorreno.semestero.ACTION_COMPLETE_TASK_1";
    public static final String ACTION_COMPLETE_TASK_2 = "com.dorreno.semestero.ACTION_COMPLETE_TASK_2";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class handles the intent first so standard widget updates still reach onUpdate;
        // the two checkbox actions are then mapped to slots 1 and 2.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_COMPLETE_TASK_1.equals(action)) {
            markTaskComplete(context, 1);
        } else if (ACTION_COMPLETE_TASK_2.equals(action)) {
            markTaskComplete(context, 2);
        }
    }

    /**
     * Toggles the done state of the task in the given slot and keeps the completed-ids list
     * consistent with it, then redraws.
     */
    private void markTaskComplete(Context context, int index) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each slot number maps to its own pair of keys, one for the task id and one for the done
        // flag.
        String idKey  = (index == 1) ? "task_1_id" : (index == 2) ? "task_2_id" : "task_3_id";
        String doneKey = (index == 1) ? "task_1_done" : (index == 2) ? "task_2_done" : "task_3_done";
        
        String taskId = prefs.getString(idKey, "");
        boolean isDone = prefs.getBoolean(doneKey, false);

        // The current flag decides direction: an undone task becomes done, and a done task goes
        // back to undone.
        if (!isDone) {
            // Mark as done
            if (!taskId.isEmpty()) {
                String completedIds = prefs.getString("completed_from_widget_ids", "");
                // The id is appended without checking for an existing copy: an empty list with id
                // "7" becomes "7", and "3" becomes "3,7".
                String updatedIds = completedIds.isEmpty() ? taskId : (completedIds + "," + taskId);
                prefs.edit()
                     .putString("completed_from_widget_ids", updatedIds)
                     .putBoolean(doneKey, true)
                     .apply();
            } else {
                // Just mark locally if no valid ID is set
                prefs.edit().putBoolean(doneKey, true).apply();
            }
        } else {
            // Revert to undone
            if (!taskId.isEmpty()) {
                String completedIds = prefs.getString("completed_from_widget_ids", "");
                // Rebuilds the list without any entry equal to the id: removing "7" from "3,7,7,9"
                // gives "3,9", and blank pieces from stray commas are dropped as well.
                String[] idsArr = completedIds.split(",");
                StringBuilder sb = new StringBuilder();
                for (String s : idsArr) {
                    if (!s.trim().isEmpty() && !s.equals(taskId)) {
                        if (sb.length() > 0) sb.append(",");
                        sb.append(s);
                    }
                }
                prefs.edit()
                     .putString("completed_from_widget_ids", sb.toString())
                     .putBoolean(doneKey, false)
                     .apply();
            } else {
                prefs.edit().putBoolean(doneKey, false).apply();
            }
        }

        // Redraws every instance so the checkbox mark and color change right after the tap.
        pushUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds one instance's views from preferences; a missing or empty second task hides its row
     * entirely.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String examDays = prefs.getString("exam_days", "--");
        String examTitle = prefs.getString("exam_title", "אין בחינות קרובות");
        String examSub = prefs.getString("exam_sub", "סמסטר חורף תשפ״ז");
        String task1 = prefs.getString("task_1", "אין משימות פתוחות 🎉");
        String task2 = prefs.getString("task_2", "");
        String tasksSummary = prefs.getString("tasks_summary", "הכל מעודכן!");

        boolean isDone1 = prefs.getBoolean("task_1_done", false);
        boolean isDone2 = prefs.getBoolean("task_2_done", false);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks_exam);
        views.setTextViewText(R.id.widget_exam_huge_days, examDays);
        views.setTextViewText(R.id.widget_exam_title, examTitle);
        views.setTextViewText(R.id.widget_exam_sub, examSub);
        // An empty first task still shows the placeholder text instead of a blank row.
        views.setTextViewText(R.id.widget_task_item_1, (task1 != null && !task1.isEmpty()) ? task1 : "אין משימות פתוחות 🎉");

        // Update Task 1 Checkbox Button
        views.setTextViewText(R.id.btn_complete_task_1, isDone1 ? "✓" : "○");
        // Done shows a check mark in one color; not done shows an empty circle in a muted color.
        views.setTextColor(R.id.btn_complete_task_1, isDone1 ? android.graphics.Color.parseColor("#34d399") : android.graphics.Color.parseColor("#94a3b8"));

        // The second row is shown only when the text is non-blank after trimming, so whitespace
        // alone hides it.
        if (task2 != null && !task2.trim().isEmpty()) {
            views.setTextViewText(R.id.widget_task_item_2, task2);
            views.setViewVisibility(R.id.widget_task_row_2, android.view.View.VISIBLE);

            // Update Task 2 Checkbox Button
            views.setTextViewText(R.id.btn_complete_task_2, isDone2 ? "✓" : "○");
            views.setTextColor(R.id.btn_complete_task_2, isDone2 ? android.graphics.Color.parseColor("#34d399") : android.graphics.Color.parseColor("#94a3b8"));
        } else {
            // When the row is hidden, its checkbox text and color are left unset because they
            // cannot be seen.
            views.setViewVisibility(R.id.widget_task_row_2, android.view.View.GONE);
        }

        views.setTextViewText(R.id.widget_tasks_count_summary, tasksSummary);

        // General Screen navigation click
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.putExtra("target_tab", "tasks");
        // The open-tasks intent (102) and the add-task intent (103) share component and action and
        // differ only in extras, which PendingIntent matching ignores, so separate request codes
        // keep one from overwriting the other under FLAG_UPDATE_CURRENT.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 102, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_tasks_root, appPendingIntent);

        // Add Widget Task Intent Button
        Intent addIntent = new Intent(context, MainActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        addIntent.putExtra("target_tab", "tasks");
        addIntent.putExtra("widget_action", "add_task");
        // The extra widget_action asks the main activity to start adding a task once it opens on
        // the tasks tab.
        PendingIntent addPendingIntent = PendingIntent.getActivity(context, 103, addIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_widget_add_task, addPendingIntent);

        // Setup background broadcast click actions for task checks
        Intent check1Intent = new Intent(context, SemesteroTasksExamWidget.class);
        check1Intent.setAction(ACTION_COMPLETE_TASK_1);
        // The checkbox taps are explicit broadcasts to this class with their own actions and
        // request codes (104, 105), so each reaches onReceive as a different slot.
        PendingIntent check1PendingIntent = PendingIntent.getBroadcast(context, 104, check1Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_complete_task_1, check1PendingIntent);

        Intent check2Intent = new Intent(context, SemesteroTasksExamWidget.class);
        check2Intent.setAction(ACTION_COMPLETE_TASK_2);
        PendingIntent check2PendingIntent = PendingIntent.getBroadcast(context, 105, check2Intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The second checkbox gets its handler even when its row is hidden, so it works as soon as
        // the row appears.
        views.setOnClickPendingIntent(R.id.btn_complete_task_2, check2PendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance after preference changes; with none placed nothing happens.
     */
    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SemesteroTasksExamWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
