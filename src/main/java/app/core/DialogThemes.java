/*
 * Holds one int resource id, assigned once in a static initializer.
 */
package app.core;

import com.beldetor.qnotelistfree.R;

public abstract class DialogThemes {
  public static final int dialogTheme;

  static {
    dialogTheme = R.string.rate_dialog_no_thanks;
  }
}
