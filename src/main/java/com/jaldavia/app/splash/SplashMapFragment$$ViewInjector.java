/*
 * Binds SplashMapFragment's view fields to views in its inflated layout and clears them again
 * later. inject runs the parent MapFragment binding first and then looks up each id for this
 * class. reset also runs the parent step first, then nulls the same fields. The fields set here
 * match the @InjectView fields in SplashMapFragment, so adding or removing a bound view means
 * editing both methods.
 */
package com.jaldavia.app.splash;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.jaldavia.app.R;
import com.jaldavia.app.maps.MapFragment$$ViewInjector;
import com.jaldavia.app.widget.FluidPrecipChart;

public class SplashMapFragment$$ViewInjector {
    /**
     * Every lookup is required, so a missing id fails with the quoted field name in its message. A
     * view of another type fails the cast. Fields typed as plain View need no cast.
     */
    public static void inject(ButterKnife.Finder finder, final SplashMapFragment target, Object source) {
        MapFragment$$ViewInjector.inject(finder, target, source);
        target.mDetails = finder.findRequiredView(source, R.id.details, "field 'mDetails'");
        target.mExpand = (ImageView) finder.findRequiredView(source, R.id.expand, "field 'mExpand'");
        target.mCollapse = (ImageView) finder.findRequiredView(source, R.id.collapse, "field 'mCollapse'");
        target.mGraphContainer = finder.findRequiredView(source, R.id.graph_container, "field 'mGraphContainer'");
        target.mBannerContainer = (LinearLayout) finder.findRequiredView(source, R.id.banner_container, "field 'mBannerContainer'");
        target.mControls = finder.findRequiredView(source, R.id.controls_bar, "field 'mControls'");
        target.mChart = (FluidPrecipChart) finder.findRequiredView(source, R.id.precip_chart, "field 'mChart'");
        target.mPrecipAmount = (Button) finder.findRequiredView(source, R.id.precip_amount, "field 'mPrecipAmount'");
        target.mPlayPause = (CheckBox) finder.findRequiredView(source, R.id.play_pause, "field 'mPlayPause'");
        target.mSplashButton = finder.findRequiredView(source, R.id.info_button, "field 'mSplashButton'");
        target.mSplashIcon = (ImageView) finder.findRequiredView(source, R.id.button_icon, "field 'mSplashIcon'");
        target.mAlert = (TextView) finder.findRequiredView(source, R.id.alert_text, "field 'mAlert'");
        target.mLayerTime = (TextView) finder.findRequiredView(source, R.id.image_time, "field 'mLayerTime'");
        target.mSplashGroup = finder.findRequiredView(source, R.id.splash_group, "field 'mSplashGroup'");
    }

    /**
     * Nulls every field that inject set, so the fragment holds no views from a layout that has
     * been torn down. The parent's fields are cleared before this class's fields.
     */
    public static void reset(SplashMapFragment target) {
        MapFragment$$ViewInjector.reset(target);
        target.mDetails = null;
        target.mExpand = null;
        target.mCollapse = null;
        target.mGraphContainer = null;
        target.mBannerContainer = null;
        target.mControls = null;
        target.mChart = null;
        target.mPrecipAmount = null;
        target.mPlayPause = null;
        target.mSplashButton = null;
        target.mSplashIcon = null;
        target.mAlert = null;
        target.mLayerTime = null;
        target.mSplashGroup = null;
    }
}
