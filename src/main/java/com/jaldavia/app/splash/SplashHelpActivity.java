/*
 * Hosts the help fragment in a single-fragment layout and closes itself when the up button is
 * pressed.
 */
package com.jaldavia.app.splash;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;

public class SplashHelpActivity extends BaseActivity{

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes, returning to whichever activity opened this one rather than
        // navigating to a declared parent.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment);
        // Only on first creation; on recreation the restored fragment is kept.
        if(savedInstanceState == null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, new SplashHelpFragment());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
