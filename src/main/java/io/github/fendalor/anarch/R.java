package io.github.fendalor.anarch;

public final class R {

	public static final class string{
		public static final int app_name = 2131099700;
		public static final int title_activity_web_view_login = 2131099717;
	}
	
	public static final class layout{
		public static final int activity_web_view_login = 2130903066;
	}
	
	public static final class id{
		public static final int loading = 2131492970;
		public static final int loadingtext = 2131492971;
		public static final int loginfb = 2131492969;
	}
	
	public static final class dimen{
		public static final int activity_horizontal_margin = 2131165199;
		public static final int activity_vertical_margin = 2131165249;
	}
}
