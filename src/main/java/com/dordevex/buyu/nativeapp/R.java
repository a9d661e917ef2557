package com.dordevex.buyu.nativeapp;

public final class R {

  private R() {}

  public static final class color {
    public static int buyu_deep = 0x7f050029;
    public static int buyu_foam = 0x7f05002a;
    public static int buyu_gold = 0x7f05002b;
    public static int buyu_panel = 0x7f05002c;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07005d;

    private drawable() {}
  }

  public static final class string {
    public static int api_base_url = 0x7f0c001c;
    public static int app_link_host = 0x7f0c001d;
    public static int app_name = 0x7f0c001e;
    public static int error_network = 0x7f0c0026;
    public static int error_offline = 0x7f0c0027;
    public static int error_retry = 0x7f0c0028;
    public static int error_title = 0x7f0c0029;
    public static int public_base_url = 0x7f0c002a;
    public static int update_available_msg = 0x7f0c002d;
    public static int update_check = 0x7f0c002e;
    public static int update_download = 0x7f0c002f;
    public static int update_later = 0x7f0c0030;
    public static int update_latest_msg = 0x7f0c0031;
    public static int update_latest_title = 0x7f0c0032;
    public static int update_title = 0x7f0c0033;

    private string() {}
  }

  public static final class style {
    public static int Theme_BuyuNative = 0x7f0d010a;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0f0000;

    private xml() {}
  }
}
