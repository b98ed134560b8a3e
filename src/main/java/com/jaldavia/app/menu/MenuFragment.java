/*
 * Drives a settings menu whose content depends on billing state. onCreate creates the
 * InAppBillingUtil and onCreateView inflates the binding. onViewCreated wires the click handlers
 * and starts a subscription check whose result decides whether a native ad loads. onStart then
 * asks whether billing is supported and shows or hides the extras. All these callbacks write to
 * the shared binding, so they rely on that lifecycle order, and onStop clears the work begun in
 * onStart.
 */
package com.jaldavia.app.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.ads.GdprConsentHandlingKt;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.consent.SubscribeActivity;
import com.jaldavia.app.databinding.FragmentSettingsMenuBinding;
import com.jaldavia.app.intro.BaseIntroductionActivity;
import com.jaldavia.app.settings.SettingsActivity;
import com.jaldavia.app.ui.BaseFragment;
import com.jaldavia.app.util.FeedbackUtil;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class MenuFragment extends BaseFragment {

    private InAppBillingUtil billingUtil;
    private FragmentSettingsMenuBinding binding;
    /**
     * Reused across start/stop cycles. onStop calls clear(), which ends the held subscriptions
     * but, unlike unsubscribe(), still lets onStart add new ones next time.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    private Subscription billingSubscription;

    /**
     * Receives the unified native ad from AdLoader and fills menuLayout with it, so the binding
     * must already be inflated.
     */
    private void showNativeAd(UnifiedNativeAd ad) {
        Ads.populateNativeAd(binding.menuLayout, ad);
    }

    /**
     * Only a false result loads an ad; with a subscription (true) the menu shows no ad.
     */
    private void onBillingChecked(Boolean hasSubscription) {
        if (!hasSubscription) {
            loadNativeAd();
        }
    }

    /**
     * A failed subscription check counts as no subscription, so the ad still loads.
     */
    private void onBillingError(Throwable throwable) {
        loadNativeAd();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The extras become visible only once SKU details also load, and then they follow the
        // supported flag. An error from either call hides them.
        subscriptions.add(
                billingUtil.isBillingSupported(getContext())
                        .subscribe(
                                supported ->
                                        billingUtil
                                                .getSkuDetails(getContext())
                                                .subscribe(
                                                        skuDetails -> binding.setExtrasVisible(supported),
                                                        throwable -> binding.setExtrasVisible(false)
                                                ),
                                throwable -> binding.setExtrasVisible(false)
                        )
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the billing-support subscriptions started in onStart, so later callbacks no longer reach
        // the binding.
        subscriptions.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept outside the composite, so it survives onStop and is released only in onPause.
        billingSubscription = (new InAppBillingUtil())
                .hasSubscription(getContext())
                .subscribe(b -> onBillingChecked(b), e -> onBillingError(e));

        // As wired, feedback opens SettingsActivity and howToUse shows the feedback dialog.
        binding.notifications.setOnClickListener(v -> BaseIntroductionActivity.startTutorial(getContext()));
        binding.feedback.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), SettingsActivity.class));
        });
        binding.menuSubscriptions.setOnClickListener(v -> {
            // Request code 1. onActivityResult checks only the result code, so any RESULT_OK closes the host.
            startActivityForResult(new Intent(getContext(), SubscribeActivity.class), 1);
        });
        binding.howToUse.setOnClickListener(v -> {
            FeedbackUtil.showFeedbackDialog(getActivity());
        });
        binding.privacy.setOnClickListener(v -> {
            GdprConsentHandlingKt.requestConsentUpdate();
        });
    }

    /**
     * Builds a new AdLoader on each call, with the zone_cross_app ad unit and a language targeting
     * value from resources. A failed load is only logged, so the menu stays without an ad.
     */
    protected void loadNativeAd() {
        new AdLoader.Builder(getContext(), getString(R.string.zone_cross_app)).forUnifiedNativeAd(this::showNativeAd).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.d("MenuFragment", "onAdFailedToLoad");
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build().loadAd(new PublisherAdRequest.Builder()
                .addCustomTargeting("language", getString(R.string.dfp_app_language)).build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // A successful result closes the hosting activity.
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart depends on this instance, so onCreate must run before it.
        billingUtil = new InAppBillingUtil();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the framework attaches the returned root itself. Later
        // callbacks read the binding kept here.
        binding = FragmentSettingsMenuBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onPause() {
        // Null if onViewCreated never ran. Unsubscribing keeps a late billing result from loading an ad
        // afterwards.
        if (billingSubscription != null) {
            billingSubscription.unsubscribe();
        }

        super.onPause();
    }
}
