/*
 * Hosts the subscription fragment and launches the purchase flow it requests. The fragment hands
 * over a PendingIntent through startPurchaseIntent, and the activity starts it for a result. Any
 * successful result closes the activity with RESULT_OK, which reports the outcome to its own
 * caller.
 */
package com.jaldavia.app.subscriptions;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;

public class SubscriptionActivity extends BaseActivity implements SubscriptionFragment.SubscriptionFragmentContract {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code is accepted here; only the result code decides whether the activity
        // closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);

        // On recreation the fragment manager restores the existing fragment, so adding another one
        // would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new SubscriptionFragment());
            transaction.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void startPurchaseIntent(PendingIntent pendingIntent) {
        try {
            // Request code 1000 is returned in onActivityResult. The empty fill-in Intent and the
            // zero flags leave the sender's Intent as it is.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1000, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("SubscriptionActivity", "Failed to launch intent", e);
        }
    }

    @Override
    protected String getAdFreeLabel() {
        return "advertentievrij";
    }
}
