/*
 * Runs a three-page intro in a ViewPager with a row of indicator dots and a Next button. A private
 * PagerAdapter builds each page fragment on demand and batches adds and removes into one
 * child-fragment transaction, which finishUpdate commits. When a page becomes primary, the adapter
 * asks IntroPage implementers whether Next may be enabled. Selecting a page redraws the dots. Next
 * advances the pager until the last page, then calls finishIntro. All pages are created through
 * attachListener, so each IntroPage receives the shared pageListener.
 */
package app.notes;

import com.beldetor.qnotelistfree.R;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.base.BaseFragment;

public class IntroFragment extends BaseFragment {
    private IntroPagerAdapter adapter;

    private LinearLayout dotsContainer;
    private Button nextButton;

    private TextView[] dots;

    private ViewPager pager;

    /**
     * Sets the number of dots drawn and the bound that goToNextPage checks; the adapter's getCount
     * returns its own literal 3, so change both together.
     */
    private int pageCount = 3;

    /**
     * Only onPageSelected acts, redrawing the dots so the newly selected index is highlighted.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
        }
        @Override
        public void onPageSelected(int pos) {
            updateDots(pos);
        }
        @Override
        public void onPageScrollStateChanged(int state) { }
    };

    private IntroListener pageListener = new IntroListener() {

    };

    /**
     * Pages that implement this get a listener and can block Next; pages without it are still
     * created and shown but never consulted.
     */
    public interface IntroPage {
        void setListener(app.notes.IntroFragment.IntroListener listener);
        boolean canProceed();
    }

    public interface IntroListener {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pager = view.findViewById(R.id.pager);
        this.dotsContainer = view.findViewById(R.id.dot_view);
        this.nextButton = view.findViewById(R.id.next_button);

        // Draws the initial dots with page 0 highlighted; the page-change listener only redraws on
        // later selections.
        updateDots(0);

        this.adapter = new IntroPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });
    }

    private void goToNextPage() {
        // Example: on page 1, next is 2, which is below 3, so the pager moves; on page 2, next is
        // 3, so the intro finishes instead.
        int next = getPageOffset(+1);

        if (next < this.pageCount) {
            pager.setCurrentItem(next);
        }
        else {
            finishIntro();
        }
    }

    private void finishIntro() {

    }

    private int getPageOffset(int offset) {
        return pager.getCurrentItem() + offset;
    }

    /**
     * Passes pageListener to pages that implement IntroPage and returns the same fragment, so
     * createFragment can use it inline.
     */
    private Fragment attachListener(Fragment f) {
        if (f instanceof IntroPage) {
            ((IntroPage)f).setListener(this.pageListener);
        }
        return f;
    }

    private class IntroPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private final FragmentManager fragmentManager;
        private SparseArray fragments;
        /**
         * Pending transaction shared by instantiateItem and destroyItem during one pager update;
         * it is null when nothing is pending.
         */
        private androidx.fragment.app.FragmentTransaction transaction;
        private Fragment currentFragment;

        private IntroPagerAdapter(FragmentManager fm) {
            this.fragmentManager = fm;
            this.fragments = new SparseArray();
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = createFragment(position);

            // Lazily opened here or in the remove path; finishUpdate() commits and clears it.
            if (this.transaction == null) {
                this.transaction = this.fragmentManager.beginTransaction();
            }
            this.transaction.add(container.getId(), fragment, "fragment:" + position);

            // Each call creates a fresh fragment, so a page destroyed and rebuilt by the pager
            // starts from new state.
            this.fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (this.transaction == null) {
                this.transaction = this.fragmentManager.beginTransaction();
            }
            // Removal uses the fragment recorded for this position; the object argument is not
            // consulted.
            this.transaction.remove((Fragment) this.fragments.get(position));
            this.fragments.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Reacts only when the primary page actually changes, so canProceed is queried once
            // per switch and not on every call.
            if (getCurrentFragment() != object) {
                this.currentFragment = ((Fragment)object);
                if (this.currentFragment instanceof IntroFragment.IntroPage) {
                    IntroFragment.IntroPage p = (IntroPage)this.currentFragment;
                    // A page that does not implement IntroPage leaves the Next button in whatever
                    // state the previous page set.
                    setNextEnabled(p.canProceed());
                }
            }
            super.setPrimaryItem(container, position, object);
        }

        public Fragment getCurrentFragment() {
            return this.currentFragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Commits the batched adds and removes and clears the field so the next update opens a
            // new transaction. It then runs them at once, so page views exist before the pager
            // matches them with isViewFromObject.
            if (this.transaction != null) {
                this.transaction.commitAllowingStateLoss();
                this.transaction = null;
                this.fragmentManager.executePendingTransactions();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches a view only after its fragment has created that view, which is why
            // finishUpdate executes pending transactions.
            return ((Fragment)object).getView() == view;
        }


        public Fragment createFragment(int pagePos) {
            switch(pagePos) {
                case 0: return attachListener(new IntroFirstFragment());
                case 1: return attachListener(new IntroSecondFragment());
                case 2: return attachListener(new IntroThirdFragment());
            }
            return null;
        }
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the button keeps its space and the layout does not
     * shift.
     */
    private void setNextEnabled(boolean state) {
        this.nextButton.setEnabled(state);
        if (state) {
            this.nextButton.setVisibility(View.VISIBLE);
        }
        else {
            this.nextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateDots(int pos)
    {
        // Rebuilds every dot on each call: the container is cleared, pageCount new views are
        // added, then the one at pos is recoloured.
        dots = new TextView[pageCount];

        dotsContainer.removeAllViews();
        for(int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(getResources().getColor(R.color.inactive_dot));
            dotsContainer.addView(dots[i]);
        }

        // pos must be below pageCount; this length check only covers a zero page count.
        if(dots.length > 0)
            dots[pos].setTextColor(getResources().getColor(R.color.active_dot));
    }
}
