package com.velrizo.jiliang;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2130968576;

        private drawable() {
        }
    }

    public static final class color {
        public static int app_bg = 2130837506;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_round = 2131230723;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}
