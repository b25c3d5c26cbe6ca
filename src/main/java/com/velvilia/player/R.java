package com.velvilia.player;

public final class R {
    private R() {}

    public static final class color {

        public static int black = 2130903042;

        private color() {}
    }

    public static final class drawable {

        public static int app_banner = 2131034112;
        public static int app_icon = 2131034113;

        private drawable() {}
    }

    public static final class string {

        public static int app_name = 2131427331;

        private string() {}
    }

    public static final class style {

        public static int Theme_VelviLia = 2131492910;

        private style() {}
    }
}
