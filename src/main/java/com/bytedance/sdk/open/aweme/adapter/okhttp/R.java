package com.bytedance.sdk.open.aweme.adapter.okhttp;

public final class R {

    public static final class attr {
        public static int left_bottom_radius = 0x7f0400fb;
        public static int left_top_radius = 0x7f0400fc;
        public static int radius = 0x7f04014b;
        public static int right_bottom_radius = 0x7f040154;
        public static int right_top_radius = 0x7f040155;

        private attr() {
        }
    }

    public static final class color {
        public static int aweme_loading_view_background = 0x7f06001d;
        public static int aweme_loading_view_text_color = 0x7f06001e;
        public static int aweme_network_error_button_color = 0x7f06001f;
        public static int aweme_network_error_content_color = 0x7f060020;
        public static int aweme_network_error_dialog_bg = 0x7f060021;
        public static int aweme_network_error_title_color = 0x7f060022;
        public static int aweme_open_loading_color1 = 0x7f060023;
        public static int aweme_open_loading_color2 = 0x7f060024;
        public static int open_platform_common_System_Primary = 0x7f060063;

        private color() {
        }
    }

    public static final class dimen {
        public static int default_loading_side = 0x7f070058;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int aweme_open_common_retry_bg = 0x7f08004f;
        public static int icon_web_authorize_titlebar_back = 0x7f08012a;
        public static int openplatform_auth_backpress_icon = 0x7f08013a;
        public static int openplatform_open_custom_dialog_bg = 0x7f08013b;
        public static int selector_web_authorize_titlebar_back = 0x7f08013c;

        private drawable() {
        }
    }

    public static final class id {
        public static int auth_title_tv = 0x7f0a0043;
        public static int auth_top_divider = 0x7f0a0044;
        public static int aweme_web_auth_content_webview = 0x7f0a0047;
        public static int cancel = 0x7f0a004d;
        public static int click_ll = 0x7f0a0055;
        public static int confirm = 0x7f0a0059;
        public static int content_fl = 0x7f0a005d;
        public static int content_tv = 0x7f0a005e;
        public static int custom_dialog_fl = 0x7f0a0061;
        public static int double_loading_view = 0x7f0a006a;
        public static int error_retry_click = 0x7f0a0071;
        public static int error_tips = 0x7f0a0072;
        public static int horizontal_divide = 0x7f0a00b5;
        public static int open_header_view = 0x7f0a00d7;
        public static int open_loading_group = 0x7f0a00d8;
        public static int open_rl_container = 0x7f0a00d9;
        public static int progressBarLayout = 0x7f0a00df;
        public static int statusbar_image_view_offset = 0x7f0a0109;
        public static int statusbar_status_bar_view = 0x7f0a010a;
        public static int tv_confirm = 0x7f0a0127;
        public static int tv_content = 0x7f0a0128;
        public static int tv_title = 0x7f0a0129;
        public static int vertical_divide = 0x7f0a012e;

        private id() {
        }
    }

    public static final class layout {
        public static int aweme_open_loading_layout = 0x7f0d001d;
        public static int layout_aweme_open_common_error = 0x7f0d002c;
        public static int layout_open_loading_view = 0x7f0d002d;
        public static int layout_open_network_error_dialog = 0x7f0d002e;
        public static int layout_open_web_authorize = 0x7f0d002f;
        public static int openplatform_open_custom_dialog = 0x7f0d003f;

        private layout() {
        }
    }

    public static final class string {
        public static int aweme_loading = 0x7f11001d;
        public static int aweme_open_auth_title = 0x7f11001e;
        public static int aweme_open_dialog_cancel = 0x7f11001f;
        public static int aweme_open_dialog_confirm = 0x7f110020;
        public static int aweme_open_error_tips_cancel = 0x7f110021;
        public static int aweme_open_network_error_confirm = 0x7f110022;
        public static int aweme_open_network_error_tips = 0x7f110023;
        public static int aweme_open_network_error_title = 0x7f110024;
        public static int aweme_open_request_click_to_retry = 0x7f110025;
        public static int aweme_open_request_error = 0x7f110026;
        public static int aweme_open_ssl_cancel = 0x7f110027;
        public static int aweme_open_ssl_continue = 0x7f110028;
        public static int aweme_open_ssl_error = 0x7f110029;
        public static int aweme_open_ssl_expired = 0x7f11002a;
        public static int aweme_open_ssl_mismatched = 0x7f11002b;
        public static int aweme_open_ssl_notyetvalid = 0x7f11002c;
        public static int aweme_open_ssl_ok = 0x7f11002d;
        public static int aweme_open_ssl_untrusted = 0x7f11002e;
        public static int aweme_open_ssl_warning = 0x7f11002f;
        public static int aweme_open_web_auth_cancel = 0x7f110030;

        private string() {
        }
    }

    public static final class style {
        public static int custom_dialog = 0x7f12018a;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] RoundCornerImageView = {0x7f0400fb, 0x7f0400fc, 0x7f04014b, 0x7f040154, 0x7f040155};
        public static int RoundCornerImageView_left_bottom_radius;
        public static int RoundCornerImageView_left_top_radius = 1;
        public static int RoundCornerImageView_radius = 2;
        public static int RoundCornerImageView_right_bottom_radius = 3;
        public static int RoundCornerImageView_right_top_radius = 4;

        private styleable() {
        }
    }

    private R() {
    }
}
