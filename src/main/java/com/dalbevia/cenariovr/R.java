package com.dalbevia.cenariovr;

public final class R {

    private R() {
    }

    public static final class style {

        public static final int Animation_Activity_fade_in_out = 0x7f080000;

        public static final int BaseUnityTheme = 0x7f080001;

        public static final int Theme_WaveVR_Base = 0x7f080002;

        public static final int Theme_WaveVR_Black = 0x7f080003;

        public static final int Theme_WaveVR_Loading = 0x7f080004;

        public static final int UnityThemeSelector = 0x7f080005;

        public static final int UnityThemeSelector_Translucent = 0x7f080006;

        private style() {
        }
    }

    public static final class string {

        public static final int AppKey = 0x7f070000;

        public static final int DigitalTriggerKey = 0x7f070001;

        public static final int HomeKey = 0x7f070002;

        public static final int TouchPad = 0x7f070003;

        public static final int TriggerKey = 0x7f070004;

        public static final int VolumeKey = 0x7f070005;

        public static final int app_name = 0x7f070006;

        public static final int game_view_content_description = 0x7f070007;

        public static final int lock_screen_text = 0x7f070008;

        public static final int notify_content = 0x7f070009;

        public static final int notify_key = 0x7f07000a;

        public static final int notify_title = 0x7f07000b;

        public static final int wvr_vr_mode_component = 0x7f07000c;

        private string() {
        }
    }

    public static final class mipmap {

        public static final int app_icon = 0x7f060000;

        public static final int app_icon_round = 0x7f060001;

        public static final int ic_launcher_background = 0x7f060002;

        public static final int ic_launcher_foreground = 0x7f060003;

        private mipmap() {
        }
    }

    public static final class layout {

        public static final int error_layout = 0x7f050000;

        public static final int gaze_layout = 0x7f050001;

        public static final int presentation_main_layout = 0x7f050002;

        private layout() {
        }
    }

    public static final class id {

        public static final int error = 0x7f040000;

        public static final int left = 0x7f040001;

        public static final int loading_textview = 0x7f040002;

        public static final int progressBar1 = 0x7f040003;

        public static final int right = 0x7f040004;

        public static final int unitySurfaceView = 0x7f040005;

        private id() {
        }
    }

    public static final class font {

        public static final int arial = 0x7f030000;

        public static final int bookos = 0x7f030001;

        public static final int gara = 0x7f030002;

        public static final int georgia = 0x7f030003;

        public static final int opensans = 0x7f030004;

        public static final int opensansbold = 0x7f030005;

        public static final int robot = 0x7f030006;

        public static final int robotomono = 0x7f030007;

        public static final int slabo = 0x7f030008;

        public static final int verdana = 0x7f030009;

        private font() {
        }
    }

    public static final class drawable {

        public static final int app_banner = 0x7f020000;

        public static final int circle_shape = 0x7f020001;

        public static final int circular_progress_bar = 0x7f020002;

        public static final int font = 0x7f020003;

        public static final int link_lock_screen_bg = 0x7f020004;

        public static final int runtime_loading = 0x7f020005;

        private drawable() {
        }
    }

    public static final class anim {

        public static final int fade_in = 0x7f010000;

        public static final int fade_out = 0x7f010001;

        private anim() {
        }
    }
}
