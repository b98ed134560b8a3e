/*
 * Hosts the ad web view fragment in a screen with a toolbar whose title comes from the launching
 * intent. The intent's title, url, target zone and override flag are passed to the fragment. The
 * fragment reports title changes and location picks back here. A picked location is sent to the
 * splash location handler, and then the screen closes.
 */
package com.jaldavia.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.BusKt;

public class NativeAdsWebViewActivity extends BaseActivity implements NativeAdsWebViewFragment.Listener {

    @InjectView(R.id.toolbar)
    Toolbar toolbar;

    private String pageTitle;
    private ActionBar actionBar;

    @Override
    protected String getPageTitle() {
        return pageTitle;
    }

    @Override
    public void showLocation(JaldaViaLocation location) {
        BusKt.showSplashLocation(location);
        // Closes this screen once the location has been handed on.
        finish();
    }

    @Override
    public void onTitleChanged(String title) {
        actionBar.setTitle(title);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_native_ads_webview);

        ButterKnife.inject(this);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        // The toolbar shows the title as given, while getPageTitle returns it in lower case; it
        // stays null when no title was passed.
        String title = getIntent().getStringExtra("title");
        actionBar.setTitle(title);
        if (title != null) {
            pageTitle = title.toLowerCase();
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The override flag defaults to true when the intent does not set it.
        transaction.add(R.id.fragment_container, NativeAdsWebViewFragment.newInstance(
                getIntent().getStringExtra("title"),
                getIntent().getStringExtra("url"),
                true,
                getIntent().getParcelableExtra("target_zone"),
                getIntent().getBooleanExtra("do_override", true),
                false
        ));
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getUrl() {
        // This screen reports no URL of its own.
        return null;
    }
}
