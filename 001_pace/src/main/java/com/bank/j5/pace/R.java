package com.bank.j5.pace;

public final class R {
    public static final class color {
        public static int accent = 0x7f020000;
        public static int bg = 0x7f020003;
        public static int text = 0x7f020008;
        private color() {
        }
    }

    public static final class drawable {
        public static int ic_back = 0x7f040002;
        public static int ic_chevron = 0x7f040009;
        public static int ic_coffee = 0x7f04000a;
        public static int ic_launcher = 0x7f04000b;
        public static int ic_settings = 0x7f04000c;
        public static int ic_smooth = 0x7f04000d;
        public static int ic_splash = 0x7f04000e;
        public static int ic_splash_background = 0x7f04000f;
        public static int ic_splash_foreground = 0x7f040010;
        public static int ic_stat_pace = 0x7f040011;
        public static int ic_trip = 0x7f040012;
        public static int ic_wheel = 0x7f040013;
        public static int promptpay_qr = 0x7f040021;
        private drawable() {
        }
    }

    public static final class font {
        public static int barlow_medium = 0x7f050000;
        public static int barlow_semibold = 0x7f050001;
        public static int thai_anuphan = 0x7f050002;
        private font() {
        }
    }

    public static final class id {
        public static int page_scroll = 0x7f060037;
        private id() {
        }
    }

    public static final class plurals {
        public static int hard_brakes = 0x7f090000;
        public static int hard_starts = 0x7f090001;
        public static int sharp_turns = 0x7f090002;
        public static int trips_word = 0x7f090003;
        private plurals() {
        }
    }

