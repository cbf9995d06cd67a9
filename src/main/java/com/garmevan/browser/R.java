package com.garmevan.browser;

public final class R {
  private R() {
  }

  public static final class color {
    public static int border = 2131034145;

    public static int chrome_bg = 2131034160;

    public static int ic_launcher_background = 2131034209;

    public static int muted = 2131034864;

    public static int on_surface = 2131034867;

    public static int primary = 2131034868;

    public static int primary_container = 2131034869;

    public static int proxy_status_fail_bg = 2131034878;

    public static int proxy_status_fail_text = 2131034879;

    public static int proxy_status_loading_bg = 2131034880;

    public static int proxy_status_loading_text = 2131034881;

    public static int proxy_status_off_bg = 2131034882;

    public static int proxy_status_off_text = 2131034883;

    public static int proxy_status_ok_bg = 2131034884;

    public static int proxy_status_ok_text = 2131034885;

    public static int surface = 2131034892;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_add = 2131165318;

    public static int ic_back = 2131165320;

    public static int ic_forward = 2131165329;

    public static int ic_launcher_background = 2131165331;

    public static int ic_launcher_foreground = 2131165332;

    public static int ic_menu = 2131165336;

    public static int ic_reload = 2131165341;

    public static int ic_translate = 2131165343;

    public static int omnibox_background = 2131165417;

    public static int proxy_status_banner_bg = 2131165418;

    public static int tab_background = 2131165419;

    public static int tab_background_active = 2131165420;

    private drawable() {
    }
  }

  public static final class id {
    public static int addTabButton = 2131230792;

    public static int addressInput = 2131230793;

    public static int backButton = 2131230811;

    public static int bookmarkContent = 2131230819;

    public static int bookmarkDelete = 2131230820;

    public static int bookmarkList = 2131230821;

    public static int bookmarkTitle = 2131230822;

    public static int bookmarkUrl = 2131230823;

    public static int bottomBar = 2131230825;

    public static int forwardButton = 2131230929;

    public static int menuButton = 2131231002;

    public static int progressBar = 2131231091;

    public static int proxyButton = 2131231094;

    public static int reloadButton = 2131231098;

    public static int tabClose = 2131231168;

    public static int tabContainer = 2131231169;

    public static int tabRow = 2131231171;

    public static int tabScroll = 2131231172;

    public static int tabTitle = 2131231173;

    public static int translateButton = 2131231221;

    public static int webView = 2131231238;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int dialog_bookmarks = 2131427373;

    public static int item_bookmark = 2131427376;

    public static int item_tab = 2131427377;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int add_bookmark = 2131689499;

    public static int app_name = 2131689501;

    public static int back = 2131689503;

    public static int bookmark_deleted = 2131689504;

    public static int bookmarks = 2131689505;

    public static int clear_history = 2131689522;

    public static int config_hmac_hint = 2131689524;

    public static int config_hmac_secret = 2131689525;

    public static int copy = 2131689526;

    public static int copy_link = 2131689527;

    public static int ctrl_url = 2131689528;

    public static int ctrl_url_hint = 2131689529;

    public static int ctrl_url_saved = 2131689530;

    public static int delete_bookmark = 2131689531;

    public static int forward = 2131689537;

    public static int history = 2131689539;

    public static int home = 2131689540;

    public static int loading = 2131689543;

    public static int menu = 2131689582;

    public static int new_tab = 2131689645;

    public static int new_tab_title = 2131689646;

    public static int nothing_selected = 2131689647;

    public static int open_in_new_tab = 2131689648;

    public static int open_link = 2131689649;

    public static int paste = 2131689651;

    public static int proxy_loading = 2131689656;

    public static int proxy_not_linked = 2131689657;

    public static int proxy_off = 2131689658;

    public static int proxy_on = 2131689659;

    public static int reload = 2131689660;

    public static int search_hint = 2131689661;

    public static int select_all = 2131689666;

    public static int settings = 2131689667;

    public static int settings_hint = 2131689668;

    public static int settings_saved = 2131689669;

    public static int translate = 2131689673;

    public static int translate_page = 2131689674;

    public static int translate_selection = 2131689675;

    public static int view_original = 2131689676;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Garmevan = 2131755636;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int network_security_config = 2131886082;

    private xml() {
    }
  }
}
