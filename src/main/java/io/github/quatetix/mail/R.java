package io.github.quatetix.mail;

/**
 * Android resource ID storage class for the Aurora assets.
 */
public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_aurora_background = 0x7f050002;
        public static int ic_aurora_foreground = 0x7f050003;
        public static int ic_aurora_monochrome = 0x7f050004;
        public static int ic_aurora_notification = 0x7f050005;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_aurora = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_Aurora = 0x7f0b0009;

        private style() {
        }
    }

    public static final class xml {
        public static int attachment_paths = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {
        }
    }
}
