/*
 * Second intro page: a ThemeColorFragment that supplies its own layout; it does not implement
 * IntroPage.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import app.theme.ThemeColorFragment;

public class IntroSecondFragment extends ThemeColorFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_intro_second;
    }
}
