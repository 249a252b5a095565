/*
 * Third intro page: implements IntroPage, stores the listener it is given, and always allows Next.
 */
package app.notes;

import app.base.BaseFragment;

public class IntroThirdFragment extends BaseFragment implements IntroFragment.IntroPage
{
    private IntroFragment.IntroListener listener = null;

    @Override
    public void setListener(app.notes.IntroFragment.IntroListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canProceed() {
        return true;
    }

}
