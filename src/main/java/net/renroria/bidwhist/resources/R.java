package net.renroria.bidwhist.resources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int google_app_id = 0x7f0d0052;
  }

  public static final class raw {

    private raw() {}

    public static final int notification = 0x7f0c0001;
    public static final int notification_sound = 0x7f0c0002;
  }

  public static final class drawable {

    private drawable() {}

    public static final int notification_icon = 0x7f060096;
  }
}
