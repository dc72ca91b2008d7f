package com.htc.vr.unity;

public final class R {
    private R() {
    }
    public static final class style {
	private style() {
	}
	public static final int Animation_Activity_fade_in_out = 2131230720;
	public static final int Theme_WaveVR_Base = 2131230722;
	public static final int Theme_WaveVR_Black = 2131230723;
	public static final int Theme_WaveVR_Loading = 2131230724;
    }

    public static final class string {
	    private string() {
	    }
	public static final int lock_screen_text = 2131165192;
	public static final int notify_content = 2131165193;
	public static final int notify_key = 2131165194;
	public static final int notify_title = 2131165195;
	public static final int wvr_vr_mode_component = 2131165196;
    }

    public static final class layout {
	private layout() {
	}
	public static final int error_layout = 2131034112;
	public static final int gaze_layout = 2131034113;
	public static final int presentation_main_layout = 2131034114;
    }

    public static final class id {
	private id() {
	}
	public static final int error = 2130968576;
	public static final int left = 2130968577;
	public static final int loading_textview = 2130968578;
	public static final int progressBar1 = 2130968579;
	public static final int right = 2130968580;
    }

    public static final class drawable {
	private drawable() {
	}
	public static final int circle_shape = 2130837505;
	public static final int circular_progress_bar = 2130837506;
	public static final int font = 2130837507;
	public static final int link_lock_screen_bg = 2130837508;
	public static final int runtime_loading = 2130837509;
    }

    public static final class anim {
	private anim() {
	}
	public static final int fade_in = 2130771968;
	public static final int fade_out = 2130771969;
    }

}
