// Stand-in for the Play Store billing service (In-app Billing v5) on the Robolectric host.
package billinghost;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers as the store does for a user who has paid for nothing: billing supported, SKU details for
 * the SKUs it is asked about (at the prices it is configured with), no purchases, and a buy intent
 * that opens a plain purchase screen stand-in (an intent with action {@link #PURCHASE_SCREEN}).
 * Only a test's own call to {@link #grantPurchase(String)} gives it a purchase.
 */
public class PlayBillingHost extends IInAppBillingService.Stub {

    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    /** Action of the purchase screen stand-in that the buy intent opens; extra "sku". */
    public static final String PURCHASE_SCREEN = "billinghost.PURCHASE";

    private static final int OK = 0, ITEM_UNAVAILABLE = 4, DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7;

    private final Context context;
    /** SKU -> {price, price in micros, title}. */
    private final Map<String, String[]> prices = new LinkedHashMap<>();
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();

    private PlayBillingHost(Context context) {
        this.context = context;
        setPrice("ads.subscription.month", "€ 1,49", 1490000L, "Ad-free, one month (JaldaVia)");
        setPrice("ads.subscription.year", "€ 9,99", 9990000L, "Ad-free, one year (JaldaVia)");
    }

    /** Makes the billing service bindable and resolvable for the app, as a device with the store has it. */
    public static PlayBillingHost install(Context context) {
        Application app = (Application) context.getApplicationContext();
        PlayBillingHost host = new PlayBillingHost(app);
        ComponentName name = new ComponentName(PACKAGE, "com.google.android.finsky.billing.iab.InAppBillingService");
        Intent bind = new Intent(BIND).setPackage(PACKAGE);

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PACKAGE;
        resolveInfo.serviceInfo.name = name.getClassName();
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, host);
        // BILLING is a normal permission: the installer grants it to an app that declares it.
        Shadows.shadowOf(app).grantPermissions("com.android.vending.BILLING");
        return host;
    }

    public void setPrice(String sku, String price, long micros, String title) {
        prices.put(sku, new String[] {price, Long.toString(micros), title});
    }

    /** For tests only: the user has bought this subscription now. */
    public void grantPurchase(String sku) {
        try {
            purchases.put(sku, new JSONObject()
                    .put("orderId", "GPA.0000-" + (purchases.size() + 1))
                    .put("packageName", context.getPackageName())
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", "token-" + sku)
                    .put("autoRenewing", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static boolean known(int apiVersion, String type) {
        return apiVersion >= 3 && apiVersion <= 9 && ("subs".equals(type) || "inapp".equals(type));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return known(apiVersion, type) ? OK : DEVELOPER_ERROR;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!known(apiVersion, type) || skus == null) return response(DEVELOPER_ERROR);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            String[] price = prices.get(sku);
            if (price == null) continue;
            try {
                // The currency code is always EUR and the price strings are the ones given to
                // setPrice, where the store formats prices in the user's own currency.
                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price[0])
                        .put("price_amount_micros", price[1]).put("price_currency_code", "EUR")
                        .put("title", price[2]).put("description", price[2]).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // The developer payload is ignored and never reaches any purchase data, where the store
        // copies it into the developerPayload field of the purchase.
        if (!known(apiVersion, type)) return response(DEVELOPER_ERROR);
        if (!prices.containsKey(sku)) return response(ITEM_UNAVAILABLE);
        if (purchases.containsKey(sku)) return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage(PACKAGE).putExtra("sku", sku);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(), screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String sku, String type, String developerPayload) {
        // oldSkus is ignored, so this is a plain buy intent for sku and any old subscription stays
        // owned, where the store replaces those subscriptions.
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!known(apiVersion, type)) return response(DEVELOPER_ERROR);
        ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        // The type and continuation token are ignored, so every granted purchase is listed for
        // both subs and inapp, all in one page; the store lists only purchases of the asked type.
        for (Map.Entry<String, JSONObject> purchase : purchases.entrySet()) {
            skus.add(purchase.getKey());
            data.add(purchase.getValue().toString());
            // Each signature is empty, where the store signs each purchase's data with the app's
            // key.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return DEVELOPER_ERROR; // subscriptions are not consumed
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return OK;
    }
}
