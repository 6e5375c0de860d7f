/*
 * Places each widget through AppHost with values already written into the shared preferences, then
 * taps its views as the launcher would. Each test checks the redrawn text, the preferences the tap
 * writes, and the activity intent that a tap starts. assertOpensTab ties a tap to a MainActivity
 * intent with the expected target_tab. The tests cover paging in the next-class widget, task
 * ticks, the reserve-duty day counter with its tiers, the timer modes, the launchpad addresses,
 * and the default texts of the schedule and GPA widgets.
 */
package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The widgets as the launcher places and taps them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Tests write here before placing a widget, because a placed widget draws from this file.
     */
    private final SharedPreferences prefs = AppHost.prefs();

    /** Taps the view and checks that MainActivity opens on the given tab. */
    private static Intent assertOpensTab(View widget, int id, String tab) {
        Intent intent = AppHost.open(widget, id);
        // The tapped view must start MainActivity itself, not just any activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A null tab means the intent must carry no target_tab extra.
        assertEquals(tab, intent.getStringExtra("target_tab"));
        return intent;
    }

    @Test
    public void nextClassPagesThroughAllClassesWithWrapAround() throws Exception {
        // Three classes are stored. Only the second has its own time, so the others fall back to
        // class_time.
        prefs.edit().putInt("all_classes_count", 3)
                .putString("all_classes_json", "[{\"title\":\"אינפי\"},{\"title\":\"פיזיקה\",\"time\":\"12:00\"},{\"title\":\"אלגברה\"}]")
                .putString("class_time", "08:30").apply();
        View widget = AppHost.widget(AppHost.place(SemesteroNextClassWidget.class));
        assertEquals("אינפי", AppHost.text(widget, R.id.widget_course_title));
        assertEquals("1/3", AppHost.text(widget, R.id.widget_class_page));

        // Next moves from page 1 to page 2 and shows that entry's own time.
        AppHost.tap(widget, R.id.btn_next_class);
        assertEquals("פיזיקה", AppHost.text(widget, R.id.widget_course_title));
        assertEquals("12:00", AppHost.text(widget, R.id.widget_time_badge));
        assertEquals("2/3", AppHost.text(widget, R.id.widget_class_page));

        // Two taps back from page 2 go to page 1 and then wrap around to page 3, which shows the
        // fallback time 08:30.
        AppHost.tap(widget, R.id.btn_prev_class);
        AppHost.tap(widget, R.id.btn_prev_class);
        assertEquals("אלגברה", AppHost.text(widget, R.id.widget_course_title));
        assertEquals("08:30", AppHost.text(widget, R.id.widget_time_badge));
        assertEquals("3/3", AppHost.text(widget, R.id.widget_class_page));

        // With the stored count cut to one class, a tap on next leaves the shown title as it was.
        // Only the ACTION_REFRESH broadcast redraws from class_title.
        prefs.edit().putInt("all_classes_count", 1).putInt("class_index", 0).putString("class_title", "מכניקה").apply();
        AppHost.tap(widget, R.id.btn_next_class);
        assertEquals("אלגברה", AppHost.text(widget, R.id.widget_course_title));
        AppHost.context().sendBroadcast(new Intent(AppHost.context(), SemesteroNextClassWidget.class)
                .setAction(SemesteroNextClassWidget.ACTION_REFRESH));
        AppHost.idle(0);
        assertEquals("מכניקה", AppHost.text(widget, R.id.widget_course_title));
        // After the refresh, the page label shows a single page.
        assertEquals("1/1", AppHost.text(widget, R.id.widget_class_page));

        assertOpensTab(widget, R.id.widget_root, "timetable");
    }

    @Test
    public void tasksWidgetTicksRecordTheTaskForTheApp() throws Exception {
        // Only task 1 is stored, so the second row must be hidden.
        prefs.edit().putString("exam_days", "5").putString("exam_title", "אינפי 2")
                .putString("task_1", "תרגיל 3").putString("task_1_id", "t1").apply();
        View widget = AppHost.widget(AppHost.place(SemesteroTasksExamWidget.class));
        assertEquals("5", AppHost.text(widget, R.id.widget_exam_huge_days));
        assertEquals("אינפי 2", AppHost.text(widget, R.id.widget_exam_title));
        assertEquals("תרגיל 3", AppHost.text(widget, R.id.widget_task_item_1));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_task_row_2).getVisibility());

        AppHost.tap(widget, R.id.btn_complete_task_1);
        // Ticking redraws the button as a check mark and records the task id for the web app.
        assertEquals("✓", AppHost.text(widget, R.id.btn_complete_task_1));
        assertEquals("t1", prefs.getString("completed_from_widget_ids", null));

        prefs.edit().putString("task_2", "דוח מעבדה").putString("task_2_id", "t2").apply();
        // The second task is added straight to the preferences, so pushUpdate is needed to redraw
        // the widget before row 2 can be tapped.
        SemesteroTasksExamWidget.pushUpdate(AppHost.context());
        assertEquals("דוח מעבדה", AppHost.text(widget, R.id.widget_task_item_2));
        AppHost.tap(widget, R.id.btn_complete_task_2);
        assertEquals("✓", AppHost.text(widget, R.id.btn_complete_task_2));
        // Recorded ids are joined with commas in the order they were ticked.
        assertEquals("t1,t2", prefs.getString("completed_from_widget_ids", null));

        AppHost.tap(widget, R.id.btn_complete_task_1);
        // Unticking task 1 restores the empty circle and removes only t1, which leaves t2.
        assertEquals("○", AppHost.text(widget, R.id.btn_complete_task_1));
        assertEquals("t2", prefs.getString("completed_from_widget_ids", null));

        // The add button opens the tasks tab with the add_task action. The card opens the same tab
        // without an action.
        assertEquals("add_task", assertOpensTab(widget, R.id.btn_widget_add_task, "tasks").getStringExtra("widget_action"));
        assertNull(assertOpensTab(widget, R.id.widget_tasks_root, "tasks").getStringExtra("widget_action"));
    }

    @Test
    public void miluimButtonsCountDaysWithinLimitsAndShowEachTiersRights() throws Exception {
        View widget = AppHost.widget(AppHost.place(SemesteroMiluimWidget.class));
        // Minus at zero days stays at zero and shows the no-duty badge and a zero-day line.
        AppHost.tap(widget, R.id.btn_miluim_minus);
        assertEquals("0", AppHost.text(widget, R.id.widget_miluim_days_count));
        assertEquals("💤 ללא שמ״פ", AppHost.text(widget, R.id.widget_miluim_status_badge));
        assertEquals("• 0 ימי שמ״פ פעילים", AppHost.text(widget, R.id.widget_miluim_right_1));

        // Each row holds the stored days, the count expected after one plus tap, and the three
        // rights lines for that count. For example, 9 becomes 10, which is the first count to show
        // the third-exam-date right.
        String[][] tiers = {
            {"0", "1", "✓ דחיית מועדי הגשת תרגילים", "✓ פנופטו פתוח לקורסי הסמסטר", "✓ התאמות היעדרות פרטניות"},
            {"9", "10", "✓ זכאות למועד ג׳ בכל הקורסים", "✓ דחיית מטלות והתאמות הגשה", "✓ פנופטו פתוח וסיוע אקדמי"},
            {"13", "14", "✓ 1 נ״ז פטור אקדמי (מאושר)", "✓ זכאות למועד ג׳ בכל הקורסים", "✓ הקלטות פנופטו וסיוע חונכות"},
            {"20", "21", "✓ 2 נ״ז פטור אקדמי (מאושר)", "✓ זכאות למועד ג׳ בכל הקורסים", "✓ הקלטות פנופטו וסיוע חונכות"},
            {"365", "365", "✓ 2 נ״ז פטור אקדמי (מאושר)", "✓ זכאות למועד ג׳ בכל הקורסים", "✓ הקלטות פנופטו וסיוע חונכות"},
        };
        // Each tier is set straight in the preferences before the tap, so every plus starts from
        // that row's value.
        for (String[] tier : tiers) {
            prefs.edit().putString("miluim_days", tier[0]).apply();
            AppHost.tap(widget, R.id.btn_miluim_plus);
            // The last row shows that plus at 365 stays at 365.
            assertEquals(tier[1], AppHost.text(widget, R.id.widget_miluim_days_count));
            assertEquals("🎖️ פעיל תשפ״ז", AppHost.text(widget, R.id.widget_miluim_status_badge));
            assertEquals(tier[2], AppHost.text(widget, R.id.widget_miluim_right_1));
            assertEquals(tier[3], AppHost.text(widget, R.id.widget_miluim_right_2));
            assertEquals(tier[4], AppHost.text(widget, R.id.widget_miluim_right_3));
        }
        AppHost.tap(widget, R.id.btn_miluim_minus);
        // Minus from 365 must queue 364 days for the app to take up.
        assertEquals(364, prefs.getInt("pending_miluim_days_sync", -1));

        // The card opens the tasks tab filtered to miluim.
        assertEquals("miluim", assertOpensTab(widget, R.id.widget_miluim_root, "tasks").getStringExtra("filter"));
    }

    @Test
    public void pomodoroTogglesAndCyclesModesResettingTheTimer() throws Exception {
        View widget = AppHost.widget(AppHost.place(SemesteroPomodoroWidget.class));
        assertEquals("▶️ התחל", AppHost.text(widget, R.id.btn_pomodoro_toggle));
        // A tap switches the toggle from the start label to the pause label.
        AppHost.tap(widget, R.id.btn_pomodoro_toggle);
        assertEquals("⏸️ השהה", AppHost.text(widget, R.id.btn_pomodoro_toggle));

        // The running time is set to 07:12, so each mode tap can be seen to reset it.
        prefs.edit().putString("pomodoro_time", "07:12").apply();
        // The mode button cycles 25, 50, 90 and back to 25. Each step shows that length with :00
        // and stops the timer.
        for (String mode : new String[] {"50", "90", "25"}) {
            AppHost.tap(widget, R.id.btn_pomodoro_mode);
            assertEquals(mode + "m", AppHost.text(widget, R.id.btn_pomodoro_mode));
            assertEquals(mode + ":00", AppHost.text(widget, R.id.widget_pomodoro_time));
            assertEquals("▶️ התחל", AppHost.text(widget, R.id.btn_pomodoro_toggle));
        }

        // The card opens the runway tab with pomodoro_active set.
        assertTrue(assertOpensTab(widget, R.id.widget_pomodoro_root, "runway").getBooleanExtra("pomodoro_active", false));
    }

    @Test
    public void launchpadButtonsOpenTheirSitesAndTheCardOpensTheApp() throws Exception {
        // Only the third button takes its address from the preferences. The others open fixed
        // addresses.
        prefs.edit().putString("launchpad_cheesefork_url", "https://cheesefork.example/").apply();
        View widget = AppHost.widget(AppHost.place(SemesteroLaunchpadWidget.class));
        int[] buttons = {R.id.btn_launch_moodle, R.id.btn_launch_panopto, R.id.btn_launch_cheesefork, R.id.btn_launch_campus, R.id.btn_launch_drive};
        String[] sites = {"https://moodle26.dorreno.ac.il/", "https://panopto.dorreno.ac.il/", "https://cheesefork.example/",
            "https://portalex.dorreno.ac.il/irj/portal/external/CampusMob", "https://drive-portal.example/"};
        for (int i = 0; i < buttons.length; i++) {
            Intent site = AppHost.open(widget, buttons[i]);
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            assertEquals(sites[i], site.getDataString());
        }
        // The launchpad card opens MainActivity with neither a target_tab nor a filter.
        assertFalse(assertOpensTab(widget, R.id.widget_launchpad_root, null).hasExtra("filter"));
    }

    @Test
    public void scheduleShowsStoredHoursAndDays() throws Exception {
        // Only Sunday and Thursday are set, so the days in between show the no-classes text.
        prefs.edit().putString("sched_total_hours", "18 ש״ס").putString("sched_sun", "אינפי 1")
                .putString("sched_thu", "פיזיקה 2").apply();

        View widget = AppHost.widget(AppHost.place(SemesteroScheduleWidget.class));

        assertEquals("18 ש״ס", AppHost.text(widget, R.id.widget_schedule_total_hours));
        assertEquals("אינפי 1", AppHost.text(widget, R.id.widget_sched_day_sun));
        assertEquals("אין שיעורים מתוזמנים", AppHost.text(widget, R.id.widget_sched_day_mon));
        assertEquals("פיזיקה 2", AppHost.text(widget, R.id.widget_sched_day_thu));
        assertOpensTab(widget, R.id.widget_schedule_root, "timetable");
    }

    @Test
    public void finalsGpaShowsStoredValuesElseDefaults() throws Exception {
        // Only two keys are set. Target, badge and exam days must show their defaults, "--" for
        // the days.
        prefs.edit().putString("gpa_current", "91.5").putString("finals_exam_course", "אלגברה").apply();

        View widget = AppHost.widget(AppHost.place(SemesteroFinalsGpaWidget.class));

        assertEquals("91.5", AppHost.text(widget, R.id.widget_gpa_current));
        assertEquals("יעד סמסטר: --", AppHost.text(widget, R.id.widget_gpa_target));
        assertEquals("✨ מצב התחלתי", AppHost.text(widget, R.id.widget_gpa_honors_badge));
        assertEquals("--", AppHost.text(widget, R.id.widget_finals_exam_days));
        assertEquals("אלגברה", AppHost.text(widget, R.id.widget_finals_exam_course));
        assertOpensTab(widget, R.id.widget_finals_gpa_root, "runway");
    }
}
