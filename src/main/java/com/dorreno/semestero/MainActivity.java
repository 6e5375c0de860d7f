/*
 * Connects the Capacitor web app to native Android features: a JavaScript bridge object lets page
 * scripts write widget data into the shared "SemesteroWidgetPrefs" store, redraw the home-screen
 * widgets, push data to a paired watch, open external links and fetch calendar files. The activity
 * registers that bridge whenever its WebView exists and keeps a static reference to itself, so the
 * watch listener service can run scripts in the live page. Widget launch intents are turned into
 * delayed tab or modal actions in the page. Back presses go to the page first and fall back to a
 * double-press exit.
 */
package com.dorreno.semestero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Exposed to page scripts as window.SemesteroWidgetBridge. Every method runs on the WebView's
     * bridge thread, not the UI thread, and several of them write the shared prefs store and then
     * ask a widget class to redraw from it.
     */
    public static class SemesteroWidgetBridge {
        private final Context context;

        public SemesteroWidgetBridge(Context context) {
            this.context = context;
        }

        /**
         * Ignores null or blank input; any parse or launch failure is only logged, so the page
         * never sees an exception.
         */
        @JavascriptInterface
        public void openExternalUrl(String urlStr) {
            if (urlStr == null || urlStr.trim().isEmpty()) {
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlStr.trim()));
                // Needed because the stored context may not be an Activity, and starting an
                // activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e("SemesteroBridge", "Error opening external URL: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void syncAllToWatch() {
            WearSyncManager.syncAllToWatch(context);
        }

        @JavascriptInterface
        public void sendTestNotificationToWatch(String title, String body) {
            WearSyncManager.sendTestNotificationToWatch(context, title, body);
        }

        /**
         * Saves the next-class fields for the next-class widget, redraws that widget and pushes
         * the same fields to the watch.
         */
        @JavascriptInterface
        public void updateClassWidget(String title, String time, String details, String lecturer, String status, int allClassesCount, String allClassesJson) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            // The class count is clamped to at least 1, so 0 or -3 is stored as 1; a null class
            // list is stored as an empty string.
            prefs.edit()
                 .putString("class_title", title)
                 .putString("class_time", time)
                 .putString("class_details", details)
                 .putString("class_lecturer", lecturer)
                 .putString("class_status", status)
                 .putInt("all_classes_count", Math.max(1, allClassesCount))
                 .putString("all_classes_json", allClassesJson != null ? allClassesJson : "")
                 .apply();
            SemesteroNextClassWidget.pushUpdate(context);
            // Sync to the paired watch
            WearSyncManager.syncClassToWatch(context, title, time, details, lecturer, status);
        }

        @JavascriptInterface
        public void updateTasksWidget(String examDays, String examTitle, String examSub, String task1, String task1Id, String task2, String task2Id, String tasksSummary) {
            // Older page builds call this shorter overload; passing "[]" means no third task slot
            // is filled.
            updateTasksWidget(examDays, examTitle, examSub, task1, task1Id, task2, task2Id, tasksSummary, "[]");
        }

        @JavascriptInterface
        public void updateTasksWidget(String examDays, String examTitle, String examSub, String task1, String task1Id, String task2, String task2Id, String tasksSummary, String allTasksJson) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit()
                 .putString("exam_days", examDays)
                 .putString("exam_title", examTitle)
                 .putString("exam_sub", examSub)
                 .putString("task_1", task1)
                 .putString("task_1_id", (task1Id != null) ? task1Id : "")
                 .putBoolean("task_1_done", false)
                 .putString("task_2", task2)
                 .putString("task_2_id", (task2Id != null) ? task2Id : "")
                 .putBoolean("task_2_done", false)
                 .putString("tasks_summary", tasksSummary)
                 .putString("all_tasks_json", (allTasksJson != null && !allTasksJson.trim().isEmpty()) ? allTasksJson : "[]");
            
            // Populate the task_3 slot from the third entry of the JSON list, or clear it when there is none
            try {
                // Uses the same fallback as the stored value: null or blank becomes "[]". If the
                // text is not valid JSON the exception is swallowed, and any existing task_3 keys
                // are left as they were.
                JSONArray arr = new JSONArray((allTasksJson != null && !allTasksJson.trim().isEmpty()) ? allTasksJson : "[]");
                if (arr.length() > 2) {
                    JSONObject t3 = arr.getJSONObject(2);
                    String course3 = t3.optString("course", "");
                    String title3 = t3.optString("title", "");
                    // Example: course "CS101" and title "HW 2" give "📌 [CS101] HW 2". A title that
                    // already starts with "[" is kept as is, so the course tag is not added twice.
                    String label3 = (!course3.isEmpty() && !title3.startsWith("[")) ? ("📌 [" + course3 + "] " + title3) : title3;
                    editor.putString("task_3", label3);
                    editor.putString("task_3_id", t3.optString("id", ""));
                    editor.putBoolean("task_3_done", false);
                } else {
                    // With two or fewer entries, the old third slot is removed so that the widget
                    // and watch stop showing a task that no longer exists.
                    editor.remove("task_3").remove("task_3_id").remove("task_3_done");
                }
            } catch (Exception ignored) {}
            
            editor.apply();
            // The redraw runs after apply(), which updates the in-memory prefs at once, so the
            // widget reads the new values.
            SemesteroTasksExamWidget.pushUpdate(context);
            // Sync to the paired watch
            WearSyncManager.syncTasksToWatch(context, examDays + " - " + examTitle, tasksSummary, allTasksJson);
        }

        @JavascriptInterface
        public String getPendingCompletedTaskIds() {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            String ids = prefs.getString("completed_from_widget_ids", "");
            if (!ids.isEmpty()) {
                // Clear once popped, so they are never reported twice
                prefs.edit().remove("completed_from_widget_ids").apply();
            }
            return ids;
        }

        @JavascriptInterface
        public int getPendingMiluimDays() {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            // -1 means nothing is pending; 0 is a real value, so it is also returned and cleared.
            int days = prefs.getInt("pending_miluim_days_sync", -1);
            if (days >= 0) {
                prefs.edit().remove("pending_miluim_days_sync").apply();
            }
            return days;
        }

        @JavascriptInterface
        public void updateMiluimWidget(String miluimDays, String miluimBadge, String miluimRight1, String miluimRight2, String miluimRight3) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            prefs.edit()
                 .putString("miluim_days", miluimDays)
                 .putString("miluim_badge", miluimBadge)
                 .putString("miluim_right_1", miluimRight1)
                 .putString("miluim_right_2", miluimRight2)
                 .putString("miluim_right_3", miluimRight3)
                 .apply();
            SemesteroMiluimWidget.pushUpdate(context);
        }

        @JavascriptInterface
        public void updateScheduleWidget(String totalHours, String sun, String mon, String tue, String wed, String thu) {
            // Passes "[]", which the longer overload treats as "no timetable", so a previously
            // stored full timetable survives.
            updateScheduleWidget(totalHours, sun, mon, tue, wed, thu, "[]");
        }

        @JavascriptInterface
        public void updateScheduleWidget(String totalHours, String sun, String mon, String tue, String wed, String thu, String fullTimetableJson) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit()
                 .putString("sched_total_hours", totalHours)
                 .putString("sched_sun", sun)
                 .putString("sched_mon", mon)
                 .putString("sched_tue", tue)
                 .putString("sched_wed", wed)
                 .putString("sched_thu", thu);
            
            // An empty list or "[]" never overwrites the stored timetable; only a non-empty JSON
            // payload replaces it.
            if (fullTimetableJson != null && !fullTimetableJson.trim().isEmpty() && !fullTimetableJson.equals("[]")) {
                editor.putString("full_timetable_json", fullTimetableJson);
            }
            editor.apply();
            
            // Unlike the other updates, this one sends the whole data set to the watch rather than
            // a single section.
            SemesteroScheduleWidget.pushUpdate(context);
            // Sync all data to the paired watch
            WearSyncManager.syncAllToWatch(context);
        }

        @JavascriptInterface
        public void updateFinalsGpaWidget(String gpaCurrent, String gpaTarget, String gpaBadge, String examDays, String examName, String examCourse) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            prefs.edit()
                 .putString("gpa_current", gpaCurrent)
                 .putString("gpa_target", gpaTarget)
                 .putString("gpa_badge", gpaBadge)
                 .putString("finals_exam_days", examDays)
                 .putString("finals_exam_name", examName)
                 .putString("finals_exam_course", examCourse)
                 .apply();
            SemesteroFinalsGpaWidget.pushUpdate(context);
            // Sync to the paired watch
            WearSyncManager.syncGpaToWatch(context, gpaCurrent, gpaBadge);
        }

        @JavascriptInterface
        public void updatePomodoroWidget(String pomodoroTime, String pomodoroMode, String pomodoroTask, String pomodoroGoal, boolean pomodoroRunning) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            prefs.edit()
                 .putString("pomodoro_time", pomodoroTime)
                 .putString("pomodoro_mode", pomodoroMode)
                 .putString("pomodoro_task", pomodoroTask)
                 .putString("pomodoro_goal", pomodoroGoal)
                 .putBoolean("pomodoro_running", pomodoroRunning)
                 .apply();
            SemesteroPomodoroWidget.pushUpdate(context);
        }

        @JavascriptInterface
        public void clearWidgetData() {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            // Removes every key in the store, including pending watch completions, the pending day
            // count and the custom launchpad link, then redraws all widgets from the empty store.
            prefs.edit().clear().apply();
            refreshAllWidgets();
        }

        @JavascriptInterface
        public void updateLaunchpadCheeseForkUrl(String customUrl) {
            SharedPreferences prefs = context.getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE);
            String url = "https://cheesefork.cf/";
            // Only a trimmed value starting with "http" replaces the built-in default; null, blank
            // or other schemes store the default instead.
            if (customUrl != null && customUrl.trim().startsWith("http")) {
                url = customUrl.trim();
            }
            prefs.edit().putString("launchpad_cheesefork_url", url).apply();
            SemesteroLaunchpadWidget.pushUpdate(context);
        }

        @JavascriptInterface
        public void refreshAllWidgets() {
            SemesteroNextClassWidget.pushUpdate(context);
            SemesteroTasksExamWidget.pushUpdate(context);
            SemesteroLaunchpadWidget.pushUpdate(context);
            SemesteroMiluimWidget.pushUpdate(context);
            SemesteroScheduleWidget.pushUpdate(context);
            SemesteroFinalsGpaWidget.pushUpdate(context);
            SemesteroPomodoroWidget.pushUpdate(context);
        }

        @JavascriptInterface
        public String fetchMoodleIcs(String urlStr) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("Accept", "text/calendar, text/plain, */*");
                conn.setRequestProperty("User-Agent", "SemesteroME-Android/2.8.8");
                conn.setInstanceFollowRedirects(true);

                int status = conn.getResponseCode();
                // Any status outside 200–299, for example 404, returns "ERROR: HTTP 404" without
                // reading the body.
                if (status < 200 || status >= 300) {
                    return "ERROR: HTTP " + status;
                }

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder result = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    result.append(inputLine).append("\n");
                }
                return result.toString();
            } catch (Exception e) {
                return "ERROR: " + e.getMessage();
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (Exception ignored) {}
                }
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the live activity for the static entry points used by the watch listener
        // service.
        instance = this;
        // Draw the status bar background in the app's dark color
        Window window = getWindow();
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor("#020617"));

        configureWebView();
        // Handles the widget intent that launched the activity. onStart calls this again, but by
        // then the extras have been consumed.
        handleWidgetIntent(getIntent());
        // Push an initial sync to the paired watch on startup
        WearSyncManager.syncAllToWatch(this);

        // Let the web app handle back first; otherwise require a double press to leave
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleAppBackNavigation();
            }
        });
    }

    /**
     * Time of the last unhandled back press, from elapsedRealtime; 0 means no exit prompt is
     * pending.
     */
    private long lastRootBackPressMs = 0;

    private void handleAppBackNavigation() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            moveTaskToBack(true);
            return;
        }

        // The script returns true only when the page defines handleMobileBackAction and that
        // function reports it consumed the press. A missing function or a thrown error gives
        // false.
        getBridge().getWebView().evaluateJavascript(
            "(function(){ try { return (typeof window.handleMobileBackAction === 'function') ? Boolean(window.handleMobileBackAction()) : false; } catch(e) { return false; } })()",
            result -> {
                // evaluateJavascript hands back the result JSON-encoded, so a boolean true arrives
                // as the string "true".
                boolean handled = "true".equals(result);
                if (handled) {
                    lastRootBackPressMs = 0;
                    return;
                }

                long now = SystemClock.elapsedRealtime();
                long elapsed = now - lastRootBackPressMs;

                // Example: a toast is shown at 10000 ms and the next press comes at 10800 ms. The
                // elapsed time of 800 ms is inside the 250–2200 ms window, so the app moves to the
                // background.
                if (lastRootBackPressMs > 0 && elapsed >= 250 && elapsed <= 2200) {
                    moveTaskToBack(true);
                    return;
                }

                // A press within 250 ms of the previous one is treated as a bounce and ignored,
                // keeping the original timestamp. A press after more than 2200 ms falls through
                // and starts a new prompt.
                if (elapsed < 250 && lastRootBackPressMs != 0) {
                    return;
                }

                lastRootBackPressMs = now;
                Toast.makeText(MainActivity.this, "לחץ שוב ליציאה מהאפליקציה", Toast.LENGTH_SHORT).show();
            }
        );
    }

    /**
     * Cleared in onDestroy, so the static helpers do nothing while no activity is alive.
     */
    private static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        // Only clears the reference if it still points here, so destroying an older instance does
        // not drop a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called from the watch listener service; it asks the page to re-push its widget data if an
     * activity and WebView exist. Otherwise it does nothing.
     */
    public static void requestWidgetRefreshFromWear() {
        if (instance != null && instance.getBridge() != null && instance.getBridge().getWebView() != null) {
            // WebView calls must run on the UI thread, and the listener service calls in from
            // another thread.
            instance.runOnUiThread(() -> {
                try {
                    String js = "if (typeof syncNativeAndroidWidgets === 'function') syncNativeAndroidWidgets();";
                    instance.getBridge().getWebView().evaluateJavascript(js, null);
                } catch (Exception e) {}
            });
        }
    }

    /**
     * Marks a task done or undone in the running page. It prefers the page's
     * markTaskCompletedById; otherwise it edits matching tasks in gameState directly and saves and
     * re-syncs only if one matched.
     */
    public static void triggerTasksSyncFromWear(String taskId, boolean completed) {
        if (instance != null && instance.getBridge() != null && instance.getBridge().getWebView() != null) {
            instance.runOnUiThread(() -> {
                try {
                    // Quote the id as a JS string literal so it cannot break out of the script
                    String quotedId = JSONObject.quote(taskId);
                    // Example: the id abc"1 becomes "abc\"1" including quotes, so it is spliced in
                    // as a single string literal. The boolean is inserted as the literal true or
                    // false.
                    String js = "(function() { " +
                            "if (typeof window.markTaskCompletedById === 'function') { " +
                            "  window.markTaskCompletedById(" + quotedId + ", " + completed + "); " +
                            "} else if (typeof gameState !== 'undefined') { " +
                            "  var modified = false; " +
                            "  Object.values(gameState.courses || {}).forEach(function(c) { " +
                            "    (c.tasks || []).forEach(function(t) { " +
                            "      if (t.id === " + quotedId + ") { t.completed = " + completed + "; t.status = " + (completed ? "'done'" : "'todo'") + "; modified = true; } " +
                            "    }); " +
                            "  }); " +
                            "  if (modified) { " +
                            "    if (typeof saveState === 'function') saveState(); " +
                            "    if (typeof syncNativeAndroidWidgets === 'function') syncNativeAndroidWidgets(); " +
                            "  } " +
                            "} " +
                            "})();";
                    instance.getBridge().getWebView().evaluateJavascript(js, null);
                } catch (Exception e) {}
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both calls are repeated here, so a WebView that was not ready in onCreate gets the
        // bridge, and an intent set by onNewIntent is handled.
        configureWebView();
        handleWidgetIntent(getIntent());
        WearSyncManager.syncAllToWatch(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent in a later onStart sees this intent, whose
        // extras are consumed below.
        setIntent(intent);
        handleWidgetIntent(intent);
    }

    private void handleWidgetIntent(Intent intent) {
        // Reads all four extras before removing them, since the delayed task uses these captured
        // values.
        if (intent == null) return;
        String action = intent.getStringExtra("widget_action");
        String targetTab = intent.getStringExtra("target_tab");
        String filter = intent.getStringExtra("filter");
        boolean triggerPomodoro = intent.getBooleanExtra("pomodoro_active", false);
        // Consume the extras, so that a later onStart does not dispatch the same action again
        intent.removeExtra("widget_action");
        intent.removeExtra("target_tab");
        intent.removeExtra("filter");
        intent.removeExtra("pomodoro_active");

        // Any tab name outside timetable, tasks, runway and flowchart is dropped, so only these
        // four names can reach the quoted string in the script.
        if (targetTab != null && !"timetable".equals(targetTab) && !"tasks".equals(targetTab) && !"runway".equals(targetTab) && !"flowchart".equals(targetTab)) {
            targetTab = null;
        }
        final String finalTargetTab = targetTab;

        // Dispatch the widget action to the web app after a short delay
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().postDelayed(() -> {
                // Only the first matching case runs, in this order: add_task action, miluim
                // filter, pomodoro flag, then target tab. For example, an add_task intent that
                // also names a tab opens the add-task modal on the tasks tab only.
                if ("add_task".equals(action)) {
                    String js = "if (typeof window.setActiveMainTab === 'function') { " +
                            "window.setActiveMainTab('tasks'); " +
                            "} " +
                            "if (typeof window.openAddCustomTaskModal === 'function') { " +
                            "window.openAddCustomTaskModal('', 'course'); " +
                            "}";
                    getBridge().getWebView().evaluateJavascript(js, null);
                } else if ("miluim".equals(filter)) {
                    // Switches to the tasks tab, then clicks the miluim category pill 150 ms later
                    // in the page; nothing happens if the pill is not found.
                    String js = "if (typeof window.setActiveMainTab === 'function') { " +
                            "window.setActiveMainTab('tasks'); " +
                            "} " +
                            "setTimeout(() => { " +
                            "const pill = document.querySelector('.organit-pill[data-category=\"miluim\"]'); " +
                            "if (pill) pill.click(); " +
                            "}, 150);";
                    getBridge().getWebView().evaluateJavascript(js, null);
                } else if (triggerPomodoro) {
                    String js = "if (typeof window.setActiveMainTab === 'function') { " +
                            "window.setActiveMainTab('runway'); " +
                            "}";
                    getBridge().getWebView().evaluateJavascript(js, null);
                } else if (finalTargetTab != null) {
                    String js = "if (typeof window.setActiveMainTab === 'function') { " +
                            "window.setActiveMainTab('" + finalTargetTab + "'); " +
                            "}";
                    getBridge().getWebView().evaluateJavascript(js, null);
                }
            }, 450);
        }
    }

    private void configureWebView() {
        // Does nothing until Capacitor has created the bridge and its WebView.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        WebView webView = getBridge().getWebView();
        
        // Keep text zoom at 100%
        webView.getSettings().setTextZoom(100);
        
        // Force dark background on WebView
        webView.setBackgroundColor(Color.parseColor("#020617"));

        // Register interface to let Javascript directly update native Android widgets
        webView.addJavascriptInterface(new SemesteroWidgetBridge(this), "SemesteroWidgetBridge");

        // Open downloads in an external viewer
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads are not saved by the app; the URL is handed to whichever external app
            // accepts a view intent, and failures are only logged.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.e("SemesteroWebView", "Download listener error: " + e.getMessage());
            }
        });
    }
}
