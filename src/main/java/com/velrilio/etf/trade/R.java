package com.velrilio.etf.trade;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int fb_advertiser_id_collection_enabled = 2131034117;
    public static int fb_auto_log_app_events_enabled = 2131034118;
    public static int fb_hybrid_app_events = 2131034119;
    public static int iovation_enable_network_calls = 2131034120;
  }

  public static final class color {
    private color() {}

    public static int accent = 2131099673;
    public static int cdv_splashscreen_background = 2131099703;
    public static int cdv_splashscreen_icon_background = 2131099704;
  }

  public static final class drawable {
    private drawable() {}

    public static int cancel_selector = 2131230976;
    public static int ic_action_next_item_gold = 2131231041;
    public static int ic_action_next_item_white = 2131231042;
    public static int ic_action_previous_item_gold = 2131231043;
    public static int ic_action_previous_item_white = 2131231044;
    public static int ic_action_remove_gold = 2131231045;
    public static int ic_action_remove_white = 2131231046;
    public static int ic_cdv_splashscreen = 2131231054;
    public static int ic_stat_cap = 2131231070;
    public static int photo = 2131231154;
    public static int photo_press = 2131231155;
    public static int photo_selector = 2131231156;
    public static int progress_drawable = 2131231157;
  }

  public static final class id {
    private id() {}

    public static int camera = 2131296377;
    public static int cancel = 2131296380;
    public static int footer = 2131296516;
    public static int header = 2131296535;
    public static int number = 2131296669;
    public static int progress_bar = 2131296714;
    public static int shot = 2131296757;
    public static int side = 2131296761;
    public static int suggest = 2131296956;
    public static int system_plugin_native_overlay = 2131296962;
    public static int view_finder = 2131297028;
  }

  public static final class layout {
    private layout() {}

    public static int activity_camera = 2131492892;
    public static int biometric_activity = 2131492893;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
    public static int ic_launcher_background = 2131623937;
    public static int ic_launcher_foreground = 2131623938;
    public static int ic_launcher_round = 2131623939;
  }

  public static final class string {
    private string() {}

    public static int BrowserDisabledErrorMessage = 2131820544;
    public static int BrowserRestrictionPageButton = 2131820545;
    public static int BrowserRestrictionPageDescription = 2131820546;
    public static int BrowserRestrictionPageTitle = 2131820547;
    public static int activity_name = 2131820576;
    public static int app_name = 2131820580;
    public static int appauth_plugin_client_id = 2131820581;
    public static int appauth_plugin_discovery_url = 2131820582;
    public static int appauth_plugin_redirect_scheme = 2131820583;
    public static int default_notification_channel_id = 2131820672;
    public static int default_notification_channel_name = 2131820673;
    public static int default_web_client_id = 2131820675;
    public static int fb_app_id = 2131820685;
    public static int fb_app_name = 2131820686;
    public static int fb_client_token = 2131820687;
    public static int firebase_database_url = 2131820699;
    public static int gcm_defaultSenderId = 2131820700;
    public static int google_api_key = 2131820702;
    public static int google_app_id = 2131820703;
    public static int google_crash_reporting_api_key = 2131820704;
    public static int google_storage_bucket = 2131820705;
    public static int iovation_subscriber_key = 2131820710;
    public static int launcher_name = 2131820712;
    public static int project_id = 2131820879;
    public static int restriction_button_key = 2131820882;
    public static int restriction_description_key = 2131820883;
    public static int restriction_title_key = 2131820884;
    public static int zendesk_plugin_channel_key = 2131820904;
    public static int zendesk_plugin_retries_key = 2131820905;
  }

  public static final class style {
    private style() {}

    public static int AppCustomTheme = 2131886091;
    public static int Theme_App_SplashScreen = 2131886668;
    public static int TransparentTheme = 2131886918;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2132082690;
    public static int config = 2132082691;
    public static int file_downloader_plugin_paths = 2132082692;
    public static int file_paths = 2132082693;
    public static int sharing_paths = 2132082697;
  }
}
