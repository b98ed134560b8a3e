/*
 * Drives the subscription flows under Robolectric against PlayBillingHost, a billing service
 * installed into the test application before each test. Tests check that nothing is paid at first,
 * that a purchase granted by the host turns hasSubscription and isAdFree true, and that removing
 * the host's bind resolution leaves everything unpaid. The activity tests build SubscribeActivity
 * or SubscriptionActivity and use waitFor from WithStubServer to wait for asynchronous loads. A
 * purchase is followed through the IntentSender request, the host's purchase screen intent and a
 * hand-delivered activity result. After each test, a value is pushed into the static
 * InAppBillingUtil.billingAvailable.
 */
package com.jaldavia.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.jaldavia.app.R;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.consent.SubscribeActivity;
import com.jaldavia.app.subscriptions.SubscriptionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import billinghost.PlayBillingHost;

/** Buying, restoring (unpaid by default) and the subscription list against the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends WithStubServer {

    /**
     * The two SKUs the tests use: YEAR is priced at € 9,99 and listed second in the subscription
     * list, MONTH is listed first.
     */
    private static final String YEAR = "ads.subscription.year", MONTH = "ads.subscription.month";
    private Application app;
    private PlayBillingHost store;

    @Before
    public void installStore() {
        app = RuntimeEnvironment.getApplication();
        // grantPurchase on the returned host is how a test makes a purchase exist in the store.
        store = PlayBillingHost.install(app);
        // Android runs the manifest's FirebaseInitProvider before the Application; Robolectric does not
        FirebaseApp.initializeApp(app);
    }

    /** As in a new process: the ad-free state is not known yet. */
    @After
    public void forgetAdFreeState() {
        InAppBillingUtil.billingAvailable.onNext(Boolean.TRUE);
    }

    /**
     * Turns the asynchronous hasSubscription observable into a plain value: the callback writes
     * each emission into a one-element array, since a lambda can only write through an effectively
     * final reference, and waitFor polls until a value is there.
     */
    private Boolean hasSubscription() throws InterruptedException {
        Boolean[] result = new Boolean[1];
        InAppBillingUtil.instance.hasSubscription(app).subscribe(b -> result[0] = b);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void unpaidUntilAPurchaseIsGiven() throws Exception {
        // Order matters: with no purchase the query answers FALSE, and only a query made after
        // grantPurchase answers TRUE; isAdFree agrees with each answer.
        assertEquals(Boolean.FALSE, hasSubscription());
        assertFalse(InAppBillingUtil.instance.isAdFree());
        store.grantPurchase(YEAR);
        assertEquals(Boolean.TRUE, hasSubscription());
        assertTrue(InAppBillingUtil.instance.isAdFree());
    }

    @Test
    public void noStoreOnTheDeviceMeansNoSubscription() throws Exception {
        // Removes the package manager's resolution of the host's bind intent, as on a device
        // without the store, so the purchase granted next is never seen and the answer is FALSE.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(PlayBillingHost.BIND).setPackage(PlayBillingHost.PACKAGE), PlayBillingHost.PACKAGE);
        store.grantPurchase(YEAR);
        assertEquals(Boolean.FALSE, hasSubscription());
        assertFalse(InAppBillingUtil.instance.isAdFree());
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not in the layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void buyShowsThePriceStartsThePurchaseAndThanks() throws Exception {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // The price comes from the host asynchronously, so the test waits for the formatted text
        // before asserting it.
        waitFor(() -> text(activity, R.id.subscriptionPrice).equals("€ 9,99 / year"));
        assertEquals("€ 9,99 / year", text(activity, R.id.subscriptionPrice));

        // The buy button starts an IntentSender for a result, not an activity; Robolectric records
        // the request, and send() fires it so the host's purchase screen intent, carrying the SKU
        // extra, becomes the next started activity.
        activity.findViewById(R.id.buyNow).performClick();
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
        assertNotNull("buy intent started", request);
        request.send();
        Intent purchaseScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayBillingHost.PURCHASE_SCREEN, purchaseScreen.getAction());
        assertEquals(YEAR, purchaseScreen.getStringExtra("sku"));

        // the store's purchase screen: the user pays, the store answers OK
        store.grantPurchase(YEAR);
        // The result is delivered by hand with the request's own code, so the activity matches it
        // to its purchase flow; it then sets RESULT_OK asynchronously, hence the wait.
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent());
        waitFor(() -> shadow.getResultCode() == Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(app.getString(R.string.support_thank), text(activity, R.id.description));
        // The renewal date changes from run to run, so only the prefix is checked; the buy button
        // then reads OK.
        assertTrue(text(activity, R.id.expireInfo).startsWith("Your subscription renews on "));
        assertEquals(app.getString(R.string.ok), text(activity, R.id.buyNow));
    }

    @Test
    public void restoreSaysNothingFoundThenFindsAPurchase() throws Exception {
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // Any non-empty price means the first load has finished before restore is tried.
        waitFor(() -> text(activity, R.id.subscriptionPrice).length() > 0);
        View recover = activity.findViewById(R.id.recoverSubscription);

        recover.performClick();
        // getRecovering turns false when the restore attempt ends; with no purchase the button
        // keeps its label, no thanks are shown and the result stays RESULT_CANCELED.
        waitFor(() -> !activity.getRecovering());
        assertEquals(app.getString(R.string.recover_subscription), text(activity, R.id.recoverSubscription));
        assertFalse(app.getString(R.string.support_thank).equals(text(activity, R.id.description)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        store.grantPurchase(YEAR); // bought on another device
        // The same button a second time now finds the purchase, so the activity ends the flow with
        // RESULT_OK and the thanks text.
        recover.performClick();
        waitFor(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.support_thank), text(activity, R.id.description));
    }

    @Test
    public void listHasOneButtonPerSkuAndMarksTheOwnedOne() throws Exception {
        // Owning MONTH before the screen opens decides which row shows the owned state.
        store.grantPurchase(MONTH);
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.container);
        // Rows are added after an asynchronous load, one per SKU, so two SKUs give two rows, with
        // month first.
        waitFor(() -> container.getChildCount() == 2);
        assertEquals(2, container.getChildCount());

        ViewGroup month = (ViewGroup) container.getChildAt(0), year = (ViewGroup) container.getChildAt(1);
        assertEquals("Ad-free, one month", ((TextView) month.getChildAt(0)).getText().toString());
        assertEquals("Ad-free, one year", ((TextView) year.getChildAt(0)).getText().toString());
        assertEquals("€ 9,99", ((Button) year.getChildAt(1)).getText().toString());
        // Each row is a title, a buy button and an owned marker: the owned month hides its button
        // and shows the marker, while the unowned year does the reverse.
        assertEquals(View.GONE, month.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, month.getChildAt(2).getVisibility());
        assertEquals(View.VISIBLE, year.getChildAt(1).getVisibility());
        assertEquals(View.GONE, year.getChildAt(2).getVisibility());

        // Clicking the year's price button starts a purchase whose request code is 1000.
        year.getChildAt(1).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(1000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
