/*
 * First intro page: inflates a static layout and implements IntroPage so the host pager can attach
 * its listener and ask whether Next is allowed.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;

public class IntroFirstFragment extends BaseFragment implements IntroFragment.IntroPage
{
    private IntroFragment.IntroListener listener = null;

    @Override
    public void setListener(app.notes.IntroFragment.IntroListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_first, container, false);
    }

    @Override
    public boolean canProceed() {
        return true;
    }

}
