package com.torvozo.risknetlibrary;

public final class R {
  public static final class string {
    private string() {}
    public static final int activate = 0x7f0b0022;
    public static final int app_name = 0x7f0b0036;
    public static final int download = 0x7f0b0041;
    public static final int network_err = 0x7f0b0059;
    public static final int skip = 0x7f0b005d;
  }
}
