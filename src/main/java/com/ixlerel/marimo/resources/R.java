package com.ixlerel.marimo.resources;

public final class R {
	private R() {

	}

	public static final class xml {
		private xml() {

		}

		public static final int network_security_config = 2131689473;
	}

	public static final class string {
		private string() {

		}

		public static final int admob = 2131492893;
		public static final int admob_ad_unit_id = 2131492894;
		public static final int admob_app_id = 2131492895;
		public static final int app_id = 2131492896;
		public static final int app_name = 2131492897;
		public static final int facebook = 2131492942;
		public static final int facebook_app_id = 2131492943;
		public static final int fb_login_protocol_scheme = 2131492944;
		public static final int firebase = 2131492946;
		public static final int google_app_id = 2131492948;
		public static final int gpgs = 2131492949;
		public static final int savedgames = 2131492971;
		public static final int server_client_id = 2131492973;
	}

	public static final class drawable {
		private drawable() {

		}

		public static final int notify_icon_small = 2131165352;
	}

	public static final class color {
		private color() {

		}

		public static final int colorAccent = 2131034158;
		public static final int colorBackground = 2131034159;
		public static final int colorBlackTransparent = 2131034160;
		public static final int colorLogo = 2131034161;
		public static final int colorPrimary = 2131034162;
		public static final int colorPrimaryDark = 2131034163;
		public static final int transparent = 2131034253;
	}
}
