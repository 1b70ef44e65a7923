package app.neva.vpn;

public final class R {

    public static final class drawable {

        public static final int ic_neva = 0x7f010000;

        public static final int ic_status = 0x7f010001;

    }

    public static final class style {

        public static final int AppTheme = 0x7f020000;

    }

}
