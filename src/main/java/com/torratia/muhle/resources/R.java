package com.torratia.muhle.resources;

public final class R {
  private R() {}  // Prevent instantiation.

  public static final class drawable {
    private drawable() {}  // Prevent instantiation.

    public static final int mills_not = 2131231306;
  }

  public static final class string {
    private string() {}  // Prevent instantiation.

    public static final int mills_app_name = 2131952021;
  }
}
