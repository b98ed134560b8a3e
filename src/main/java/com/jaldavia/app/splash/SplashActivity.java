/*
 * Shows a map screen for the location passed in the launching intent, hosting one
 * SplashMapFragment built from that location and a selector flag; the fragment asks to open the
 * help screen through its contract.
 */
package com.jaldavia.app.splash;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.location.JaldaViaLocation;

public class SplashActivity extends BaseActivity implements SplashMapFragment.SplashMapFragmentContract {

    @Override
    public void onHelpRequested() {
        startActivity(new Intent(this, SplashHelpActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get location model from intent
        JaldaViaLocation location = getIntent().getParcelableExtra("location");
        // Without a location there is nothing to show, so the activity closes before any layout is
        // set.
        if(location == null){
            finish();
            return;
        }

        //setup ui
        setContentView(R.layout.single_fragment);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a duplicate.
        if(savedInstanceState == null){
            // Callers that omit this extra get the location selector shown.
            boolean showLocationSelector = getIntent().getBooleanExtra("show_selector", true);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            SplashMapFragmentBuilder builder = new SplashMapFragmentBuilder();
            builder.setLocation(location);
            builder.setShowLocationSelector(showLocationSelector);
            SplashMapFragment fragment = builder.build();
            ft.add(R.id.fragment, fragment);
            ft.commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }
}
