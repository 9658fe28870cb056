package com.rendabex.finfrenzy;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int black_yellow = 2131034146;
        public static final int dark_yellow = 2131034170;
        public static final int purple_200 = 2131034853;
        public static final int purple_500 = 2131034854;
        public static final int purple_700 = 2131034855;
        public static final int teal_200 = 2131034868;
        public static final int teal_700 = 2131034869;
        public static final int white = 2131034872;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg = 2131165306;
        public static final int bg_login = 2131165307;
        public static final int bt_close = 2131165308;
        public static final int btn_close = 2131165313;
        public static final int btn_login = 2131165314;
        public static final int btn_login_ = 2131165315;
        public static final int btn_signup = 2131165320;
        public static final int btn_signup_ = 2131165321;
        public static final int btn_submit = 2131165322;
        public static final int btn_submit_ = 2131165323;
        public static final int checked = 2131165324;
        public static final int ic_launcher_background = 2131165355;
        public static final int ic_launcher_foreground = 2131165356;
        public static final int icon256 = 2131165365;
        public static final int input_back = 2131165366;
        public static final int logo = 2131165367;
        public static final int popup_bg = 2131165440;
        public static final int progress_rotator = 2131165441;
        public static final int progressbar_animation = 2131165442;
        public static final int progressbar_intermediate = 2131165443;
        public static final int register_background = 2131165444;
        public static final int register_input = 2131165445;
        public static final int selector_btn_close = 2131165446;
        public static final int selector_btn_login = 2131165447;
        public static final int selector_btn_signup = 2131165448;
        public static final int selector_btn_submit = 2131165449;
        public static final int selector_chk_login = 2131165450;
        public static final int unchecked = 2131165454;

        private drawable() {
        }
    }

    public static final class id {
        public static final int app_logo = 2131230802;
        public static final int btn_close = 2131230821;
        public static final int btn_login = 2131230822;
        public static final int btn_register_submit = 2131230823;
        public static final int btn_signup = 2131230824;
        public static final int chk_remember = 2131230840;
        public static final int closeSignup = 2131230847;
        public static final int description = 2131230874;
        public static final int edit_account = 2131230902;
        public static final int edit_password = 2131230903;
        public static final int guide_login_start = 2131230939;
        public static final int guide_login_top = 2131230940;
        public static final int guide_vertical_center = 2131230941;
        public static final int guideline_horizontal_center = 2131230942;
        public static final int horizontal_bottom_register = 2131230948;
        public static final int horizontal_top_register = 2131230950;
        public static final int input_register_confirmpassword = 2131230962;
        public static final int input_register_email = 2131230963;
        public static final int input_register_name = 2131230964;
        public static final int input_register_password = 2131230965;
        public static final int input_register_phone = 2131230966;
        public static final int input_register_username = 2131230967;
        public static final int label_password = 2131230974;
        public static final int label_username = 2131230975;
        public static final int layout_loading = 2131230978;
        public static final int layout_popup = 2131230979;
        public static final int layout_registration = 2131230980;
        public static final int logo = 2131230990;
        public static final int text_popup_content = 2131231202;
        public static final int thumbnail = 2131231209;
        public static final int title = 2131231211;
        public static final int topFrame = 2131231216;
        public static final int vertical_center_register = 2131231232;
        public static final int webview = 2131231242;
        public static final int webview_wrapper = 2131231243;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_login = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int notification = 2131427425;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int default_notification_channel_id = 2131755066;
        public static final int email = 2131755067;
        public static final int gcm_defaultSenderId = 2131755074;
        public static final int google_api_key = 2131755075;
        public static final int google_app_id = 2131755076;
        public static final int google_crash_reporting_api_key = 2131755077;
        public static final int google_storage_bucket = 2131755078;
        public static final int name = 2131755182;
        public static final int password = 2131755183;
        public static final int password_confirm = 2131755184;
        public static final int phone = 2131755190;
        public static final int project_id = 2131755191;
        public static final int remember = 2131755192;
        public static final int username = 2131755200;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_AppCompat_Light_NoActionBar_FullScreen = 2131821088;
        public static final int Theme_FishGloryAndroid = 2131821096;

        private style() {
        }
    }
}
