package com.dorreno.semestero;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void scheduleShowsStoredHoursAndDays() throws Exception {
        AppHost.context().getSharedPreferences("SemesteroWidgetPrefs", Context.MODE_PRIVATE).edit()
                .putString("sched_total_hours", "18 ש״ס")
                .putString("sched_sun", "אינפי 1")
                .putString("sched_thu", "פיזיקה 2")
                .apply();

        View widget = AppHost.widget(AppHost.place(SemesteroScheduleWidget.class));

        assertEquals("18 ש״ס", AppHost.text(widget, R.id.widget_schedule_total_hours));
        assertEquals("אינפי 1", AppHost.text(widget, R.id.widget_sched_day_sun));
        assertEquals("אין שיעורים מתוזמנים", AppHost.text(widget, R.id.widget_sched_day_mon));
        assertEquals("פיזיקה 2", AppHost.text(widget, R.id.widget_sched_day_thu));
    }
}
