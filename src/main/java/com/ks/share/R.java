package com.ks.share;

public final class R {
    private R() {}

    public static final class anim {
        public static int ks_dialog_in = 0x7f010000;
        public static int ks_dialog_out = 0x7f010001;

        private anim() {}
    }

    public static final class drawable {
        public static int ic_ks_apps = 0x7f05001b;
        public static int ic_ks_archive = 0x7f05001c;
        public static int ic_ks_audio = 0x7f05001d;
        public static int ic_ks_camera = 0x7f05001e;
        public static int ic_ks_check = 0x7f05001f;
        public static int ic_ks_close = 0x7f050020;
        public static int ic_ks_document = 0x7f050021;
        public static int ic_ks_duplicate = 0x7f050022;
        public static int ic_ks_file = 0x7f050023;
        public static int ic_ks_filter = 0x7f050024;
        public static int ic_ks_folder = 0x7f050025;
        public static int ic_ks_history = 0x7f050026;
        public static int ic_ks_home = 0x7f050027;
        public static int ic_ks_image = 0x7f050028;
        public static int ic_ks_pause = 0x7f050029;
        public static int ic_ks_play = 0x7f05002a;
        public static int ic_ks_plus = 0x7f05002b;
        public static int ic_ks_receive = 0x7f05002c;
        public static int ic_ks_search = 0x7f05002d;
        public static int ic_ks_send = 0x7f05002e;
        public static int ic_ks_settings = 0x7f05002f;
        public static int ic_ks_shield = 0x7f050030;
        public static int ic_ks_video = 0x7f050031;
        public static int ic_ks_wifi = 0x7f050032;
        public static int ks_share_icon = 0x7f050033;
        public static int ks_share_icon_foreground = 0x7f050034;
        public static int ks_share_launcher_adaptive_bg = 0x7f050035;
        public static int ks_share_launcher_exact = 0x7f050036;
        public static int ks_share_launcher_exact_fill = 0x7f050037;
        public static int ks_share_launcher_exact_overscan = 0x7f050038;
        public static int ks_share_launcher_overscan_fill = 0x7f050039;
        public static int ks_share_logo = 0x7f05003a;
        public static int launcher_background = 0x7f05003b;
        public static int launcher_foreground = 0x7f05003c;
        public static int launcher_foreground_transparent = 0x7f05003d;
        public static int profile_avatar_01 = 0x7f05004b;
        public static int profile_avatar_02 = 0x7f05004c;
        public static int profile_avatar_03 = 0x7f05004d;
        public static int profile_avatar_04 = 0x7f05004e;
        public static int profile_avatar_05 = 0x7f05004f;
        public static int profile_avatar_06 = 0x7f050050;
        public static int profile_avatar_07 = 0x7f050051;
        public static int profile_avatar_08 = 0x7f050052;
        public static int profile_avatar_09 = 0x7f050053;
        public static int profile_avatar_10 = 0x7f050054;
        public static int profile_avatar_11 = 0x7f050055;
        public static int profile_avatar_12 = 0x7f050056;
        public static int profile_avatar_13 = 0x7f050057;
        public static int profile_avatar_14 = 0x7f050058;
        public static int profile_avatar_15 = 0x7f050059;
        public static int profile_avatar_16 = 0x7f05005a;
        public static int profile_avatar_17 = 0x7f05005b;
        public static int profile_avatar_18 = 0x7f05005c;
        public static int profile_avatar_19 = 0x7f05005d;
        public static int profile_avatar_20 = 0x7f05005e;
        public static int splash_blank = 0x7f05005f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        public static int ks_launcher_final = 0x7f090002;
        public static int ks_launcher_final_round = 0x7f090003;
        public static int ks_share_launcher_final = 0x7f090004;
        public static int ks_share_launcher_final_round = 0x7f090005;
        public static int ks_share_launcher_main = 0x7f090006;
        public static int ks_share_launcher_main_round = 0x7f090007;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int gcm_defaultSenderId = 0x7f0b001d;
        public static int google_api_key = 0x7f0b001e;
        public static int google_app_id = 0x7f0b001f;
        public static int google_crash_reporting_api_key = 0x7f0b0020;
        public static int google_storage_bucket = 0x7f0b0021;
        public static int project_id = 0x7f0b002b;

        private string() {}
    }

    public static final class style {
        public static int KSDialog = 0x7f0c0000;
        public static int KSDialogAnimation = 0x7f0c0001;
        public static int Theme_KSShare = 0x7f0c0007;
        public static int Theme_KSShare_Launcher = 0x7f0c0008;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;

        private xml() {}
    }
}
