package com.dallalor.source;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099790;

        private color() {
        }
    }

    public static final class drawable {
        public static int background = 2131230809;
        public static int ic_launcher_foreground = 2131230939;
        public static int ic_stat_onesignal_default = 2131230949;
        public static int launch_background = 2131230950;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int ad_manager_id = 2131886112;
        public static int app_name = 2131886114;
        public static int call_letters = 2131886119;
        public static int default_web_client_id = 2131886152;
        public static int gcm_defaultSenderId = 2131886222;
        public static int google_api_key = 2131886224;
        public static int google_app_id = 2131886225;
        public static int google_crash_reporting_api_key = 2131886226;
        public static int google_storage_bucket = 2131886227;
        public static int jwLicenseKey = 2131886231;
        public static int project_id = 2131886374;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131951928;
        public static int NormalTheme = 2131951948;

        private style() {
        }
    }
}
