package com.htc.vr.permission.client;

/** Resource ids used by this library.
 *
 */
public final class R {
    private R() {}

    public static final class style {
        public static final int Animation_Activity_fade_in_out = 0x7f080000;
        public static final int Theme_WaveVR_Base = 0x7f080002;
        public static final int Theme_WaveVR_Black = 0x7f080003;
        public static final int Theme_WaveVR_Loading = 0x7f080004;
        private style() {}
    }

    public static final class string {
        public static final int lock_screen_text = 0x7f070008;
        public static final int notify_content = 0x7f070009;
        public static final int notify_key = 0x7f07000A;
        public static final int notify_title = 0x7f07000B;
        public static final int wvr_vr_mode_component = 0x7f07000C;
        private string() {}
    }

    public static final class layout {
        public static final int error_layout = 0x7f050000;
        public static final int gaze_layout = 0x7f050001;
        public static final int presentation_main_layout = 0x7f050002;
        private layout() {}
    }

    public static final class id {
        public static final int error = 0x7f040000;
        public static final int left = 0x7f040001;
        public static final int loading_textview = 0x7f040002;
        public static final int progressBar1 = 0x7f040003;
        public static final int right = 0x7f040004;
        private id() {}
    }

    public static final class drawable {
        public static final int circle_shape = 0x7f020001;
        public static final int circular_progress_bar = 0x7f020002;
        public static final int font = 0x7f020003;
        public static final int link_lock_screen_bg = 0x7f020004;
        public static final int runtime_loading = 0x7f020005;

        private drawable() {}
    }

    public static final class anim {
        public static final int fade_in = 0x7f010000;
        public static final int fade_out = 0x7f010001;

        private anim() {}
    }
}
