/*
 * Wraps the Play in-app billing binder service in RxJava observables for subscription products.
 * connectService binds and yields the service, and each public query flat-maps over it, makes one
 * remote call, turns a nonzero response code into an error, parses the returned JSON strings with
 * Gson, and ends with take(1) so the binding is released. All public queries except
 * isBillingSupported deliver on the Android main thread. hasSubscription publishes its answer into
 * the static BehaviorSubject that isAdFree and observeAdFree read. getSkuDetails first loads
 * product ids from a backend JSON file via Volley, and getBuyIntent first reads current purchases
 * to choose between a new purchase and a replacement.
 */
package com.jaldavia.app.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.jaldavia.app.volley.GlobalRequestQueue;
import com.jaldavia.app.volley.GsonRequest;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

public class InAppBillingUtil {
    private Gson gson = new Gson();
    /**
     * Shared step for every query: reads RESPONSE_CODE and fails the stream with BillingException
     * for any nonzero value. Bundle.getInt returns 0 for a missing key, so a bundle without the
     * code passes through as a success.
     */
    private Func1<Bundle, Observable<Bundle>> checkResponse = new Func1<Bundle, Observable<Bundle>>() {
        @Override
        public Observable<Bundle> call(Bundle response) {
            int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                return Observable.error(new BillingException(responseCode));
            }
            return Observable.just(response);
        }
    };
    /**
     * Static, so every caller shares one flag; as a BehaviorSubject it replays its latest value to
     * each new subscriber.
     */
    public static final BehaviorSubject<Boolean> billingAvailable = BehaviorSubject.create(Boolean.TRUE);
    /**
     * Shared instance for the ad-free state. billingAvailable holds that state: it starts TRUE (no
     * ads until known) and each hasSubscription result is published to it.
     */
    public static final InAppBillingUtil instance = new InAppBillingUtil();

    /**
     * Returns whatever billingAvailable last held, without waiting for any check to run.
     */
    public Boolean isAdFree() {
        return billingAvailable.getValue();
    }

    /**
     * The callback runs at once with the current value, then again for each value hasSubscription
     * publishes; the caller must unsubscribe the returned Subscription to stop the updates.
     */
    public Subscription observeAdFree(Action1<Boolean> onAdFree) {
        return billingAvailable.subscribe(onAdFree);
    }

    /**
     * Cold observable: each subscription binds once, emits the binder interface when connected,
     * and completes only if the service disconnects. While it stays connected it never completes,
     * so callers end it with take(1), and the unsubscribe hook below then unbinds.
     */
    private Observable<IInAppBillingService> connectService(final Context context) {
        return Observable.create(new Observable.OnSubscribe<IInAppBillingService>() {
            @Override
            public void call(final Subscriber<? super IInAppBillingService> subscriber) {
                final ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        // Skips delivery when the caller has already unsubscribed before the
                        // connection arrived.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(IInAppBillingService.Stub.asInterface(service));
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                };

                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

                // Ties unbinding to unsubscription, so the connection lasts only as long as the
                // subscriber does.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        context.unbindService(connection);
                    }
                }));
            }
        });
    }

    /**
     * Fetches the current list of subscription ids from the backend.
     */
    final Observable<List<String>> fetchSkuList() {
        // A fresh object whose identity serves as the Volley tag, so cancelAll below cancels only
        // this request and not others in the shared queue.
        final Object requestTag = new byte[0];

        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                RequestFuture<SkuListResponse> future = RequestFuture.newFuture();
                GsonRequest<SkuListResponse> request = new GsonRequest<>(
                        "https://app.example/files/app.subscriptions.json",
                        SkuListResponse.class, future, future);
                // Volley policy: 2500 ms initial timeout, up to 5 retries, and a backoff
                // multiplier of 1, so the timeout does not grow between attempts.
                request.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.f));

                request.setTag(requestTag);

                GlobalRequestQueue.getInstance().add(request);

                // Blocks until Volley delivers the parsed response or an error. fromCallable
                // forwards any thrown exception as onError, and subscribeOn(io) keeps the wait off
                // the caller's thread.
                return future.get().sku;
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                // Cancels the tagged request once the subscriber unsubscribes, so an abandoned
                // call stops retrying.
                GlobalRequestQueue.getInstance().cancelAll(requestTag);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<PendingIntent> getBuyIntent(final Context context, final String sku) {
        // Filled by the getPurchases step below before the inner observable is subscribed, because
        // that observable is only returned from inside getPurchases' flatMap; the binder call then
        // reads it.
        final List<String> ownedProductIds = new ArrayList<>(8);

        // Built here but not subscribed until the flatMap below returns it, so this second binding
        // starts only after purchases have been read.
        final Observable<PendingIntent> observable = connectService(context).flatMap(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> call(IInAppBillingService iInAppBillingService) {
                try {
                    // With no valid owned product this asks for a plain purchase intent; otherwise
                    // it asks to replace the owned ids with sku. Example: one valid purchase of
                    // "a" leads to getBuyIntentToReplaceSkus with ["a"].
                    if (ownedProductIds.isEmpty()) {
                        FirebaseCrashlytics.getInstance().log("User does not own any products yet");
                        return Observable.just(iInAppBillingService.getBuyIntent(5, context.getPackageName(), sku, "subs", null));
                    } else {
                        FirebaseCrashlytics.getInstance().log("User is upgrading products");
                        return Observable.just(iInAppBillingService.getBuyIntentToReplaceSkus(5, context.getPackageName(), ownedProductIds, sku, "subs", null));
                    }
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).flatMap(checkResponse).map(new Func1<Bundle, PendingIntent>() {
            @Override
            public PendingIntent call(Bundle buyIntentBundle) {
                // Reached only after checkResponse has passed the bundle on, so BUY_INTENT is read
                // from a successful response.
                return buyIntentBundle.getParcelable("BUY_INTENT");
            }
        });

        return getPurchases(context).flatMap(new Func1<List<PurchaseData>, Observable<PendingIntent>>() {
            @Override
            public Observable<PendingIntent> call(List<PurchaseData> purchaseData) {
                for (PurchaseData oneProductPurchaseData : purchaseData) {
                    // Only purchases whose purchaseState is not 1 count as owned for a
                    // replacement.
                    if (oneProductPurchaseData.isValid()) {

                        ownedProductIds.add(oneProductPurchaseData.productId);
                    }
                }
                // The outer take(1) stops after the first intent and unsubscribes, which releases
                // the binding opened by this observable.
                return observable;
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Binds to the billing service, fetches the current id list from the backend, queries details
     * for those ids as subscriptions, and parses each JSON entry into a SKU.
     */
    public Observable<List<SKU>> getSkuDetails(final Context context) {
        return connectService(context).flatMap(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> call(final IInAppBillingService iInAppBillingService) {
                return
                        Observable.defer(new Func0<Observable<Bundle>>() {
                            @Override
                            public Observable<Bundle> call() {
                                return
                                        fetchSkuList().flatMap(new Func1<List<String>, Observable<Bundle>>() {
                                            @Override
                                            public Observable<Bundle> call(List<String> skus) {
                                                Bundle querySkus = new Bundle();
                                                // Copied into an ArrayList because
                                                // Bundle.putStringArrayList accepts only that type.
                                                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                                                try {
                                                    return Observable.just(iInAppBillingService.getSkuDetails(5, context.getPackageName(), "subs", querySkus));
                                                } catch (RemoteException e) {
                                                    return Observable.error(e);
                                                }
                                            }
                                        });

                            }
                        }).subscribeOn(Schedulers.io());
            }
        }).flatMap(checkResponse).flatMap(new Func1<Bundle, Observable<List<SKU>>>() {
            @Override
            public Observable<List<SKU>> call(Bundle skuDetails) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                // A missing DETAILS_LIST yields an empty list rather than an error.
                if (responseList == null) {
                    return Observable.just(Collections.<SKU>emptyList());
                }

                List<SKU> result = new ArrayList<>(responseList.size());

                for (String thisResponse : responseList) {
                    result.add(gson.fromJson(thisResponse, SKU.class));
                }

                return Observable.just(result);
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns the user's subscription purchases parsed from INAPP_PURCHASE_DATA_LIST; a missing
     * list gives an empty result instead of an error.
     */
    public Observable<List<PurchaseData>> getPurchases(final Context context) {
        return connectService(context).flatMap(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> call(IInAppBillingService iInAppBillingService) {
                try {
                    return Observable.just(iInAppBillingService.getPurchases(5, context.getPackageName(), "subs", null));
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).flatMap(checkResponse).map(new Func1<Bundle, List<PurchaseData>>() {
            @Override
            public List<PurchaseData> call(Bundle purchases) {
                ArrayList<String> responseList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                if (responseList == null) {
                    return Collections.emptyList();
                }

                List<PurchaseData> result = new ArrayList<>(responseList.size());

                for (String thisResponse : responseList) {
                    // Each entry is a JSON string, and Gson fills the PurchaseData fields by name.
                    result.add(gson.fromJson(thisResponse, PurchaseData.class));
                }

                return result;
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits false without binding when billing is unsupported, otherwise true if any purchase has
     * a purchaseState other than 1. Example: states [1, 0] give true, while [1] or an empty list
     * give false. On error nothing is published, so the flag keeps its previous value.
     */
    public Observable<Boolean> hasSubscription(final Context context) {
        return isBillingSupported(context).flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean supported) {
                if (!supported) {
                    return Observable.just(Boolean.FALSE);
                } else {
                    return getPurchases(context).map(new Func1<List<PurchaseData>, Boolean>() {
                        @Override
                        public Boolean call(List<PurchaseData> purchaseData) {
                            for (PurchaseData oneProductPurchaseData : purchaseData) {

                                if (oneProductPurchaseData.purchaseState != 1) {

                                    return Boolean.TRUE;
                                }

                            }
                            return Boolean.FALSE;
                        }
                    });
                }
            }
        }).take(1).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean adFree) {
                // Runs on the main thread after observeOn, so observeAdFree callbacks receive the
                // new value there.
                billingAvailable.onNext(adFree);
            }
        });
    }

    /**
     * Checks in order and stops at the first failure: the Play Store service resolves, the BILLING
     * permission is granted, and the service reports code 0 for subscriptions. The first two
     * checks answer synchronously without binding, and this method, unlike the other queries, has
     * no observeOn.
     */
    public Observable<Boolean> isBillingSupported(final Context context) {
        PackageManager packageMgr = context.getPackageManager();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        //check if Play Store is installed
        ResolveInfo resolveInfo = packageMgr.resolveService(serviceIntent, 0);

        if (resolveInfo == null) {
            return Observable.just(false);
        }

        //check that we have permission to connect
        if (ContextCompat.checkSelfPermission(context, "com.android.vending.BILLING") != PackageManager.PERMISSION_GRANTED) {
            return Observable.just(false);
        }

        return connectService(context).flatMap(new Func1<IInAppBillingService, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(IInAppBillingService iInAppBillingService) {
                try {
                    // Only code 0 counts as supported; any other code gives false rather than an
                    // error.
                    return Observable.just(iInAppBillingService.isBillingSupported(5, context.getPackageName(), "subs") == 0);
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).take(1);
    }

    /**
     * Sorts in place, cheapest first, by parsing price_amount_micros as integers. Plain string
     * order would put "1990000" before "990000". A missing or non-numeric value throws during the
     * sort.
     */
    public void sortBySkuPrice(List<SKU> skuList) {
        Collections.sort(skuList, new Comparator<SKU>() {
            @Override
            public int compare(SKU lhs, SKU rhs) {
                BigInteger lhsPrice = new BigInteger(lhs.price_amount_micros);
                BigInteger rhsPrice = new BigInteger(rhs.price_amount_micros);

                return lhsPrice.compareTo(rhsPrice);
            }
        });
    }
}
