package com.privovik.catcam;

/**
 * Auto-generated application resource identifiers.
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int main_video_title      = 0x7f080106;
        public static int main_channel_url      = 0x7f080100;
        public static int main_preview_image    = 0x7f080102;
        public static int main_status_badge     = 0x7f080103;
        public static int main_status_dot       = 0x7f080104;
        public static int main_status_text      = 0x7f080105;
        public static int btn_notification_opt  = 0x7f08006b;
        public static int btn_battery_opt       = 0x7f080067;
        public static int btn_manual_refresh    = 0x7f08006a;
        public static int btn_check_updates_now = 0x7f080068;
        public static int card_update_prompt    = 0x7f080073;
        public static int btn_install_update    = 0x7f080069;
        public static int text_update_title     = 0x7f0801dd;
        public static int text_update_ver       = 0x7f0801de;
        public static int progress_update_download = 0x7f080179;
        public static int btn_open_youtube      = 0x7f08006c;
        public static int text_installed_version = 0x7f0801da;
        public static int text_notification_status = 0x7f0801db;
        public static int text_update_notes     = 0x7f0801dc;
        public static int main_last_updated     = 0x7f080101;

        public static int widget_image          = 0x7f080208;
        public static int widget_root           = 0x7f080209;
        public static int widget_title          = 0x7f08020d;
        public static int widget_subtitle       = 0x7f08020c;
        public static int widget_scrim_top      = 0x7f08020b;
        public static int widget_scrim_bottom   = 0x7f08020a;
        public static int widget_top_bar        = 0x7f08020e;
        public static int widget_bottom_bar     = 0x7f080207;

        public static int badge_row             = 0x7f080059;
        public static int badge_text            = 0x7f08005a;
        public static int badge_live            = 0x7f080057;
        public static int badge_offline         = 0x7f080058;
        public static int badge_update          = 0x7f08005b;
        public static int btn_refresh           = 0x7f08006d;
        public static int btn_refresh_container = 0x7f08006e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main         = 0x7f0b001c;
        public static int widget_catcam_2x2     = 0x7f0b006c;
    }

    public static final class string {
        private string() {}

        public static int app_name              = 0x7f10001c;
        public static int default_channel_url   = 0x7f10002f;
        public static int live_badge            = 0x7f100038;
        public static int offline_badge         = 0x7f10009d;
        public static int status_checking       = 0x7f1000aa;
        public static int status_live           = 0x7f1000ab;
        public static int status_offline        = 0x7f1000ac;
        public static int widget_description    = 0x7f1000ad;
        public static int widget_name           = 0x7f1000ae;
    }

    public static final class color {
        private color() {}

        public static int primary               = 0x7f0502f4;
        public static int primary_variant       = 0x7f0502fd;
        public static int secondary             = 0x7f050302;
        public static int background_dark       = 0x7f05001d;
        public static int surface_dark          = 0x7f050307;
        public static int card_dark             = 0x7f05002c;
        public static int text_primary          = 0x7f05030e;
        public static int text_secondary        = 0x7f05030f;
        public static int live_badge_bg         = 0x7f050061;
        public static int live_red              = 0x7f050062;
        public static int offline_badge_bg      = 0x7f0502f3;
        public static int widget_border         = 0x7f050313;
        public static int widget_bg             = 0x7f050312;
        public static int scrim_gradient_start  = 0x7f050301;
        public static int scrim_gradient_end    = 0x7f050300;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_refresh            = 0x7f07009f;
        public static int ic_download           = 0x7f070096;
        public static int dot_live              = 0x7f07008c;
        public static int ic_youtube            = 0x7f0700a1;
        public static int bg_live_badge         = 0x7f07007a;
        public static int bg_offline_badge      = 0x7f07007b;
        public static int bg_update_badge       = 0x7f07007d;
        public static int bg_widget_container   = 0x7f07007e;
        public static int bg_top_scrim          = 0x7f07007c;
        public static int bg_bottom_scrim       = 0x7f070079;
        public static int offline_cats          = 0x7f0700eb;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher            = 0x7f0d0000;
        public static int ic_launcher_round      = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int cat_meow_1            = 0x7f0f0000;
        public static int cat_meow_2            = 0x7f0f0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_CatCam           = 0x7f110221;
    }

    public static final class xml {
        private xml() {}

        public static int catcam_widget_info    = 0x7f130000;
        public static int file_paths            = 0x7f130001;
    }

}
