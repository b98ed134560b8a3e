/*
 * Runs an introduction pager in which the base activity supplies the paging and this subclass
 * provides a state-saving adapter. The adapter's first page is a welcome fragment, followed by
 * five image-and-title pages. The two resource arrays are read in parallel, so index i of each
 * array belongs to the same page.
 */
package com.jaldavia.app.splash;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.jaldavia.app.R;
import com.jaldavia.app.intro.BaseIntroductionActivity;
import com.jaldavia.app.intro.IntroImageFragmentBuilder;
import com.jaldavia.app.splash.intro.IntroWelcomeFragment;

public class SplashIntroActivity extends BaseIntroductionActivity {

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new SplashIntroPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected int getLayoutId() {
        return R.drawable.tutorial_background;
    }

    private static class SplashIntroPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds the image for each tutorial page after the welcome page; its length and order must
         * match titleResIds.
         */
        private static final int[] imageResIds = new int[]{
                R.drawable.tutorial_img_2_padded,
                R.drawable.splash_tutorial_location_padded,
                R.drawable.tutorial_rain_padded,
                R.drawable.tutorial_notification_padded,
                R.drawable.tutorial_stay_dry_padded,
        };

        private static final int[] titleResIds = new int[]{
                R.string.tutorial_how_to_use,
                R.string.tutorial_location,
                R.string.tutorial_rain,
                R.string.tutorial_notification,
                R.string.tutorial_stay_dry,
        };

        public SplashIntroPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            if (position == 0) {
                return new IntroWelcomeFragment();
            }
            // Page 0 is the welcome page, so image pages are shifted by one
            int actualPosition = position - 1;
            // Positions 1 to 5 map to indexes 0 to 4; for example, position 3 shows the rain image
            // and title.
            return IntroImageFragmentBuilder.create(imageResIds[actualPosition], titleResIds[actualPosition]);
        }

        @Override
        public int getCount() {
            // One welcome page plus five image pages; a count larger than 6 would index past the
            // end of the arrays.
            return 6;
        }
    }
}
