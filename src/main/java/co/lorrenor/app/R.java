package co.lorrenor.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int fp_background = 2130903051;
        public static int ic_launcher_background = 2130903052;

        private color() {
        }
    }

    public static final class drawable {
        public static int avatar_01 = 2131034117;
        public static int avatar_02 = 2131034118;
        public static int avatar_03 = 2131034119;
        public static int avatar_04 = 2131034120;
        public static int avatar_05 = 2131034121;
        public static int avatar_06 = 2131034122;
        public static int avatar_07 = 2131034123;
        public static int avatar_08 = 2131034124;
        public static int avatar_09 = 2131034125;
        public static int avatar_10 = 2131034126;
        public static int avatar_11 = 2131034127;
        public static int avatar_12 = 2131034128;
        public static int avatar_13 = 2131034129;
        public static int avatar_14 = 2131034130;
        public static int avatar_15 = 2131034131;
        public static int avatar_16 = 2131034132;
        public static int avatar_17 = 2131034133;
        public static int avatar_18 = 2131034134;
        public static int avatar_19 = 2131034135;
        public static int avatar_20 = 2131034136;
        public static int ic_avatar_default = 2131034218;
        public static int ic_crown = 2131034225;
        public static int ic_crown_gold = 2131034226;
        public static int ic_launcher_foreground = 2131034227;
        public static int ic_launcher_monochrome = 2131034228;
        public static int ic_nav_home = 2131034229;
        public static int ic_nav_movies = 2131034230;
        public static int ic_nav_series = 2131034231;
        public static int ic_stat_download = 2131034232;
        public static int ic_stat_lorrenor = 2131034233;
        public static int ic_wallet = 2131034234;
        public static int splash_mark = 2131034248;

        private drawable() {
        }
    }

    public static final class font {
        public static int iransansx_regular = 2131099648;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131492865;
        public static int offline_channel_description = 2131492991;
        public static int offline_channel_name = 2131492992;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_LorreNor = 2131558447;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131689472;
        public static int data_extraction_rules = 2131689473;

        private xml() {
        }
    }
}
