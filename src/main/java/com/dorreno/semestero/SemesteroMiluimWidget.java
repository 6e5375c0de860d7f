/*
 * Keeps a day counter from 0 to 365 in the shared "SemesteroWidgetPrefs" file and shows it with a
 * badge and three text lines chosen by the count. Taps on the plus and minus buttons come back to
 * this provider as explicit broadcasts. onReceive parses the stored count, steps and clamps it,
 * picks the badge and lines, writes them along with pending sync values, and then calls
 * pushUpdate. updateAppWidget only reads the stored strings, and its defaults match the zero-day
 * texts, so a fresh widget looks the same as one counted down to 0.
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

public class SemesteroMiluimWidget extends AppWidgetProvider {
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";
    public static final String ACTION_MILUIM_INCREMENT = "com.dorreno.semestero.ACTION_MILUIM_INCREMENT";
    public static final String ACTION_MILUIM_DECREMENT = "com.dorreno.semestero.ACTION_MILUIM_DECREMENT";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call must run first so that standard widget broadcasts, such as updates, still
        // reach onUpdate; the code below handles only the two custom actions.
        super.onReceive(context, intent);
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_MILUIM_INCREMENT.equals(action) || ACTION_MILUIM_DECREMENT.equals(action)) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                // The count is stored as a String; a value that does not parse falls back to 0, so
                // a single plus tap on it gives 1.
                String daysStr = prefs.getString("miluim_days", "0");
                int currentDays = 0;
                try {
                    currentDays = Integer.parseInt(daysStr.trim());
                } catch (Exception e) {
                    currentDays = 0;
                }

                if (ACTION_MILUIM_INCREMENT.equals(action)) {
                    currentDays++;
                    // Clamping keeps the count between 0 and 365; a plus at 365 or a minus at 0
                    // leaves the value unchanged, but the values are still rewritten and the
                    // widget redrawn.
                    if (currentDays > 365) currentDays = 365;
                } else {
                    currentDays--;
                    if (currentDays < 0) currentDays = 0;
                }

                String badge = currentDays > 0 ? "🎖️ פעיל תשפ״ז" : "💤 ללא שמ״פ";

                String b1 = "✓ זכאות למועד ג׳ בכל הקורסים";
                String b2;
                String b3 = "✓ הקלטות פנופטו וסיוע חונכות";

                // The branches are checked from the highest threshold down, and b1 and b3 keep
                // their initial texts when a branch does not set them. For example, 14 to 20 days
                // sets b1 and b2 and keeps the initial b3, while 10 to 13 days keeps the initial
                // b1 and sets b2 and b3.
                if (currentDays >= 21) {
                    b1 = "✓ 2 נ״ז פטור אקדמי (מאושר)";
                    b2 = "✓ זכאות למועד ג׳ בכל הקורסים";
                } else if (currentDays >= 14) {
                    b1 = "✓ 1 נ״ז פטור אקדמי (מאושר)";
                    b2 = "✓ זכאות למועד ג׳ בכל הקורסים";
                } else if (currentDays >= 10) {
                    b2 = "✓ דחיית מטלות והתאמות הגשה";
                    b3 = "✓ פנופטו פתוח וסיוע אקדמי";
                } else if (currentDays > 0) {
                    b1 = "✓ דחיית מועדי הגשת תרגילים";
                    b2 = "✓ פנופטו פתוח לקורסי הסמסטר";
                    b3 = "✓ התאמות היעדרות פרטניות";
                } else {
                    b1 = "• 0 ימי שמ״פ פעילים";
                    b2 = "• ניתן לעדכן ב- + / -";
                    b3 = "• זכויות יחושבו אוטומטית";
                }

                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so pushUpdate below already reads the new values. The pending count and a
                // millisecond timestamp are stored next to the display strings on every tap.
                prefs.edit()
                    .putString("miluim_days", String.valueOf(currentDays))
                    .putString("miluim_badge", badge)
                    .putString("miluim_right_1", b1)
                    .putString("miluim_right_2", b2)
                    .putString("miluim_right_3", b3)
                    .putInt("pending_miluim_days_sync", currentDays)
                    .putLong("pending_miluim_sync_ts", System.currentTimeMillis())
                    .apply();

                pushUpdate(context);
            }
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String days = prefs.getString("miluim_days", "0");
        String badge = prefs.getString("miluim_badge", "💤 ללא שמ״פ");
        String r1 = prefs.getString("miluim_right_1", "• 0 ימי שמ״פ פעילים");
        String r2 = prefs.getString("miluim_right_2", "• ניתן לעדכן ב- + / -");
        String r3 = prefs.getString("miluim_right_3", "• זכויות יחושבו אוטומטית");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_miluim);
        views.setTextViewText(R.id.widget_miluim_days_count, days);
        views.setTextViewText(R.id.widget_miluim_status_badge, badge);
        views.setTextViewText(R.id.widget_miluim_right_1, r1);
        views.setTextViewText(R.id.widget_miluim_right_2, r2);
        views.setTextViewText(R.id.widget_miluim_right_3, r3);

        // Main Intent
        Intent rootIntent = new Intent(context, MainActivity.class);
        rootIntent.setAction(Intent.ACTION_VIEW);
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rootIntent.putExtra("target_tab", "tasks");
        rootIntent.putExtra("filter", "miluim");
        // Request codes 301 to 303 give the background and both buttons their own PendingIntents;
        // because extras do not count in intent matching, the target_tab and filter extras could
        // be replaced by another MainActivity intent that shared a code.
        PendingIntent rootPendingIntent = PendingIntent.getActivity(context, 301, rootIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_miluim_root, rootPendingIntent);

        // Up button
        Intent plusIntent = new Intent(context, SemesteroMiluimWidget.class);
        plusIntent.setAction(ACTION_MILUIM_INCREMENT);
        PendingIntent plusPendingIntent = PendingIntent.getBroadcast(context, 302, plusIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_miluim_plus, plusPendingIntent);

        // Down button
        Intent minusIntent = new Intent(context, SemesteroMiluimWidget.class);
        minusIntent.setAction(ACTION_MILUIM_DECREMENT);
        PendingIntent minusPendingIntent = PendingIntent.getBroadcast(context, 303, minusIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_miluim_minus, minusPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SemesteroMiluimWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
