package com.bank.j5.pace.installer;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int control_blue = 0x7f020004;
        public static int screen_bg = 0x7f020007;
        public static int text = 0x7f020008;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_chevron = 0x7f040007;
        public static int ic_coffee = 0x7f040008;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int promptpay_qr = 0x7f040018;
    }

    public static final class font {
        private font() {}

        public static int barlow_medium = 0x7f050000;
        public static int barlow_semibold = 0x7f050001;
        public static int thai_anuphan = 0x7f050002;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}

        public static int address_hint = 0x7f0a0000;
        public static int address_invalid = 0x7f0a0001;
        public static int app_name = 0x7f0a0003;
        public static int btn_cancel = 0x7f0a0004;
        public static int btn_connect = 0x7f0a0005;
        public static int btn_done = 0x7f0a0006;
        public static int btn_find = 0x7f0a0007;
        public static int btn_install = 0x7f0a0008;
        public static int btn_open = 0x7f0a0009;
        public static int btn_search_again = 0x7f0a000a;
        public static int btn_stop = 0x7f0a000b;
        public static int btn_try_again = 0x7f0a000c;
        public static int btn_uninstall = 0x7f0a000d;
        public static int btn_update = 0x7f0a000e;
        public static int car_name = 0x7f0a0016;
        public static int check_awake = 0x7f0a0017;
        public static int check_debugging = 0x7f0a0018;
        public static int check_network = 0x7f0a0019;
        public static int check_wireless = 0x7f0a001a;
        public static int confirm_body = 0x7f0a001b;
        public static int confirm_title = 0x7f0a001c;
        public static int connecting_body = 0x7f0a001d;
        public static int donate_body = 0x7f0a001e;
        public static int donate_done = 0x7f0a001f;
        public static int donate_footer_desc = 0x7f0a0020;
        public static int donate_footer_lead = 0x7f0a0021;
        public static int donate_qr_desc = 0x7f0a0022;
        public static int donate_save = 0x7f0a0023;
        public static int donate_save_failed = 0x7f0a0024;
        public static int donate_saved = 0x7f0a0025;
        public static int donate_scan = 0x7f0a0026;
        public static int donate_title = 0x7f0a0027;
        public static int done_body = 0x7f0a0028;
        public static int done_tip = 0x7f0a0029;
        public static int err_connect_title = 0x7f0a002a;
        public static int err_install_title = 0x7f0a002b;
        public static int err_lost = 0x7f0a002c;
        public static int err_other = 0x7f0a002d;
        public static int err_refused = 0x7f0a002e;
        public static int err_signature = 0x7f0a002f;
        public static int err_storage = 0x7f0a0030;
        public static int err_uninstall_title = 0x7f0a0031;
        public static int find_body = 0x7f0a0032;
        public static int find_title = 0x7f0a0033;
        public static int label_in_app = 0x7f0a0034;
        public static int label_on_car = 0x7f0a0035;
        public static int link_description = 0x7f0a0036;
        public static int net_none = 0x7f0a0037;
        public static int no_network_body = 0x7f0a0038;
        public static int no_network_title = 0x7f0a0039;
        public static int not_found_body = 0x7f0a003a;
        public static int not_found_title = 0x7f0a003b;
        public static int not_installed = 0x7f0a003c;
        public static int note_install = 0x7f0a003d;
        public static int note_newer_on_car = 0x7f0a003e;
        public static int note_untested = 0x7f0a003f;
        public static int note_up_to_date = 0x7f0a0040;
        public static int note_update = 0x7f0a0041;
        public static int removed_body = 0x7f0a0042;
        public static int row_address = 0x7f0a0043;
        public static int row_address_sub = 0x7f0a0044;
        public static int row_before = 0x7f0a0045;
        public static int row_before_sub = 0x7f0a0046;
        public static int row_language = 0x7f0a0047;
        public static int row_reinstall = 0x7f0a0048;
        public static int row_reinstall_sub = 0x7f0a0049;
        public static int row_uninstall = 0x7f0a004a;
        public static int row_uninstall_sub = 0x7f0a004b;
        public static int searching_body = 0x7f0a004c;
        public static int searching_count = 0x7f0a004d;
        public static int searching_note = 0x7f0a004e;
        public static int state_connected = 0x7f0a004f;
        public static int state_connecting = 0x7f0a0050;
        public static int state_done = 0x7f0a0051;
        public static int state_error = 0x7f0a0052;
        public static int state_idle = 0x7f0a0053;
        public static int state_installing = 0x7f0a0054;
        public static int state_no_network = 0x7f0a0055;
        public static int state_not_found = 0x7f0a0056;
        public static int state_removed = 0x7f0a0057;
        public static int state_searching = 0x7f0a0058;
        public static int state_uninstalling = 0x7f0a0059;
        public static int state_wrong_device = 0x7f0a005a;
        public static int step_remove = 0x7f0a005c;
        public static int step_send = 0x7f0a005d;
        public static int step_setup = 0x7f0a005e;
        public static int step_start = 0x7f0a005f;
        public static int step_tile = 0x7f0a0060;
        public static int wordmark_suffix = 0x7f0a0061;
        public static int working_note = 0x7f0a0062;
        public static int wrong_device_body = 0x7f0a0063;
    }

    public static final class style {
        private style() {}

        public static int Theme_Installer = 0x7f0b0005;
    }
}
