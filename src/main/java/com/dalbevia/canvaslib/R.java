package com.dalbevia.canvaslib;

public final class R {
	private R() {}
	public static final class string {
		private string() {}
		public static final int app_name = 0x7f070006;
	}


	public static final class font {
		public static final int arial =  0x7f030000;
		public static final int bookos =  0x7f030001;
		public static final int gara =  0x7f030002;
		public static final int georgia =  0x7f030003;
		public static final int opensans =  0x7f030004;
		public static final int opensansbold =  0x7f030005;
		public static final int robot =  0x7f030006;
		public static final int robotomono =  0x7f030007;
		public static final int slabo =  0x7f030008;
		public static final int verdana =  0x7f030009;
		private font() {}
	}

	public static final class id {
		public static final int left = 0x7f040001;
		public static final int right = 0x7f040004;
		private id() {}
	}
}
