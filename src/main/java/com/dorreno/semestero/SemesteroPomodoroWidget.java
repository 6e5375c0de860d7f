/*
 * Shows a focus-timer card with a time label, a mode button and a play/pause button, all driven by
 * flags and strings kept in the shared widget preferences. Button taps come back to this class as
 * broadcasts, change those preferences, and then redraw every placed instance through pushUpdate.
 * The displayed time is read as stored text: nothing here counts it down, and toggling only flips
 * the running flag and its button label. Changing the mode rewrites the time to the full length of
 * the new mode and leaves the timer paused.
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

public class SemesteroPomodoroWidget extends AppWidgetProvider {

    /**
     * Same preferences file as the other widget classes, so the pomodoro keys share one store with
     * class, schedule and task data.
     */
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";
    public static final String ACTION_POMODORO_TOGGLE = "com.dorreno.semestero.ACTION_POMODORO_TOGGLE";
    public static final String ACTION_POMODORO_MODE = "com.dorreno.semestero.ACTION_POMODORO_MODE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Letting the base class handle the intent first keeps standard widget updates working;
        // only the two custom actions are acted on here.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_POMODORO_TOGGLE.equals(action)) {
            toggleTimer(context);
        } else if (ACTION_POMODORO_MODE.equals(action)) {
            cycleMode(context);
        }
    }

    /**
     * Flips the running flag and redraws so the button label switches; the stored time string is
     * left as it is.
     */
    private void toggleTimer(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isRunning = prefs.getBoolean("pomodoro_running", false);
        prefs.edit().putBoolean("pomodoro_running", !isRunning).apply();
        pushUpdate(context);
    }

    /**
     * Advances the mode in a fixed cycle, 25m to 50m to 90m and back to 25m, resetting the time
     * text to match.
     */
    private void cycleMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mode = prefs.getString("pomodoro_mode", "25m");
        String nextMode = "25m";
        String nextTime = "25:00";

        if ("25m".equals(mode)) {
            nextMode = "50m";
            nextTime = "50:00";
        } else if ("50m".equals(mode)) {
            nextMode = "90m";
            nextTime = "90:00";
        } else {
            nextMode = "25m";
            nextTime = "25:00";
        }

        // All three keys are written in one edit so a redraw never sees a new mode with the old
        // time; running is cleared so a newly chosen length starts paused.
        prefs.edit()
                .putString("pomodoro_mode", nextMode)
                .putString("pomodoro_time", nextTime)
                .putBoolean("pomodoro_running", false)
                .apply();

        pushUpdate(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds one instance's views purely from preferences, with defaults for every key so a fresh
     * install still draws a full card.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isRunning = prefs.getBoolean("pomodoro_running", false);
        String time = prefs.getString("pomodoro_time", "25:00");
        String mode = prefs.getString("pomodoro_mode", "25m");
        String task = prefs.getString("pomodoro_task", "🎯 פוקוס: מרתון למידה וחזרות");
        String dailyGoal = prefs.getString("pomodoro_goal", "🔥 מרתון פומודורו אקדמי");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pomodoro);
        views.setTextViewText(R.id.widget_pomodoro_time, time);
        // The mode string is itself the label of the mode button, so tapping the label is what
        // cycles it.
        views.setTextViewText(R.id.btn_pomodoro_mode, mode);
        views.setTextViewText(R.id.widget_pomodoro_task_title, task);
        views.setTextViewText(R.id.widget_pomodoro_daily_goal, dailyGoal);
        // The label shows the action a tap will take: pause while running, start while stopped.
        views.setTextViewText(R.id.btn_pomodoro_toggle, isRunning ? "⏸️ השהה" : "▶️ התחל");

        // Launch App Runway
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setAction(Intent.ACTION_VIEW);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.putExtra("target_tab", "runway");
        appIntent.putExtra("pomodoro_active", true);
        // The extras tell the main activity which tab to open and that the timer screen was
        // entered from here; request code 601 keeps it apart from the other PendingIntents in this
        // file.
        PendingIntent appPendingIntent = PendingIntent.getActivity(context, 601, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_pomodoro_root, appPendingIntent);

        // Setup Play/Pause Button
        Intent toggleIntent = new Intent(context, SemesteroPomodoroWidget.class);
        toggleIntent.setAction(ACTION_POMODORO_TOGGLE);
        // Explicit broadcasts back to this class; codes 602 and 603 plus the distinct actions keep
        // the toggle and mode taps from replacing each other.
        PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 602, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_pomodoro_toggle, togglePendingIntent);

        // Setup Mode Button
        Intent modeIntent = new Intent(context, SemesteroPomodoroWidget.class);
        modeIntent.setAction(ACTION_POMODORO_MODE);
        PendingIntent modePendingIntent = PendingIntent.getBroadcast(context, 603, modeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_pomodoro_mode, modePendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance after a preference change; with none placed it does nothing.
     */
    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SemesteroPomodoroWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
