package com.dordatro.allhands;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 2130968582;
        public static int ic_launcher_monochrome = 2130968583;
    }

    public static final class color {
        private color() {}

        public static int bg = 2130837506;
        public static int icon_background = 2130837509;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;
    }

    public static final class font {
        private font() {}

        public static int fraunces = 2131034112;
        public static int source_sans_3 = 2131034113;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
        public static int company = 2131361803;
        public static int developer = 2131361806;
        public static int developer_email = 2131361807;
        public static int domain = 2131361808;
        public static int purpose = 2131361871;
        public static int tip_jar = 2131361882;
        public static int tip_jar_label = 2131361883;
        public static int website = 2131361886;
    }

    public static final class style {
        private style() {}

        public static int Theme_AllHands = 2131427338;
    }
}
