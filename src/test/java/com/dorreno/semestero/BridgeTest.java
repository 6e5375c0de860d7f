/*
 * Drives the methods of the JavaScript interface that a launched MainActivity registers. Each test
 * checks three results: the values stored in the SemesteroWidgetPrefs file, the text of widgets
 * placed through AppHost, and the data item that the bridge writes at WearSyncManager.SYNC_PATH.
 * The @Before method launches a fresh activity and fetches its bridge before each test. Each test
 * places its widgets before calling the bridge, so its assertions read views that the call has
 * redrawn. The last test starts a local HTTP server to check how fetchMoodleIcs reports a
 * calendar, an HTTP error and a refused connection.
 */
package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web app's calls on window.SemesteroWidgetBridge, as a launched MainActivity registers it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity activity;
    private MainActivity.SemesteroWidgetBridge bridge;
    /**
     * This is the same preferences file that the widgets and the bridge read, so values written
     * here reach them directly.
     */
    private final SharedPreferences prefs = AppHost.prefs();

    @Before
    public void launch() throws Exception {
        activity = AppHost.launch().get();
        // The bridge is taken from the WebView's registered interface rather than constructed, so
        // it is tied to this launched activity.
        bridge = AppHost.bridge(activity);
    }

    /**
     * Reads back what the bridge last wrote for the watch at SYNC_PATH, as a DataMap keyed like
     * the preferences.
     */
    private DataMap watchData() {
        return Wearable.getDataClient(activity).getItem(WearSyncManager.SYNC_PATH).getDataMap();
    }

    @Test
    public void openExternalUrlOpensTheTrimmedUrlInANewTask() {
        // A blank URL must start nothing, so no activity is queued.
        bridge.openExternalUrl("   ");
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.openExternalUrl("  https://moodle.example/course/view.php?id=7 ");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://moodle.example/course/view.php?id=7", browser.getDataString());
        // The masked flag bit is nonzero only if FLAG_ACTIVITY_NEW_TASK was set on the browser
        // intent.
        assertNotEquals(0, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void updateClassWidgetStoresRedrawsAndSyncsTheWatch() throws Exception {
        View widget = AppHost.widget(AppHost.place(SemesteroNextClassWidget.class));

        // A count of 0 and a null list still leave one class to page through: the stored count
        // becomes 1, the stored list becomes empty, and the page label reads 1/1.
        bridge.updateClassWidget("מכניקה", "10:30", "אולמן 506", "ד״ר כהן", "בעוד 20 דק׳", 0, null);

        assertEquals("מכניקה", prefs.getString("class_title", null));
        assertEquals(1, prefs.getInt("all_classes_count", 0));
        assertEquals("", prefs.getString("all_classes_json", null));
        assertEquals("מכניקה", AppHost.text(widget, R.id.widget_course_title));
        assertEquals("אולמן 506", AppHost.text(widget, R.id.widget_class_details));
        assertEquals("1/1", AppHost.text(widget, R.id.widget_class_page));
        assertEquals("מכניקה", watchData().get("class_title"));
    }

    @Test
    public void updateTasksWidgetStoresTheThirdTaskFromTheListAndRedraws() throws Exception {
        View widget = AppHost.widget(AppHost.place(SemesteroTasksExamWidget.class));

        // The second task's text is a single space, and the test expects row 2 to be hidden for
        // it. The third task comes from the JSON list, not from the positional arguments.
        bridge.updateTasksWidget("5", "אינפי 2", "מועד א׳", "תרגיל 3", "t1", " ", "", "3 משימות",
                "[{\"id\":\"t1\"},{\"id\":\"t2\"},{\"id\":\"t3\",\"course\":\"מבני נתונים\",\"title\":\"עבודה 2\"}]");

        // The third list entry's course is put in brackets before its title, behind a pin, and its
        // id is stored under task_3_id.
        assertEquals("📌 [מבני נתונים] עבודה 2", prefs.getString("task_3", null));
        assertEquals("t3", prefs.getString("task_3_id", null));
        assertEquals("5", AppHost.text(widget, R.id.widget_exam_huge_days));
        assertEquals("תרגיל 3", AppHost.text(widget, R.id.widget_task_item_1));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_task_row_2).getVisibility());
        assertEquals("אינפי 2", watchData().get("exam_title"));

        bridge.updateTasksWidget("4", "אינפי 2", "מועד א׳", "תרגיל 3", "t1", "דוח מעבדה", "t2", "2 משימות",
                "[{},{},{\"id\":\"t9\",\"course\":\"פיזיקה\",\"title\":\"[פיזיקה] דוח\"}]");
        // A title that already starts with the bracketed course name is stored without a pin or a
        // second bracket.
        assertEquals("[פיזיקה] דוח", prefs.getString("task_3", null));
        assertEquals("דוח מעבדה", AppHost.text(widget, R.id.widget_task_item_2));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_task_row_2).getVisibility());

        // With every field empty and an empty list, the stored list becomes "[]", the watch gets
        // an empty task_3, and the first row shows the no-open-tasks text.
        bridge.updateTasksWidget("3", "אינפי 2", "", "", "", "", "", "", "");
        assertEquals("[]", prefs.getString("all_tasks_json", null));
        assertEquals("", watchData().get("task_3"));
        assertEquals("אין משימות פתוחות 🎉", AppHost.text(widget, R.id.widget_task_item_1));
    }

    @Test
    public void pendingTaskIdsAndMiluimDaysAreHandedOverOnce() throws Exception {
        View tasks = AppHost.widget(AppHost.place(SemesteroTasksExamWidget.class));
        View miluim = AppHost.widget(AppHost.place(SemesteroMiluimWidget.class));
        bridge.updateTasksWidget("5", "אינפי 2", "", "תרגיל 3", "t1", "", "", "", "[]");
        // Before any widget tap, the getters report nothing pending: an empty id string and -1
        // days.
        assertEquals("", bridge.getPendingCompletedTaskIds());
        assertEquals(-1, bridge.getPendingMiluimDays());

        AppHost.tap(tasks, R.id.btn_complete_task_1);
        AppHost.tap(miluim, R.id.btn_miluim_plus);

        // Each getter hands its pending value over once and then resets it, so a second call
        // returns "" and -1 again.
        assertEquals("t1", bridge.getPendingCompletedTaskIds());
        assertEquals("", bridge.getPendingCompletedTaskIds());
        assertEquals(1, bridge.getPendingMiluimDays());
        assertEquals(-1, bridge.getPendingMiluimDays());
    }

    @Test
    public void miluimScheduleGpaAndPomodoroUpdatesStoreAndRedraw() throws Exception {
        View miluim = AppHost.widget(AppHost.place(SemesteroMiluimWidget.class));
        View schedule = AppHost.widget(AppHost.place(SemesteroScheduleWidget.class));
        View gpa = AppHost.widget(AppHost.place(SemesteroFinalsGpaWidget.class));
        View pomodoro = AppHost.widget(AppHost.place(SemesteroPomodoroWidget.class));

        bridge.updateMiluimWidget("12", "🎖️ פעיל", "זכות 1", "זכות 2", "זכות 3");
        assertEquals("12", AppHost.text(miluim, R.id.widget_miluim_days_count));
        assertEquals("זכות 3", AppHost.text(miluim, R.id.widget_miluim_right_3));

        // The seven-argument call also stores the full timetable JSON. The six-argument call that
        // follows updates the hours and days but leaves that JSON as it was.
        bridge.updateScheduleWidget("18 ש״ס", "א", "ב", "ג", "ד", "ה", "[{\"day\":0}]");
        bridge.updateScheduleWidget("20 ש״ס", "א", "ב", "ג", "ד", "ה");
        assertEquals("[{\"day\":0}]", prefs.getString("full_timetable_json", null));
        assertEquals("20 ש״ס", AppHost.text(schedule, R.id.widget_schedule_total_hours));
        assertEquals("ה", AppHost.text(schedule, R.id.widget_sched_day_thu));
        assertEquals("20 ש״ס", watchData().get("sched_total_hours"));

        bridge.updateFinalsGpaWidget("91.5", "יעד: 92", "🎖️ דיקן", "12", "ימים לבחינה", "אלגברה");
        assertEquals("91.5", AppHost.text(gpa, R.id.widget_gpa_current));
        assertEquals("אלגברה", AppHost.text(gpa, R.id.widget_finals_exam_course));
        assertEquals("91.5", watchData().get("gpa_current"));

        // The final true marks the timer as running, so the toggle button shows the pause label.
        bridge.updatePomodoroWidget("12:34", "50m", "סיכום", "4/8", true);
        assertEquals("12:34", AppHost.text(pomodoro, R.id.widget_pomodoro_time));
        assertEquals("50m", AppHost.text(pomodoro, R.id.btn_pomodoro_mode));
        assertEquals("⏸️ השהה", AppHost.text(pomodoro, R.id.btn_pomodoro_toggle));
    }

    @Test
    public void cheeseforkButtonOpensTheGivenWebUrlElseTheDefault() throws Exception {
        View launchpad = AppHost.widget(AppHost.place(SemesteroLaunchpadWidget.class));

        // The URL is trimmed before it is stored, so the button opens it without the surrounding
        // spaces.
        bridge.updateLaunchpadCheeseForkUrl(" https://cheesefork.example/?semester=202601 ");
        assertEquals("https://cheesefork.example/?semester=202601", AppHost.open(launchpad, R.id.btn_launch_cheesefork).getDataString());

        // An ftp URL is not taken, and the button falls back to its built-in default address.
        bridge.updateLaunchpadCheeseForkUrl("ftp://cheesefork.example/");
        assertEquals("https://cheesefork.cf/", AppHost.open(launchpad, R.id.btn_launch_cheesefork).getDataString());
    }

    @Test
    public void refreshRedrawsEveryPlacedWidgetAndClearBringsBackTheDefaults() throws Exception {
        // Each row holds a provider, the preferences key it shows, the view that shows it, and the
        // text that view holds after clearWidgetData.
        Object[][] widgets = {
            {SemesteroNextClassWidget.class, "class_title", R.id.widget_course_title, "אין שיעורים קרובים"},
            {SemesteroTasksExamWidget.class, "exam_title", R.id.widget_exam_title, "אין בחינות קרובות"},
            {SemesteroMiluimWidget.class, "miluim_days", R.id.widget_miluim_days_count, "0"},
            {SemesteroScheduleWidget.class, "sched_total_hours", R.id.widget_schedule_total_hours, "0 ש״ס • טרם הוגדרה מערכת"},
            {SemesteroFinalsGpaWidget.class, "gpa_current", R.id.widget_gpa_current, "0.0"},
            {SemesteroPomodoroWidget.class, "pomodoro_time", R.id.widget_pomodoro_time, "25:00"},
        };
        View[] views = new View[widgets.length];
        for (int i = 0; i < widgets.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) widgets[i][0];
            views[i] = AppHost.widget(AppHost.place(provider));
            // Values are written straight into the preferences, not through the bridge, so they
            // can only reach the screen through refreshAllWidgets.
            prefs.edit().putString((String) widgets[i][1], "value " + i).apply();
        }
        View launchpad = AppHost.widget(AppHost.place(SemesteroLaunchpadWidget.class));
        prefs.edit().putString("launchpad_cheesefork_url", "https://cheesefork.example/").apply();

        bridge.refreshAllWidgets();
        for (int i = 0; i < widgets.length; i++) {
            assertEquals("value " + i, AppHost.text(views[i], (Integer) widgets[i][2]));
        }
        // Refresh also rebuilds the launchpad's PendingIntent from the stored
        // launchpad_cheesefork_url.
        assertEquals("https://cheesefork.example/", AppHost.open(launchpad, R.id.btn_launch_cheesefork).getDataString());

        // Clearing must bring back each widget's default text and the launchpad's default address,
        // which proves the stored keys were removed and the widgets redrawn.
        bridge.clearWidgetData();
        for (int i = 0; i < widgets.length; i++) {
            assertEquals(widgets[i][3], AppHost.text(views[i], (Integer) widgets[i][2]));
        }
        assertEquals("https://cheesefork.cf/", AppHost.open(launchpad, R.id.btn_launch_cheesefork).getDataString());
    }

    @Test
    public void fetchMoodleIcsReturnsTheCalendarOrAnError() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server on the
        // next lines.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/calendar.ics", exchange -> {
            byte[] body = "BEGIN:VCALENDAR\r\nSUMMARY:אינפי\r\nEND:VCALENDAR".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The body is sent with CRLF line breaks and comes back with LF, each line ending in a
            // newline. This shows the response is read line by line and joined again.
            assertEquals("BEGIN:VCALENDAR\nSUMMARY:אינפי\nEND:VCALENDAR\n", bridge.fetchMoodleIcs(base + "/calendar.ics"));
            // The server has no context for this path, so it answers 404, and the bridge turns
            // that into the "ERROR: HTTP 404" text.
            assertEquals("ERROR: HTTP 404", bridge.fetchMoodleIcs(base + "/missing.ics"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Opening and at once closing a socket yields a port that nothing listens on, so the next
        // fetch fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = bridge.fetchMoodleIcs("http://127.0.0.1:" + closedPort + "/calendar.ics");
        // A failed connection must still produce an "ERROR: " string, but not the "ERROR: HTTP"
        // form that is kept for status codes.
        assertTrue(refused, refused.startsWith("ERROR: ") && !refused.startsWith("ERROR: HTTP"));
    }
}
