package dating.letchat.ltc;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f050033;
        public static int colorPrimary = 0x7f050034;
        public static int colorPrimaryDark = 0x7f050035;
        public static int colorTheme = 0x7f050036;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_home = 0x7f07004f;
        public static int ic_chat_black_24dp = 0x7f070086;
        public static int ic_collections_black_24dp = 0x7f070087;
        public static int ic_favorite_black_24dp = 0x7f070088;
        public static int ic_launcher_background = 0x7f070089;
        public static int ic_launcher_foreground = 0x7f07008a;
        public static int ic_mail_outline_black_24dp = 0x7f07008b;
        public static int ic_plus_one_black_24dp = 0x7f07008c;
        public static int ic_power_settings_new_black_24dp = 0x7f07008d;
        public static int ic_stat_name = 0x7f07008e;
        public static int ic_stat_nameo = 0x7f07008f;
        public static int ic_thumb_up_black_24dp = 0x7f070090;
        public static int ic_visibility_black_24dp = 0x7f070091;
    }

    public static final class font {
        private font() {}

        public static int yesteryear_regular = 0x7f080000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f100005;
        public static int AppTransparent = 0x7f100006;
    }

    public static final class string {
        private string() {}

        public static int alert_conn = 0x7f0f001b;
        public static int alert_conn_ticker = 0x7f0f001c;
        public static int alert_deco = 0x7f0f001d;
        public static int alert_non = 0x7f0f001e;
        public static int alert_oui = 0x7f0f001f;
        public static int alert_want_deco = 0x7f0f0020;
        public static int alert_want_deco_confirm = 0x7f0f0021;
        public static int app_name = 0x7f0f0023;
        public static int app_url = 0x7f0f0024;
        public static int dir_error = 0x7f0f0055;
        public static int facebook_app_id = 0x7f0f0056;
        public static int facebook_client_token = 0x7f0f0057;
        public static int fb_login_protocol_scheme = 0x7f0f0058;
        public static int gps_title = 0x7f0f0059;
        public static int gps_txt = 0x7f0f005a;
        public static int loading = 0x7f0f005b;
        public static int no_client_email = 0x7f0f005c;
        public static int notif_chat = 0x7f0f005d;
        public static int notif_chat_desc = 0x7f0f005e;
        public static int notif_conn = 0x7f0f005f;
        public static int notif_conn_desc = 0x7f0f0060;
        public static int notif_crac = 0x7f0f0061;
        public static int notif_crac_desc = 0x7f0f0062;
        public static int notif_interet = 0x7f0f0063;
        public static int notif_interet_desc = 0x7f0f0064;
        public static int notif_invit = 0x7f0f0065;
        public static int notif_invit_desc = 0x7f0f0066;
        public static int notif_msg = 0x7f0f0067;
        public static int notif_msg_desc = 0x7f0f0068;
        public static int notif_partage = 0x7f0f0069;
        public static int notif_partage_desc = 0x7f0f006a;
        public static int notif_partagea = 0x7f0f006b;
        public static int notif_partagea_desc = 0x7f0f006c;
        public static int notif_visite = 0x7f0f006d;
        public static int notif_visite_desc = 0x7f0f006e;
        public static int offline = 0x7f0f006f;
        public static int restart = 0x7f0f0070;
        public static int select_image = 0x7f0f0072;
        public static int select_video = 0x7f0f0073;
        public static int send_email = 0x7f0f0074;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;
    }
}
