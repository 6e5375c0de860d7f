/*
 * Renders a home-screen widget that shows a current grade average, a target line, a status badge
 * and the nearest exam, all taken from strings in the shared "SemesteroWidgetPrefs" file, and
 * makes the whole widget open MainActivity with a tab extra. The platform calls onUpdate, and
 * other code can call pushUpdate to redraw every placed instance after it changes those preference
 * values. Both paths end in updateAppWidget, which reads the preferences again on each call, so
 * the widget only shows what was stored at its last redraw.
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

public class SemesteroFinalsGpaWidget extends AppWidgetProvider {
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Every value is read as a String and shown as it is stored; a missing key falls back to
        // its placeholder, so a fresh install shows the default labels rather than blank text.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String gpaCurrent = prefs.getString("gpa_current", "0.0");
        String gpaTarget = prefs.getString("gpa_target", "יעד סמסטר: --");
        String gpaBadge = prefs.getString("gpa_badge", "✨ מצב התחלתי");
        String examDays = prefs.getString("finals_exam_days", "--");
        String examName = prefs.getString("finals_exam_name", "ימים לבחינה");
        String examCourse = prefs.getString("finals_exam_course", "אין בחינות קרובות");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_finals_gpa);
        views.setTextViewText(R.id.widget_gpa_current, gpaCurrent);
        views.setTextViewText(R.id.widget_gpa_target, gpaTarget);
        views.setTextViewText(R.id.widget_gpa_honors_badge, gpaBadge);
        views.setTextViewText(R.id.widget_finals_exam_days, examDays);
        views.setTextViewText(R.id.widget_finals_exam_name, examName);
        views.setTextViewText(R.id.widget_finals_exam_course, examCourse);

        Intent gpaIntent = new Intent(context, MainActivity.class);
        gpaIntent.setAction(Intent.ACTION_VIEW);
        gpaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gpaIntent.putExtra("target_tab", "runway");
        // Request code 501 keeps this PendingIntent apart from the MainActivity intents built by
        // the sibling widgets; intent matching ignores extras, so with a shared code
        // FLAG_UPDATE_CURRENT could overwrite the "runway" extra.
        PendingIntent gpaPendingIntent = PendingIntent.getActivity(context, 501, gpaIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_finals_gpa_root, gpaPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SemesteroFinalsGpaWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
