package com.selrabex.timer;

public final class R {

    private R() {
        // Utility class — not instantiable.
    }

    public static final class drawable {
        public static int grow_logo = 0x7f040000;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }

    public static final class raw {
        public static int beep_short = 0x7f090000;
        public static int tone_finish = 0x7f090001;
        public static int tone_rest = 0x7f090002;
        public static int tone_round = 0x7f090003;
        public static int tone_work = 0x7f090004;
        public static int voice_done = 0x7f090005;
        public static int voice_final = 0x7f090006;
        public static int voice_ready = 0x7f090007;
        public static int voice_rest = 0x7f090008;
        public static int voice_training = 0x7f090009;
        private raw() {}
    }

    public static final class color {
        public static int grow_dark_bg = 0x7f020004;
        public static int grow_forest_green = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;
        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0003;
        public static int notification_channel_alerts_desc = 0x7f0a0056;
        public static int notification_channel_alerts_name = 0x7f0a0057;
        public static int notification_channel_timer_desc = 0x7f0a0058;
        public static int notification_channel_timer_name = 0x7f0a0059;
        private string() {}
    }

    public static final class style {
        public static int Theme_Grow = 0x7f0b0009;
        private style() {}
    }
}
