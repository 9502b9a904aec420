package ir.drarero.tv;

public final class R {
    public static final class style {
        public static final int DrareRoBase = 0x7f080001;
        public static final int DrareRo = 0x7f080000;
    }
    public static final class dimen {
        public static final int startup_meter_width = 0x7f020002;
        public static final int startup_spacing = 0x7f020004;
        public static final int startup_halo_size = 0x7f020000;
        public static final int startup_logo_size = 0x7f020001;
        public static final int startup_title_size = 0x7f020006;
        public static final int startup_slogan_size = 0x7f020003;
        public static final int startup_status_size = 0x7f020005;
    }
    public static final class color {
        public static final int icon_background = 0x7f010001;
        public static final int brand_accent = 0x7f010000;
    }
    public static final class drawable {
        public static final int startup_scene_02 = 0x7f030006;
        public static final int tv_banner = 0x7f030009;
        public static final int startup_background = 0x7f030002;
        public static final int startup_scene_01 = 0x7f030005;
        public static final int startup_logo_glow = 0x7f030003;
        public static final int app_icon = 0x7f030000;
        public static final int brand_foreground = 0x7f030001;
        public static final int startup_scene_03 = 0x7f030007;
        public static final int startup_progress = 0x7f030004;
        public static final int startup_window = 0x7f030008;
    }
    public static final class font {
        public static final int alibaba_regular = 0x7f040001;
        public static final int alibaba_black = 0x7f040000;
    }
    public static final class layout {
        public static final int startup_screen = 0x7f050000;
    }
    public static final class string {
        public static final int brand_slogan = 0x7f070001;
        public static final int startup_slow = 0x7f070006;
        public static final int startup_eyebrow = 0x7f070002;
        public static final int startup_loading = 0x7f070004;
        public static final int startup_retry = 0x7f070005;
        public static final int startup_failed = 0x7f070003;
        public static final int app_name = 0x7f070000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f060000;
    }
}
