package com.dorreno.semestero;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_notification = 2131165303;
        public static int splash = 2131165319;
        public static int widget_badge_bg = 2131165323;
        public static int widget_button_cyan_bg = 2131165324;
        public static int widget_button_emerald_bg = 2131165325;
        public static int widget_card_bg = 2131165326;
    }

    public static final class id {
        private id() {}

        public static int btn_complete_task_1 = 2131230789;
        public static int btn_complete_task_2 = 2131230790;
        public static int btn_launch_campus = 2131230791;
        public static int btn_launch_cheesefork = 2131230792;
        public static int btn_launch_drive = 2131230793;
        public static int btn_launch_moodle = 2131230794;
        public static int btn_launch_panopto = 2131230795;
        public static int btn_miluim_minus = 2131230796;
        public static int btn_miluim_plus = 2131230797;
        public static int btn_next_class = 2131230798;
        public static int btn_pomodoro_mode = 2131230799;
        public static int btn_pomodoro_toggle = 2131230800;
        public static int btn_prev_class = 2131230801;
        public static int btn_widget_add_task = 2131230802;
        public static int widget_action_hint = 2131230937;
        public static int widget_app_tag = 2131230938;
        public static int widget_class_details = 2131230939;
        public static int widget_class_lecturer = 2131230940;
        public static int widget_class_page = 2131230941;
        public static int widget_course_title = 2131230942;
        public static int widget_exam_countdown_badge = 2131230943;
        public static int widget_exam_huge_days = 2131230944;
        public static int widget_exam_sub = 2131230945;
        public static int widget_exam_title = 2131230946;
        public static int widget_finals_exam_course = 2131230947;
        public static int widget_finals_exam_days = 2131230948;
        public static int widget_finals_exam_name = 2131230949;
        public static int widget_finals_gpa_root = 2131230950;
        public static int widget_gpa_current = 2131230951;
        public static int widget_gpa_honors_badge = 2131230952;
        public static int widget_gpa_target = 2131230953;
        public static int widget_launchpad_root = 2131230954;
        public static int widget_miluim_days_count = 2131230955;
        public static int widget_miluim_right_1 = 2131230956;
        public static int widget_miluim_right_2 = 2131230957;
        public static int widget_miluim_right_3 = 2131230958;
        public static int widget_miluim_root = 2131230959;
        public static int widget_miluim_status_badge = 2131230960;
        public static int widget_pomodoro_daily_goal = 2131230961;
        public static int widget_pomodoro_root = 2131230962;
        public static int widget_pomodoro_task_title = 2131230963;
        public static int widget_pomodoro_time = 2131230964;
        public static int widget_root = 2131230965;
        public static int widget_sched_day_mon = 2131230966;
        public static int widget_sched_day_sun = 2131230967;
        public static int widget_sched_day_thu = 2131230968;
        public static int widget_sched_day_tue = 2131230969;
        public static int widget_sched_day_wed = 2131230970;
        public static int widget_schedule_root = 2131230971;
        public static int widget_schedule_total_hours = 2131230972;
        public static int widget_status_text = 2131230973;
        public static int widget_task_item_1 = 2131230974;
        public static int widget_task_item_2 = 2131230975;
        public static int widget_task_row_1 = 2131230976;
        public static int widget_task_row_2 = 2131230977;
        public static int widget_tasks_count_summary = 2131230978;
        public static int widget_tasks_root = 2131230979;
        public static int widget_time_badge = 2131230980;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int widget_finals_gpa = 2131427373;
        public static int widget_launchpad = 2131427374;
        public static int widget_miluim = 2131427375;
        public static int widget_next_class = 2131427376;
        public static int widget_pomodoro = 2131427377;
        public static int widget_schedule = 2131427378;
        public static int widget_tasks_exam = 2131427379;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558454;
        public static int package_name = 2131558456;
        public static int title_activity_main = 2131558459;
        public static int widget_finals_gpa_desc = 2131558460;
        public static int widget_launchpad_desc = 2131558461;
        public static int widget_miluim_desc = 2131558462;
        public static int widget_next_class_desc = 2131558463;
        public static int widget_pomodoro_desc = 2131558464;
        public static int widget_schedule_desc = 2131558465;
        public static int widget_tasks_exam_desc = 2131558466;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int widget_finals_gpa_info = 2131755011;
        public static int widget_launchpad_info = 2131755012;
        public static int widget_miluim_info = 2131755013;
        public static int widget_next_class_info = 2131755014;
        public static int widget_pomodoro_info = 2131755015;
        public static int widget_schedule_info = 2131755016;
        public static int widget_tasks_exam_info = 2131755017;
    }
}
