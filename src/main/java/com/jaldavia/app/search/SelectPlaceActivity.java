package com.jaldavia.app.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;

/**
 * Hosts the SelectPlaceFragment place picker. The picked place goes back to the caller as the
 * "location" extra with RESULT_OK (SettingsFragment reads it for the fixed location).
 */
public class SelectPlaceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);

        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment, new SelectPlaceFragment());
            transaction.commit();
        }

        setTitle(R.string.select_place_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by SelectPlaceFragment when a row is tapped.
     */
    public void onPlaceSelected(JaldaViaLocation location) {
        setResult(RESULT_OK, new Intent().putExtra("location", location));
        finish();
    }
}
