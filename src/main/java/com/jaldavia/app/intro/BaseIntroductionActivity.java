/*
 * Runs the introduction screens: it inflates a data-bound layout, fills a ViewPager from the
 * adapter a subclass supplies, links a circle indicator to it and changes skip and indicator
 * visibility on the last page. Completion is stored under "intro_completed" in default shared
 * preferences when the activity pauses while finishing, and isIntroPending reads that same flag.
 */
package com.jaldavia.app.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.databinding.ActivityIntroductionBinding;

import me.relex.circleindicator.CircleIndicator;

public abstract class BaseIntroductionActivity extends BaseActivity {
    private SharedPreferences prefs;

    /**
     * Limiting the implicit intent to this app's own package means only an activity here that
     * declares the tutorial action can receive it.
     */
    public static void startTutorial(Context context) {
        Intent introIntent = new Intent("com.jaldavia.splash.ACTION_TUTORIAL");
        introIntent.setPackage(context.getPackageName());
        context.startActivity(introIntent);
    }

    /**
     * A missing key reads as false, so a fresh install counts as pending until the flag is
     * written.
     */
    public static boolean isIntroPending(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return !sharedPreferences.getBoolean("intro_completed", false);
    }
    @OnClick(R.id.close)
    public void onCloseClicked() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and kept in a field because onPause writes the completion flag
        // through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);

        final ActivityIntroductionBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_introduction);
        ButterKnife.inject(this);
        binding.setPosition(getLayoutId());

        final ViewPager pager = binding.pager;
        final CircleIndicator indicator = binding.indicator;

        pager.setAdapter(createPagerAdapter());
        indicator.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With four pages only position 3 (count 4 minus 1) shows skip and hides the
                // indicator; INVISIBLE keeps the indicator's space so the layout does not shift.
                binding.setSkipVisible(position == pager.getAdapter().getCount() - 1);
                indicator.setVisibility(position == pager.getAdapter().getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A null outline provider gives the close button no outline and therefore no elevation
            // shadow.
            binding.closeButton.setOutlineProvider(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving by the close button or back marks the intro done, while a pause without
        // finishing leaves it pending.
        if(isFinishing()) {
            prefs.edit().putBoolean("intro_completed", true).apply();
        }
    }

    protected abstract PagerAdapter createPagerAdapter();

    protected abstract int getLayoutId();
}
