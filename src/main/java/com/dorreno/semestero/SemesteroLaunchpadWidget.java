/*
 * Builds a launcher widget whose background opens MainActivity and whose five buttons each open a
 * web address. Four addresses are fixed, and one is read from the shared "SemesteroWidgetPrefs"
 * file under "launchpad_cheesefork_url", so it can change without code edits. Nothing is cached:
 * onUpdate and pushUpdate both rebuild the full RemoteViews through updateAppWidget, so a newly
 * stored address only takes effect at the next redraw.
 */
package com.dorreno.semestero;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

public class SemesteroLaunchpadWidget extends AppWidgetProvider {
    public static final String PREFS_NAME = "SemesteroWidgetPrefs";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_launchpad);

        // Open Semestero main app background
        Intent rootIntent = new Intent(context, MainActivity.class);
        rootIntent.setAction(Intent.ACTION_VIEW);
        rootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // This widget uses codes 200 to 205, one for each click target, and these differ from the
        // 3xx and 501 codes of the sibling widgets, so this MainActivity intent without extras
        // never shares a PendingIntent with theirs.
        PendingIntent rootPendingIntent = PendingIntent.getActivity(context, 200, rootIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_launchpad_root, rootPendingIntent);

        // Moodle
        Intent moodleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://moodle26.dorreno.ac.il/"));
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser context; each button below repeats the same pattern with its own address and
        // request code.
        moodleIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        moodleIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent moodlePendingIntent = PendingIntent.getActivity(context, 201, moodleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_launch_moodle, moodlePendingIntent);

        // Panopto
        Intent panoptoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panopto.dorreno.ac.il/"));
        panoptoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        panoptoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent panoptoPendingIntent = PendingIntent.getActivity(context, 202, panoptoIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_launch_panopto, panoptoPendingIntent);

        // Cheesefork
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String cheeseforkUrl = prefs.getString("launchpad_cheesefork_url", "https://cheesefork.cf/");
        if (cheeseforkUrl == null || !cheeseforkUrl.trim().startsWith("http")) {
            cheeseforkUrl = "https://cheesefork.cf/";
        }
        Intent cheeseforkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cheeseforkUrl.trim()));
        cheeseforkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        cheeseforkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent cheeseforkPendingIntent = PendingIntent.getActivity(context, 203, cheeseforkIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_launch_cheesefork, cheeseforkPendingIntent);

        // Campus
        Intent campusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portalex.dorreno.ac.il/irj/portal/external/CampusMob"));
        campusIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        campusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent campusPendingIntent = PendingIntent.getActivity(context, 204, campusIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_launch_campus, campusPendingIntent);

        // Drive
        Intent driveIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://drive-portal.example/"));
        driveIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        driveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent drivePendingIntent = PendingIntent.getActivity(context, 205, driveIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.btn_launch_drive, drivePendingIntent);

        // The background and all five button handlers are set on one RemoteViews, and this single
        // call replaces whatever the host showed for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Redraws every placed instance of this widget; if none are placed, the ids array is empty and
     * nothing happens. Call it after changing the stored address.
     */
    public static void pushUpdate(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, SemesteroLaunchpadWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }
}