    public static final class string {
        public static int acc_in_control = 0x7f0a0000;
        public static int acc_in_control_sub = 0x7f0a0001;
        public static int all_trips = 0x7f0a0002;
        public static int allow = 0x7f0a0003;
        public static int am = 0x7f0a0004;
        public static int app_name = 0x7f0a0006;
        public static int autostart = 0x7f0a0007;
        public static int avg_less = 0x7f0a0008;
        public static int avg_more = 0x7f0a0009;
        public static int avg_same = 0x7f0a000a;
        public static int back = 0x7f0a000b;
        public static int battery = 0x7f0a000c;
        public static int capacity = 0x7f0a0014;
        public static int capacity_sub = 0x7f0a0015;
        public static int chart_avg = 0x7f0a0016;
        public static int chart_desc = 0x7f0a0017;
        public static int chart_desc_avg = 0x7f0a0018;
        public static int chart_mean = 0x7f0a0019;
        public static int chart_title = 0x7f0a001a;
        public static int col_smooth = 0x7f0a001b;
        public static int col_used = 0x7f0a001c;
        public static int continue_sub_off = 0x7f0a001d;
        public static int continue_sub_on = 0x7f0a001e;
        public static int cornering = 0x7f0a001f;
        public static int cornering_learning = 0x7f0a0020;
        public static int cornering_need_location = 0x7f0a0021;
        public static int cornering_ready = 0x7f0a0022;
        public static int dock = 0x7f0a0023;
        public static int dock_sub = 0x7f0a0024;
        public static int donate_body = 0x7f0a0025;
        public static int donate_done = 0x7f0a0026;
        public static int donate_footer_desc = 0x7f0a0027;
        public static int donate_footer_lead = 0x7f0a0028;
        public static int donate_qr_desc = 0x7f0a0029;
        public static int donate_scan = 0x7f0a002a;
        public static int donate_title = 0x7f0a002b;
        public static int event_hard_brake = 0x7f0a002c;
        public static int event_hard_start = 0x7f0a002d;
        public static int event_sharp_turn = 0x7f0a002e;
        public static int floating_window = 0x7f0a002f;
        public static int following_distance = 0x7f0a0030;
        public static int grant = 0x7f0a0031;
        public static int history_rolled = 0x7f0a0032;
        public static int hud_acc_off = 0x7f0a0033;
        public static int hud_continue = 0x7f0a0034;
        public static int hud_continue_off = 0x7f0a0035;
        public static int hud_continue_on = 0x7f0a0036;
        public static int hud_hidden = 0x7f0a0037;
        public static int hud_hold = 0x7f0a0038;
        public static int hud_no_acc_data = 0x7f0a0039;
        public static int hud_no_car_data = 0x7f0a003a;
        public static int hud_on_screen = 0x7f0a003b;
        public static int hud_short_stop = 0x7f0a003c;
        public static int hud_trip_ended = 0x7f0a003d;
        public static int issue_hidden_sub = 0x7f0a003e;
        public static int issue_hidden_title = 0x7f0a003f;
        public static int issue_nocar_sub = 0x7f0a0040;
        public static int issue_nocar_title = 0x7f0a0041;
        public static int issue_overlay_sub = 0x7f0a0042;
        public static int issue_overlay_title = 0x7f0a0043;
        public static int issue_usage_sub = 0x7f0a0044;
        public static int issue_usage_title = 0x7f0a0045;
        public static int issue_vendor_sub = 0x7f0a0046;
        public static int issue_vendor_title = 0x7f0a0047;
        public static int km_left = 0x7f0a0048;
        public static int no_harsh = 0x7f0a0049;
        public static int no_overlay_screen = 0x7f0a004a;
        public static int no_usage_screen = 0x7f0a004b;
        public static int notif_channel = 0x7f0a004c;
        public static int notif_stop = 0x7f0a004d;
        public static int notif_text = 0x7f0a004e;
        public static int notif_title = 0x7f0a004f;
        public static int opacity = 0x7f0a0050;
        public static int pm = 0x7f0a0051;
        public static int position = 0x7f0a0052;
        public static int position_sub = 0x7f0a0053;
        public static int range_after = 0x7f0a0054;
        public static int range_note_avg = 0x7f0a0055;
        public static int range_note_trip = 0x7f0a0056;
        public static int range_waiting = 0x7f0a0057;
        public static int recent_earlier_empty = 0x7f0a0058;
        public static int recent_empty = 0x7f0a0059;
        public static int recent_trips = 0x7f0a005a;
        public static int relearn = 0x7f0a005b;
        public static int relearn_confirm = 0x7f0a005c;
        public static int reset = 0x7f0a005d;
        public static int reset_avg = 0x7f0a005e;
        public static int reset_avg_confirm = 0x7f0a005f;
        public static int reset_trip = 0x7f0a0060;
        public static int reset_trip_confirm = 0x7f0a0061;
        public static int row_desc_cons = 0x7f0a0062;
        public static int row_desc_smooth = 0x7f0a0063;
        public static int row_desc_used = 0x7f0a0064;
        public static int save = 0x7f0a0065;
        public static int section_calibration = 0x7f0a0066;
        public static int section_language = 0x7f0a0067;
        public static int section_shown = 0x7f0a0068;
        public static int section_trip = 0x7f0a0069;
        public static int section_window = 0x7f0a006a;
        public static int see_all = 0x7f0a006b;
        public static int see_all_desc = 0x7f0a006c;
        public static int settings = 0x7f0a006d;
        public static int show = 0x7f0a006e;
        public static int show_idle = 0x7f0a006f;
        public static int show_idle_sub = 0x7f0a0070;
        public static int size = 0x7f0a0071;
        public static int smooth_hint_live = 0x7f0a0072;
        public static int smooth_hint_off = 0x7f0a0073;
        public static int smooth_hint_trip_end = 0x7f0a0074;
        public static int smooth_live = 0x7f0a0075;
        public static int smooth_measuring = 0x7f0a0076;
        public static int smooth_off = 0x7f0a0077;
        public static int smooth_too_short = 0x7f0a0078;
        public static int smooth_trip_end = 0x7f0a0079;
        public static int smoothness = 0x7f0a007a;
        public static int start_over = 0x7f0a007b;
        public static int start_over_sub = 0x7f0a007c;
        public static int toast_avg_reset = 0x7f0a007e;
        public static int toast_capacity_range = 0x7f0a007f;
        public static int toast_overlay_first = 0x7f0a0080;
        public static int toast_relearn = 0x7f0a0081;
        public static int toast_saved = 0x7f0a0082;
        public static int toast_trip_reset = 0x7f0a0083;
        public static int today = 0x7f0a0084;
        public static int trip_empty = 0x7f0a0085;
        public static int trip_last = 0x7f0a0086;
        public static int trip_since = 0x7f0a0087;
        public static int trip_this = 0x7f0a0088;
        public static int used_pct = 0x7f0a0089;
        public static int yesterday = 0x7f0a008a;
        private string() {
        }
    }

    public static final class style {
        public static int Theme_Pace = 0x7f0b0005;
        private style() {
        }
    }

    private R() {
    }
}
