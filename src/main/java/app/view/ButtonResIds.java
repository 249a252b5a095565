/*
 * Holds one view id under the name resId for shared use.
 */
package app.view;

import com.beldetor.qnotelistfree.R;

public abstract class ButtonResIds {

    public static final int resId = R.id.notes_views_button_resId;
}
