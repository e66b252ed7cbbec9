package com.fentato.phone;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fentato_window_bg=0x7f02000f;

    public static int ic_launcher_background=0x7f020010;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground=0x7f04001b;

    public static int ic_notification=0x7f04001c;
  }

  public static final class font {
    private font() {}

    /**  Font JETBRAINS MONO */
    public static int jetbrainsmono=0x7f050000;

    /**  Font MANROPE */
    public static int manrope=0x7f050001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name=0x7f0b0001;

    public static int gcm_defaultSenderId=0x7f0b0022;

    public static int google_api_key=0x7f0b0023;

    public static int google_app_id=0x7f0b0024;

    public static int google_crash_reporting_api_key=0x7f0b0025;

    public static int google_storage_bucket=0x7f0b0026;

    public static int notification_channel_calls=0x7f0b0066;

    public static int notification_channel_calls_desc=0x7f0b0067;

    public static int notification_channel_messages=0x7f0b0068;

    public static int notification_channel_messages_desc=0x7f0b0069;

    public static int notification_incoming_call=0x7f0b006a;

    public static int notification_incoming_call_from=0x7f0b006b;

    public static int notification_new_message=0x7f0b006c;

    public static int project_id=0x7f0b006d;
  }

  public static final class style {
    private style() {}

    public static int Theme_FentatoPhone=0x7f0c000f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config=0x7f0e0000;
  }
}
