package app.core;

public abstract class DialogThemes {
  public static final int dialogTheme;

  static {
    // A fixed style resource id for dialogs, set once at class load.
    dialogTheme = 2131820680;
  }
}
