package com.eltator.waiter;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher=0x7f040007;
  }
  public static final class style {
    private style() {}
    public static int Theme_VersaWaiter=0x7f09000a;
  }
}
