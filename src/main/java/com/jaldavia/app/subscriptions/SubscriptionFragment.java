/*
 * Lists the available subscriptions as buttons and starts a purchase when one is tapped. onCreate
 * creates the billing helper, and onCreateView shows the layout in its loading state.
 * onActivityCreated combines the SKU details with the user's purchases and passes both lists to
 * showSubscriptions, which fills the container and clears the loading flag. A tap goes through
 * onPurchaseRequest, which fetches a buy intent and passes it to the host activity through
 * SubscriptionFragmentContract. Subscriptions held in the composite are cleared in onDestroy.
 */
package com.jaldavia.app.subscriptions;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.databinding.DataBindingUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jaldavia.app.billing.InAppBillingUtil;
import com.jaldavia.app.billing.PurchaseData;
import com.jaldavia.app.billing.SKU;
import com.jaldavia.app.databinding.FragmentSubscriptionsBinding;
import com.jaldavia.app.databinding.ItemSubscriptionButtonBinding;
import com.jaldavia.app.ui.BaseFragment;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

public class SubscriptionFragment extends BaseFragment {

	private FragmentSubscriptionsBinding binding;
	private InAppBillingUtil billingUtil;

	private CompositeSubscription subscriptions = new CompositeSubscription();

	/**
	 * The host activity must implement SubscriptionFragmentContract, or this cast throws
	 * ClassCastException.
	 */
	private SubscriptionFragmentContract getContract() {
		return (SubscriptionFragmentContract) getActivity();
	}

	private void onPurchaseRequest(String sku) {
		InAppBillingUtil billingUtil = this.billingUtil;

		Context context = getContext();
		Observable<PendingIntent> o = billingUtil.getBuyIntent(context, sku);
		// On failure the error is recorded with Crashlytics and logged, and the user is shown
		// nothing.
		o.subscribe(new Action1<PendingIntent>() {
			@Override
			public void call(PendingIntent pendingIntent) {
				getContract().startPurchaseIntent(pendingIntent);
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				FirebaseCrashlytics.getInstance().recordException(throwable);
				Log.e("SubscriptionFragment", "Error getting buy intent", throwable);
			}
		});
	}

	private void showSubscriptions(List<SKU> skus, List<PurchaseData> purchases) {
		// The list is sorted in place before any button is inflated, so the buttons appear in the
		// price order the billing helper defines.
		billingUtil.sortBySkuPrice(skus);

		LayoutInflater inflater = LayoutInflater.from(getContext());

		// the first valid purchase marks the subscription the user already has
		String enabledSku = null;
		// Example: with purchases [invalid A, valid B, valid C], enabledSku becomes B's productId.
		// With no valid purchase it stays null.
		for (PurchaseData purchaseData : purchases) {
			if (purchaseData.isValid()) {
				enabledSku = purchaseData.productId;
				break;
			}
		}

		for (final SKU sku : skus) {
			ItemSubscriptionButtonBinding button = ItemSubscriptionButtonBinding.inflate(inflater, binding.container, false);
			button.setSubtitle(sku.getProductTitleOnly());
			button.setButtonText(sku.price);
			// The owned SKU's button is marked enabled. equals(null) returns false, so when
			// nothing valid is owned, no button is marked.
			button.setEnabled(sku.productId.equals(enabledSku));
			binding.executePendingBindings();
			binding.container.addView(button.getRoot());

			// Only buttons for SKUs that are not already owned start a purchase when tapped.
			if(!button.isEnabled()) {
				button.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPurchaseRequest(sku.productId);
					}
				});
			}
		}

		binding.setLoading(false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The result is held in subscriptions so it can be dealt with together with the others in
		// onDestroy.
		subscriptions.add(Observable.combineLatest(billingUtil.getSkuDetails(getContext()),
				billingUtil.getPurchases(getContext()), new Func2<List<SKU>, List<PurchaseData>, Pair<List<SKU>, List<PurchaseData>>>() {
					// Pairs the two lists so that one subscriber receives both. combineLatest
					// calls this only after each source has emitted once, and again whenever
					// either source emits, each time with the latest values.
					@Override
					public Pair<List<SKU>, List<PurchaseData>> call(List<SKU> skus, List<PurchaseData> purchases) {
						return new Pair<>(skus, purchases);
					}
				}).subscribe(new Action1<Pair<List<SKU>, List<PurchaseData>>>() {
			@Override
			public void call(Pair<List<SKU>, List<PurchaseData>> skusPurchasesPair) {
				showSubscriptions(skusPurchasesPair.first, skusPurchasesPair.second);
			}
		}, new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				Log.e("SubscriptionFragment", "Error retrieving purchases", throwable);
			}
		}));
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onActivityCreated reads billingUtil, so it has to be created here first.
		billingUtil = new InAppBillingUtil();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		binding = (FragmentSubscriptionsBinding) DataBindingUtil.inflate(inflater, com.jaldavia.app.R.layout.fragment_subscriptions, container, false);
		// Loading stays true until showSubscriptions finishes. If either billing source fails,
		// only a log entry is written and the loading state remains.
		binding.setLoading(true);
		return binding.getRoot();
	}

	@Override
	public void onDestroy() {
		// clear unsubscribes every held subscription but leaves the composite usable, unlike
		// unsubscribe.
		subscriptions.clear();
		super.onDestroy();
	}

	public interface SubscriptionFragmentContract {
		void startPurchaseIntent(PendingIntent intent);
	}
}
