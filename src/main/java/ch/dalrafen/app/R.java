package ch.dalrafen.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main           = 2131427356;
        public static int activity_quick_capture  = 2131427357;
        public static int widget_action_item      = 2131427369;
        public static int widget_gtd              = 2131427370;
        private layout() {}
    }

    public static final class id {
        public static int capture_cancel      = 2131230786;
        public static int capture_input       = 2131230787;
        public static int capture_save        = 2131230788;
        public static int error_view          = 2131230804;
        public static int item_check          = 2131230818;
        public static int item_context        = 2131230819;
        public static int item_root           = 2131230820;
        public static int item_title          = 2131230821;
        public static int retry_button        = 2131230841;
        public static int swipe_refresh       = 2131230871;
        public static int webview             = 2131230905;
        public static int widget_actions_list = 2131230906;
        public static int widget_add_btn      = 2131230907;
        public static int widget_empty        = 2131230908;
        public static int widget_inbox_badge  = 2131230909;
        public static int widget_title        = 2131230910;
        public static int widget_updated      = 2131230911;
        private id() {}
    }

    public static final class drawable {
        public static int badge_background    = 2131165263;
        public static int fab_background      = 2131165272;
        public static int input_background    = 2131165275;
        public static int widget_background   = 2131165291;
        public static int widget_badge        = 2131165292;
        public static int widget_btn_add      = 2131165293;
        public static int ic_launcher_background   = 2131165273;
        public static int ic_launcher_foreground   = 2131165274;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher         = 2131492864;
        public static int ic_launcher_round   = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name            = 2131558428;
        public static int widget_description  = 2131558431;
        private string() {}
    }

    public static final class color {
        public static int accent      = 2131034137;
        public static int accent_light = 2131034138;
        public static int bg          = 2131034147;
        public static int bg_deep     = 2131034148;
        public static int black       = 2131034149;
        public static int border      = 2131034150;
        public static int surface     = 2131034197;
        public static int text        = 2131034204;
        public static int text_faint  = 2131034205;
        public static int text_light  = 2131034206;
        public static int text_mid    = 2131034207;
        public static int white       = 2131034210;
        private color() {}
    }

    public static final class style {
        public static int Theme_DalraFen        = 2131624202;
        public static int Theme_DalraFen_Dialog = 2131624203;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules                = 2131755008;
        public static int data_extraction_rules       = 2131755009;
        public static int network_security_config     = 2131755010;
        public static int widget_info                 = 2131755011;
        private xml() {}
    }
}
