package com.nordavio.nordavio;

public final class R {
  public static final class drawable {
    public static int banner_tv = 2131165305;
    public static int ic_launcher_background = 2131165329;
    public static int icone = 2131165338;
    public static int logo = 2131165340;
    public static int splash = 2131165413;
    public static int splash_background = 2131165414;

    private drawable() {}
  }

  public static final class id {
    public static int webview     = 2131231216;
    public static int progress    = 2131231078;
    public static int errorView   = 2131230901;
    public static int offlineView = 2131231043;
    public static int btnRetryError   = 2131230818;
    public static int btnRetryOffline = 2131230819;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher           = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round     = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name           = 2131689500;
    public static int loading            = 2131689528;
    public static int retry              = 2131689636;
    public static int no_connection_title = 2131689630;
    public static int no_connection_msg  = 2131689629;
    public static int update_available_title = 2131689647;
    public static int update_available_msg   = 2131689646;
    public static int update_now         = 2131689648;
    public static int later              = 2131689527;
    public static int site_unavailable_title = 2131689644;
    public static int site_unavailable_msg   = 2131689643;

    private string() {}
  }

  public static final class color {
    public static int black        = 2131034145;
    public static int white        = 2131034889;
    public static int nordavio_bg    = 2131034209;
    public static int nordavio_accent= 2131034208;
    public static int nordavio_text_muted = 2131034210;

    private color() {}
  }

  public static final class style {
    public static int Theme_NordaVio        = 2131755559;
    public static int Theme_NordaVio_Splash = 2131755560;

    private style() {}
  }

  /** R.xml — raw XML resources compiled into the APK. */
  public static final class xml {
    public static int file_paths               = 2131886080;
    public static int network_security_config  = 2131886081;

    private xml() {}
  }

  private R() {}
}
