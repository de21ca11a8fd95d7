package br.com.tv123.launcher;

public final class R {
    public static final class drawable {
        public static final int tv_banner = 0x7f010003;
        public static final int tv123_logo = 0x7f010002;
        public static final int tv123_icon = 0x7f010001;
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class raw {
        public static final int isrg_root_x1 = 0x7f020000;
    }

    public static final class xml {
        public static final int network_security_config = 0x7f040001;
        public static final int automatic_update_admin = 0x7f040000;
    }
}
