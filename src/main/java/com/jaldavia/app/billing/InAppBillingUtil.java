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
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.Subscriptions;

public class InAppBillingUtil {
    private Gson gson = new Gson();
    private Func1<Bundle, Observable<Bundle>> checkResponse = new Func1<Bundle, Observable<Bundle>>() {
        @Override
        public Observable<Bundle> f(Bundle response) {
            int responseCode = response.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                return Observable.error(new BillingException(responseCode));
            }
            return Observable.u(response);
        }
    };
    public static final BehaviorSubject<Boolean> billingAvailable = BehaviorSubject.create(Boolean.TRUE);

    private Observable<IInAppBillingService> connectService(final Context context) {
        return Observable.f(new Observable.OnSubscribe<IInAppBillingService>() {
            @Override
            public void f(final Subscriber<? super IInAppBillingService> subscriber) {
                final ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(IInAppBillingService.Stub.asInterface(service));
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.k();
                        }
                    }
                };

                Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                serviceIntent.setPackage("com.android.vending");
                context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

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
        final Object requestTag = new byte[0];

        return Observable.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                RequestFuture<SkuListResponse> future = RequestFuture.newFuture();
                GsonRequest<SkuListResponse> request = new GsonRequest<>(
                        "https://app.example/files/app.subscriptions.json",
                        SkuListResponse.class, future, future);
                request.setRetryPolicy(new DefaultRetryPolicy(2500, 5, 1.f));

                request.setTag(requestTag);

                GlobalRequestQueue.getInstance().add(request);

                return future.get().sku;
            }
        }).o(new Action0() {
            @Override
            public void call() {
                GlobalRequestQueue.getInstance().cancelAll(requestTag);
            }
        }).N(Schedulers.b());
    }

    public Observable<PendingIntent> getBuyIntent(final Context context, final String sku) {
        final List<String> ownedProductIds = new ArrayList<>(8);

        final Observable<PendingIntent> observable = connectService(context).r(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> f(IInAppBillingService iInAppBillingService) {
                try {
                    if (ownedProductIds.isEmpty()) {
                        FirebaseCrashlytics.getInstance().c("User does not own any products yet");
                        return Observable.u(iInAppBillingService.getBuyIntent(5, context.getPackageName(), sku, "subs", null));
                    } else {
                        FirebaseCrashlytics.getInstance().c("User is upgrading products");
                        return Observable.u(iInAppBillingService.getBuyIntentToReplaceSkus(5, context.getPackageName(), ownedProductIds, sku, "subs", null));
                    }
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).r(checkResponse).w(new Func1<Bundle, PendingIntent>() {
            @Override
            public PendingIntent f(Bundle buyIntentBundle) {
                return buyIntentBundle.getParcelable("BUY_INTENT");
            }
        });

        return getPurchases(context).r(new Func1<List<PurchaseData>, Observable<PendingIntent>>() {
            @Override
            public Observable<PendingIntent> f(List<PurchaseData> purchaseData) {
                for (PurchaseData oneProductPurchaseData : purchaseData) {
                    if (oneProductPurchaseData.isValid()) {

                        ownedProductIds.add(oneProductPurchaseData.productId);
                    }
                }
                return observable;
            }
        }).P(1).z(AndroidSchedulers.mainThread());
    }

    public Observable<List<SKU>> getSkuDetails(final Context context) {
        return connectService(context).r(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> f(final IInAppBillingService iInAppBillingService) {
                return
                        Observable.defer(new Func0<Observable<Bundle>>() {
                            @Override
                            public Observable<Bundle> call() {
                                return
                                        fetchSkuList().r(new Func1<List<String>, Observable<Bundle>>() {
                                            @Override
                                            public Observable<Bundle> f(List<String> skus) {
                                                Bundle querySkus = new Bundle();
                                                querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
                                                try {
                                                    return Observable.u(iInAppBillingService.getSkuDetails(5, context.getPackageName(), "subs", querySkus));
                                                } catch (RemoteException e) {
                                                    return Observable.error(e);
                                                }
                                            }
                                        });

                            }
                        }).N(Schedulers.b());
            }
        }).r(checkResponse).r(new Func1<Bundle, Observable<List<SKU>>>() {
            @Override
            public Observable<List<SKU>> f(Bundle skuDetails) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList == null) {
                    return Observable.u(Collections.<SKU>emptyList());
                }

                List<SKU> result = new ArrayList<>(responseList.size());

                for (String thisResponse : responseList) {
                    result.add(gson.i(thisResponse, SKU.class));
                }

                return Observable.u(result);
            }
        }).P(1).z(AndroidSchedulers.mainThread());
    }

    public Observable<List<PurchaseData>> getPurchases(final Context context) {
        return connectService(context).r(new Func1<IInAppBillingService, Observable<Bundle>>() {
            @Override
            public Observable<Bundle> f(IInAppBillingService iInAppBillingService) {
                try {
                    return Observable.u(iInAppBillingService.getPurchases(5, context.getPackageName(), "subs", null));
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).r(checkResponse).w(new Func1<Bundle, List<PurchaseData>>() {
            @Override
            public List<PurchaseData> f(Bundle purchases) {
                ArrayList<String> responseList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                if (responseList == null) {
                    return Collections.emptyList();
                }

                List<PurchaseData> result = new ArrayList<>(responseList.size());

                for (String thisResponse : responseList) {
                    result.add(gson.i(thisResponse, PurchaseData.class));
                }

                return result;
            }
        }).P(1).z(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> hasSubscription(final Context context) {
        return isBillingSupported(context).r(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> f(Boolean supported) {
                if (!supported) {
                    return Observable.u(Boolean.FALSE);
                } else {
                    return getPurchases(context).w(new Func1<List<PurchaseData>, Boolean>() {
                        @Override
                        public Boolean f(List<PurchaseData> purchaseData) {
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
        }).P(1).z(AndroidSchedulers.mainThread());
    }

    public Observable<Boolean> isBillingSupported(final Context context) {
        PackageManager packageMgr = context.getPackageManager();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        //check if Play Store is installed
        ResolveInfo resolveInfo = packageMgr.resolveService(serviceIntent, 0);

        if (resolveInfo == null) {
            return Observable.u(false);
        }

        //check that we have permission to connect
        if (ContextCompat.checkSelfPermission(context, "com.android.vending.BILLING") != PackageManager.PERMISSION_GRANTED) {
            return Observable.u(false);
        }

        return connectService(context).r(new Func1<IInAppBillingService, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> f(IInAppBillingService iInAppBillingService) {
                try {
                    return Observable.u(iInAppBillingService.p9(5, context.getPackageName(), "subs") == 0);
                } catch (RemoteException e) {
                    return Observable.error(e);
                }
            }
        }).P(1);
    }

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
