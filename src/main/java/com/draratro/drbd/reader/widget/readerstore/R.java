package com.draratro.drbd.reader.widget.readerstore;

public final class R {
    private R() {}

    public static final class bool {
        public static final int widget_wakeup_device = 2131034125;

        private bool() {}
    }

    public static final class color {
        public static final int widget_background_color = 2131101011;
        public static final int widget_background_color_opaque = 2131101012;

        private color() {}
    }

    public static final class dimen {
        public static final int widget_height = 2131166479;
        public static final int widget_margin = 2131166480;
        public static final int widget_minHeight = 2131166481;
        public static final int widget_minWidth = 2131166482;
        public static final int widget_width = 2131166483;

        private dimen() {}
    }

    public static final class drawable {
        public static final int banner_default = 2131230846;
        public static final int ic_stat_notify_widget = 2131231112;
        public static final int launcher_menu_icon_non_st = 2131231116;
        public static final int widget_shape = 2131231266;

        private drawable() {}
    }

    public static final class id {
        public static final int collection_view = 2131362036;
        public static final int layout = 2131362305;
        public static final int text_banner_update_type = 2131362727;
        public static final int text_next_state = 2131362735;
        public static final int text_notification_title = 2131362736;
        public static final int text_start_state = 2131362738;
        public static final int text_widget_id = 2131362740;
        public static final int widget_empty_layout = 2131362861;
        public static final int widget_item_image = 2131362862;
        public static final int widget_loading = 2131362863;

        private id() {}
    }

    public static final class integer {
        public static final int first_update_interval_secs = 2131427374;
        public static final int max_retry_count = 2131427469;
        public static final int preferred_update_random_slot_interval = 2131427492;
        public static final int preferred_update_start_unit = 2131427493;
        public static final int retry_interval = 2131427494;
        public static final int update_cycle = 2131427499;
        public static final int widget_flip_interval = 2131427500;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_activity = 2131558587;
        public static final int widget_initial_layout = 2131558650;
        public static final int widget_item = 2131558651;
        public static final int widget_layout = 2131558652;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher_widget = 2131755011;
        public static final int ic_launcher_widget_foreground = 2131755012;

        private mipmap() {}
    }

    public static final class string {
        public static final int STR_NOTIFICATION_CHANNEL_APP = 2131952045;
        public static final int app_name = 2131952379;
        public static final int banner_fetch_url = 2131952382;
        public static final int banner_fetch_url_debug = 2131952383;
        public static final int button_ok = 2131952394;
        public static final int reader_store_widget_name = 2131952732;
        public static final int reader_widget_description1 = 2131952733;
        public static final int reader_widget_description2 = 2131952734;
        public static final int reader_widget_description3 = 2131952735;
        public static final int update_cycle_unit = 2131952787;

        private string() {}
    }

    public static final class xml {
        public static final int reader_widget_providerinfo = 2132148231;

        private xml() {}
    }
}
