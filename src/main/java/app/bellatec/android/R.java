package app.bellatec.android;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f010000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_notification = 0x7f020000;
        public static int bellatec_logo = 0x7f020001;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f030000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f040009;
        public static int apk_download_description = 0x7f040000;
        public static int apk_download_failed = 0x7f040001;
        public static int apk_download_running = 0x7f040002;
        public static int apk_download_started = 0x7f040003;
        public static int apk_install_continue = 0x7f040004;
        public static int apk_install_failed = 0x7f040005;
        public static int apk_install_later = 0x7f040006;
        public static int apk_install_permission_message = 0x7f040007;
        public static int apk_install_permission_title = 0x7f040008;
        public static int connection_error = 0x7f04000a;
        public static int external_app_missing = 0x7f040014;
        public static int file_picker_missing = 0x7f040015;
        public static int retry = 0x7f040016;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f060000;
    }
}
