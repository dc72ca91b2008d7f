/*
 * Holds an overlay's kind as an integer code and an optional name, which only the package-private
 * constructor sets.
 */
package com.htc.vr.sdk.overlay;

public class VROverlayType {
	/**
	 * The no-argument and int-only constructors leave the name empty, and the no-argument one
	 * keeps this system-overlay default rather than TYPE_NONE.
	 */
	private int _type = TYPE_SYSTEMOVERLAY;
	private String _name = "";
	public static final int TYPE_NONE = 0;
	public static final int TYPE_SYSTEMOVERLAY = 1;
	public static final int TYPE_CUSTOMIZEOVERLAY = 2;
	public static final int TYPE_DASHBOARD_TAB = 3;
	static final int TYPE_DASHBOARD_DEFAULT_TAB = 4;
	public static final int TYPE_SYSTEMDIALOGOVERLAY = 5;
	public static final int TYPE_KEYBOARDOVERLAY = 6;
	public static final int TYPE_STRESSTESTOVERLAY = 7;
	public static final int TYPE_PERMISSINOVERLAY = 8;
	public static final int TYPE_BINARYCOMPATIBILITY = 9;
	
	public VROverlayType(int type) {
		_type = type;
	}
	
	VROverlayType(int type, String name) {
		_type = type;
		_name = name;
	}
	
	public VROverlayType() {
	}
	
	public int getType() {
		return _type;
	}
	
	String getName() {
		return _name;
	}
}
