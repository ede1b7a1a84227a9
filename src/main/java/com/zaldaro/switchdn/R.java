package com.zaldaro.switchdn;

public final class R {
    private R() {}

    public static final class string {

        public static final int app_name = 0x7f110020;

        private string() {}
    }

    public static final class color {

        public static final int colorAccent = 0x7f050035;
        public static final int switch_light = 0x7f050299;

        private color() {}
    }

    public static final class drawable {

        public static final int dark_background = 0x7f07009c;
        public static final int img_clouds = 0x7f0700e2;
        public static final int img_moon = 0x7f0700e3;
        public static final int img_sun = 0x7f0700e4;

        private drawable() {}
    }
}
