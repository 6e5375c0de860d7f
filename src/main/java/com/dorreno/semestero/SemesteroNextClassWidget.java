/*
 * Renders a home-screen card for one class at a time and lets the user page through a list of
 * classes with previous and next buttons. All state lives in a shared preferences file whose keys
 * are read here but, apart from the page index, not written here. A tap on an arrow arrives as a
 * broadcast back to this class, moves the stored index with wrap-around, then redraws every placed
 * instance through pushUpdate. Each redraw reads the single-class fields first and, when several
 * classes are stored as a JSON array, replaces them with the entry at the current index.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SemesteroNextClassWidget extends AppWidgetProvider {

    /**
     * The same file name is declared by the other widget classes, so they all read and write one
     * preferences store.
     */
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";
    public static final String ACTION_CLASS_PREV = "com.dorreno.semestero.ACTION_CLASS_PREV";
    public static final String ACTION_CLASS_NEXT = "com.dorreno.semestero.ACTION_CLASS_NEXT";
    public static final String ACTION_REFRESH = "com.dorreno.semestero.ACTION_REFRESH";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class must see the intent first so standard widget broadcasts still reach
        // onUpdate; custom actions fall through to the checks below, and any other action is
        // ignored.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CLASS_NEXT.equals(action)) {
            cycleClass(context, 1);
        } else if (ACTION_CLASS_PREV.equals(action)) {
            cycleClass(context, -1);
        } else if (ACTION_REFRESH.equals(action)) {
            // Redraws with the current index unchanged.
            pushUpdate(context);
        }
    }

    /**
     * Moves the stored page index by direction (+1 or -1), wrapping at both ends, and redraws only
     * if the index changed.
     */
    private void cycleClass(Context context, int direction) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int total = prefs.getInt("all_classes_count", 1);
        // With zero or one class there is nothing to page through, so neither the index nor the
        // views are touched.
        if (total <= 1) return;

        int current = prefs.getInt("class_index", 0);
        // Java's % keeps the sign of the left operand: with total 3, going back from 0 gives -1 %
        // 3 = -1, which the next line turns into 2; going forward from 2 gives 3 % 3 = 0.
        int next = (current + direction) % total;
        if (next < 0) next += total;

        // apply() updates the in-memory preferences at once, so the pushUpdate below already reads
        // the new index even though the disk write happens later.
        prefs.edit().putInt("class_index", next).apply();
        pushUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds the full view tree for one widget instance from preferences; every field has a
     * fallback so an empty store still draws a complete card.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String title = prefs.getString("class_title", "אין שיעורים קרובים");
        String time = prefs.getString("class_time", "--:--");
        String details = prefs.getString("class_details", "פתח את האפליקציה לסנכרון מערכת");
        String lecturer = prefs.getString("class_lecturer", "סמסטרו ME • הנדסת מכונות");
        String status = prefs.getString("class_status", "חופשי");

        int total = prefs.getInt("all_classes_count", 1);
        int index = prefs.getInt("class_index", 0);
        String json = prefs.getString("all_classes_json", "");

        // The JSON list is consulted only when the stored count says there is more than one class;
        // the count comes from its own key, not from the array length.
        if (!json.isEmpty() && total > 1) {
            try {
                JSONArray array = new JSONArray(json);
                // An index outside the array leaves the single-class values in place rather than
                // throwing.
                if (index >= 0 && index < array.length()) {
                    JSONObject obj = array.getJSONObject(index);
                    // Each missing key falls back to the value already read, so a partial entry
                    // only overrides what it contains.
                    title = obj.optString("title", title);
                    time = obj.optString("time", time);
                    details = obj.optString("details", details);
                    lecturer = obj.optString("lecturer", lecturer);
                    status = obj.optString("status", status);
                }
            } catch (Exception ignored) {
                // Keep the stored values if the JSON cannot be parsed
            }
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next_class);
        views.setTextViewText(R.id.widget_course_title, title);
        views.setTextViewText(R.id.widget_time_badge, time);
        views.setTextViewText(R.id.widget_class_details, details);
        views.setTextViewText(R.id.widget_class_lecturer, lecturer);
        views.setTextViewText(R.id.widget_status_text, status);
        // Shows a one-based position: index 1 with total 3 reads "2/3", and an empty store reads
        // "1/1".
        views.setTextViewText(R.id.widget_class_page, (index + 1) + "/" + total);

        // Open Main Activity on Widget click
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.putExtra("target_tab", "timetable");
        // Request codes 101, 106 and 107 keep this file's three PendingIntents distinct;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 101, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, appPendingIntent);

        // Setup Navigation Pagers Intents
        Intent prevIntent = new Intent(context, SemesteroNextClassWidget.class);
        prevIntent.setAction(ACTION_CLASS_PREV);
        // The broadcast names this class explicitly, so the tap is delivered straight to onReceive
        // above.
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, 106, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_prev_class, prevPendingIntent);

        Intent nextIntent = new Intent(context, SemesteroNextClassWidget.class);
        nextIntent.setAction(ACTION_CLASS_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 107, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_next_class, nextPendingIntent);

        // Replaces the whole view tree of that instance, so every text and click handler must be
        // set on each call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance of this widget; callers use it after changing preferences.
     */
    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SemesteroNextClassWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // With no instances on the home screen this does nothing.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
