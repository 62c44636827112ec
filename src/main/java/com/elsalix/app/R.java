package com.elsalix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_bg = 0x7f010000;
        public static int splash_bg = 0x7f010001;

        private color() {}
    }

    public static final class drawable {
        public static int ic_fg = 0x7f020000;
        public static int mark = 0x7f020001;
        public static int splash_art = 0x7f020002;
        public static int splash_bg = 0x7f020003;
        public static int splash_icon = 0x7f020004;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;

        private style() {}
    }
}
