/*
 * Shows a read-only weekly overview: a total-hours line and one text line for each of five days,
 * Sunday through Thursday, all read from the shared widget preferences. It has no buttons of its
 * own; tapping anywhere opens the app on its timetable tab. Other code refreshes it by calling
 * pushUpdate after writing the schedule keys.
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

public class SemesteroScheduleWidget extends AppWidgetProvider {

    /**
     * The same preferences file as the other widget classes; this widget only reads from it.
     */
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";

    /**
     * With no onReceive override, only the standard broadcasts handled by the base class reach
     * this widget, and they arrive here.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Each day line falls back to the same placeholder, so an empty store shows the
        // placeholder on all five rows.
        String totalHours = prefs.getString("sched_total_hours", "0 ש״ס • טרם הוגדרה מערכת");
        String sun = prefs.getString("sched_sun", "אין שיעורים מתוזמנים");
        String mon = prefs.getString("sched_mon", "אין שיעורים מתוזמנים");
        String tue = prefs.getString("sched_tue", "אין שיעורים מתוזמנים");
        String wed = prefs.getString("sched_wed", "אין שיעורים מתוזמנים");
        String thu = prefs.getString("sched_thu", "אין שיעורים מתוזמנים");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_schedule);
        views.setTextViewText(R.id.widget_schedule_total_hours, totalHours);
        views.setTextViewText(R.id.widget_sched_day_sun, sun);
        views.setTextViewText(R.id.widget_sched_day_mon, mon);
        views.setTextViewText(R.id.widget_sched_day_tue, tue);
        views.setTextViewText(R.id.widget_sched_day_wed, wed);
        views.setTextViewText(R.id.widget_sched_day_thu, thu);

        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.putExtra("target_tab", "timetable");
        // Request code 401 keeps this PendingIntent separate from the next-class widget's
        // timetable intent (101), even though both open the same tab.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 401, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_schedule_root, appPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance; does nothing when none is on the home screen.
     */
    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SemesteroScheduleWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
