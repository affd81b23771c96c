package com.bytedance.sdk.open.aweme.openticket;

public final class R {
	private R() {}

	public static final class attr {
		private attr() {}

		public static int left_bottom_radius = 2130968827;
		public static int left_top_radius = 2130968828;
		public static int radius = 2130968907;
		public static int right_bottom_radius = 2130968916;
		public static int right_top_radius = 2130968917;
	}

	public static final class color {
		private color() {}

		public static int aweme_loading_view_background = 2131099677;
		public static int aweme_loading_view_text_color = 2131099678;
		public static int aweme_network_error_button_color = 2131099679;
		public static int aweme_network_error_content_color = 2131099680;
		public static int aweme_network_error_dialog_bg = 2131099681;
		public static int aweme_network_error_title_color = 2131099682;
		public static int aweme_open_loading_color1 = 2131099683;
		public static int aweme_open_loading_color2 = 2131099684;
		public static int open_platform_common_System_Primary = 2131099747;
	}

	public static final class dimen {
		private dimen() {}

		public static int default_loading_side = 2131165272;
	}

	public static final class drawable {
		private drawable() {}

		public static int aweme_open_common_retry_bg = 2131230799;
		public static int icon_web_authorize_titlebar_back = 2131231018;
		public static int openplatform_auth_backpress_icon = 2131231034;
		public static int openplatform_open_custom_dialog_bg = 2131231035;
		public static int selector_web_authorize_titlebar_back = 2131231036;
	}

	public static final class id {
		private id() {}

		public static int auth_title_tv = 2131361859;
		public static int auth_top_divider = 2131361860;
		public static int aweme_web_auth_content_webview = 2131361863;
		public static int cancel = 2131361869;
		public static int click_ll = 2131361877;
		public static int confirm = 2131361881;
		public static int content_fl = 2131361885;
		public static int content_tv = 2131361886;
		public static int custom_dialog_fl = 2131361889;
		public static int double_loading_view = 2131361898;
		public static int error_retry_click = 2131361905;
		public static int error_tips = 2131361906;
		public static int horizontal_divide = 2131361973;
		public static int open_header_view = 2131362007;
		public static int open_loading_group = 2131362008;
		public static int open_rl_container = 2131362009;
		public static int progressBarLayout = 2131362015;
		public static int statusbar_image_view_offset = 2131362057;
		public static int statusbar_status_bar_view = 2131362058;
		public static int tv_confirm = 2131362087;
		public static int tv_content = 2131362088;
		public static int tv_title = 2131362089;
		public static int vertical_divide = 2131362094;
	}

	public static final class layout {
		private layout() {}

		public static int aweme_open_loading_layout = 2131558429;
		public static int layout_aweme_open_common_error = 2131558444;
		public static int layout_open_loading_view = 2131558445;
		public static int layout_open_network_error_dialog = 2131558446;
		public static int layout_open_web_authorize = 2131558447;
		public static int openplatform_open_custom_dialog = 2131558463;
	}

	public static final class string {
		private string() {}

		public static int aweme_loading = 2131820573;
		public static int aweme_open_auth_title = 2131820574;
		public static int aweme_open_dialog_cancel = 2131820575;
		public static int aweme_open_dialog_confirm = 2131820576;
		public static int aweme_open_error_tips_cancel = 2131820577;
		public static int aweme_open_network_error_confirm = 2131820578;
		public static int aweme_open_network_error_tips = 2131820579;
		public static int aweme_open_network_error_title = 2131820580;
		public static int aweme_open_request_click_to_retry = 2131820581;
		public static int aweme_open_request_error = 2131820582;
		public static int aweme_open_ssl_cancel = 2131820583;
		public static int aweme_open_ssl_continue = 2131820584;
		public static int aweme_open_ssl_error = 2131820585;
		public static int aweme_open_ssl_expired = 2131820586;
		public static int aweme_open_ssl_mismatched = 2131820587;
		public static int aweme_open_ssl_notyetvalid = 2131820588;
		public static int aweme_open_ssl_ok = 2131820589;
		public static int aweme_open_ssl_untrusted = 2131820590;
		public static int aweme_open_ssl_warning = 2131820591;
		public static int aweme_open_web_auth_cancel = 2131820592;
	}

	public static final class style {
		private style() {}

		public static int custom_dialog = 2131886474;
	}

	public static final class styleable {
		private styleable() {}

		/**
		 * Attributes that can be used with a RoundCornerImageView.
		 * <p>Includes the following attributes:</p>
		 * <table>
		 * <colgroup align="left" />
		 * <colgroup align="left" />
		 * <tr><th>Attribute</th><th>Description</th></tr>
		 * <tr><td><code>{@link #RoundCornerImageView_left_bottom_radius com.bytedance.sdk.open.aweme.openticket:left_bottom_radius}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RoundCornerImageView_left_top_radius com.bytedance.sdk.open.aweme.openticket:left_top_radius}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RoundCornerImageView_radius com.bytedance.sdk.open.aweme.openticket:radius}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RoundCornerImageView_right_bottom_radius com.bytedance.sdk.open.aweme.openticket:right_bottom_radius}</code></td><td></td></tr>
		 * <tr><td><code>{@link #RoundCornerImageView_right_top_radius com.bytedance.sdk.open.aweme.openticket:right_top_radius}</code></td><td></td></tr>
		 * </table>
		 * @see #RoundCornerImageView_left_bottom_radius
		 * @see #RoundCornerImageView_left_top_radius
		 * @see #RoundCornerImageView_radius
		 * @see #RoundCornerImageView_right_bottom_radius
		 * @see #RoundCornerImageView_right_top_radius
		 */
		public static int[] RoundCornerImageView = {
			2130968827, 2130968828, 2130968907, 2130968916,
			2130968917
		};
		/**
		 * <p>This symbol is the offset where the {@link com.bytedance.sdk.open.aweme.openticket.R.attr#left_bottom_radius}
		 * attribute's value can be found in the {@link #RoundCornerImageView} array.
		 */
		public static int RoundCornerImageView_left_bottom_radius = 0;
		public static int RoundCornerImageView_left_top_radius = 1;
		/**
		 * <p>This symbol is the offset where the {@link com.bytedance.sdk.open.aweme.openticket.R.attr#radius}
		 * attribute's value can be found in the {@link #RoundCornerImageView} array.
		 */
		public static int RoundCornerImageView_radius = 2;
		/**
		 * <p>This symbol is the offset where the {@link com.bytedance.sdk.open.aweme.openticket.R.attr#right_bottom_radius}
		 * attribute's value can be found in the {@link #RoundCornerImageView} array.
		 */
		public static int RoundCornerImageView_right_bottom_radius = 3;
		public static int RoundCornerImageView_right_top_radius = 4;
	}
}
