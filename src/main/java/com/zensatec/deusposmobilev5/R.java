package com.zensatec.deusposmobilev5;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int metaButtonBarButtonStyle = 0x7f0302e7;
    public static final int metaButtonBarStyle = 0x7f0302e8;
  }
  public static final class color {
    private color() {}

    public static final int colorAccent = 0x7f050033;
    public static final int colorPrimary = 0x7f050035;
    public static final int colorPrimaryDark = 0x7f050038;
    public static final int ic_launcher_background = 0x7f05006c;
    public static final int ic_launcher_settings_background = 0x7f05006d;
  }
  public static final class dimen {
    private dimen() {}

    public static final int fragment_padding = 0x7f060095;
    public static final int text_margin = 0x7f060320;
  }
  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background = 0x7f07009c;
    public static final int ic_launcher_foreground = 0x7f07009d;
    public static final int ic_launcher_settings = 0x7f07009e;
  }
  public static final class id {
    private id() {}

    public static final int action_log = 0x7f08003b;
    public static final int action_settings = 0x7f080041;
    public static final int action_submit = 0x7f080042;
    public static final int content = 0x7f080070;
    public static final int item_number = 0x7f0800cb;
    public static final int list = 0x7f0800da;
    public static final int printer_ip = 0x7f080147;
    public static final int server_ip = 0x7f08016f;
    public static final int server_port = 0x7f080170;
    public static final int terminal_identifier = 0x7f08019f;
    public static final int toolbar = 0x7f0801b5;
    public static final int webview = 0x7f0801d0;
  }
  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;
    public static final int activity_settings = 0x7f0b001d;
    public static final int activity_terminal = 0x7f0b001e;
    public static final int fragment_productentry = 0x7f0b0030;
    public static final int fragment_productentry_list = 0x7f0b0031;
    public static final int fragment_select_customer = 0x7f0b0032;
    public static final int fragment_settings = 0x7f0b0033;
  }
  public static final class menu {
    private menu() {}

    public static final int settings = 0x7f0d0000;
  }
  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0e0000;
    public static final int ic_launcher_app = 0x7f0e0001;
    public static final int ic_launcher_foreground = 0x7f0e0002;
    public static final int ic_launcher_round = 0x7f0e0003;
    public static final int ic_launcher_settings = 0x7f0e0004;
    public static final int ic_launcher_settings_foreground = 0x7f0e0005;
    public static final int ic_launcher_settings_round = 0x7f0e0006;
  }
  public static final class string {
    private string() {}

    public static final int action_log = 0x7f10001b;
    public static final int action_scanticket = 0x7f10001c;
    public static final int action_submit = 0x7f10001d;
    public static final int action_terminal = 0x7f10001e;
    public static final int app_name = 0x7f100021;
    public static final int attention = 0x7f100023;
    public static final int camera_access_denied_enable_in_settings = 0x7f100031;
    public static final int camera_access_explanation = 0x7f100032;
    public static final int dummy_button = 0x7f100037;
    public static final int dummy_content = 0x7f100038;
    public static final int failed_open_camera = 0x7f10003e;
    public static final int hello_blank_fragment = 0x7f10003f;
    public static final int message_failed_read_tag = 0x7f100069;
    public static final int message_lost_tag = 0x7f10006a;
    public static final int printer_service_connected = 0x7f1000ae;
    public static final int printer_service_disconnected = 0x7f1000af;
    public static final int setting_activity_name = 0x7f1000b4;
    public static final int settings_fragment_name = 0x7f1000b5;
    public static final int settings_hint_printer_ip_address = 0x7f1000b6;
    public static final int settings_hint_server_ip_address = 0x7f1000b7;
    public static final int settings_hint_server_port = 0x7f1000b8;
    public static final int settings_hint_terminal_identifier = 0x7f1000b9;
  }
  public static final class style {
    private style() {}

    public static final int AppTheme = 0x7f11000b;
    public static final int AppTheme_FullScreenDialog = 0x7f11000c;
    public static final int FullscreenTheme = 0x7f110124;
    public static final int Theme_Deusposmobilev5 = 0x7f11022a;
  }
  public static final class styleable {
    private styleable() {}

    public static final int[] ButtonBarContainerTheme = {
      0x7f0302e7, 0x7f0302e8
    };
    public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 0;
    public static final int ButtonBarContainerTheme_metaButtonBarStyle = 1;
  }
  public static final class xml {
    private xml() {}

    public static final int config = 0x7f130000;
  }
}
