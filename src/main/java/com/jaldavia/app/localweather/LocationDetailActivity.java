/*
 * Shows the local weather page for one place chosen by intent extras: a geo id, a display name and
 * a country code. onCreate builds the four favorites stores and adds a LocalWeatherFragment
 * configured through its builder. It also puts a custom title with the shortened name and an
 * optional flag in the action bar. The fragment reports back through the two interfaces: a
 * favorite toggle updates every store together, and map requests go to a delegate that starts the
 * map activities from this activity.
 */
package com.jaldavia.app.localweather;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.jaldavia.app.BaseActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.util.FavoritesUtil;

public class LocationDetailActivity extends BaseActivity
    implements FavoriteContract, LocalWeatherFragment.LocalWeatherFragmentContract {

  private FavoritesUtil warningFavorites;
  private FavoritesUtil flashFavorites;
  private FavoritesUtil splashFavorites;
  private FavoritesUtil myLocationsFavorites;
  /**
   * Created in the constructor with this activity as its context, so it exists before the fragment
   * can call either map method.
   */
  private LocalWeatherFragmentContractDelegate contractDelegate;

  public LocationDetailActivity() {
    super();
    contractDelegate = new LocalWeatherFragmentContractDelegate(this);
  }

  @Override
  public void openSplashMap(JaldaViaLocation location) {
    contractDelegate.openSplashMap(location);
  }

  @Override
  public void openFlashMap(JaldaViaLocation location) {
    contractDelegate.openFlashMap(location);
  }

  @Override
  public void onFavoriteChanged(boolean favorite, JaldaViaLocation location) {
    // A removal and an addition both touch all four stores, so a place is a favorite in all of
    // them or in none; the snackbar text takes the name from the starting intent, not from
    // location.
    if (!favorite) {
      myLocationsFavorites.remove(location.id);
      flashFavorites.removeLocation(location.id, false);
      warningFavorites.removeLocation(location.id, false);
      splashFavorites.remove(location.id);
      Snackbar snackbar = Snackbar
          .make(findViewById(R.id.fragment),
              getString(R.string.favorite_removed, getIntent().getStringExtra("name")), Snackbar.LENGTH_LONG);
      snackbar.show();
      return;
    }
    myLocationsFavorites.add(location);
    splashFavorites.saveLocation(location, false);
    warningFavorites.saveLocation(location, false);
    flashFavorites.add(location);
    Snackbar.make(findViewById(R.id.fragment),
        getString(R.string.favorite_added, getIntent().getStringExtra("name")), Snackbar.LENGTH_LONG)
        .show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle bundle) {
    int flagResId;
    super.onCreate(bundle);
    setContentView(R.layout.single_fragment);
    String geoId = getIntent().getStringExtra("geo_id");
    if (geoId == null) {
      finish();
    }
    this.myLocationsFavorites = new FavoritesUtil(this, "my_locations");
    this.splashFavorites = new FavoritesUtil(this, "splash");
    this.warningFavorites = new FavoritesUtil(this, "warning");
    this.flashFavorites = new FavoritesUtil(this, "flash");
    // Only on a fresh start: after recreation the fragment manager restores the fragment already
    // in R.id.fragment, and adding another would stack a second copy.
    if (bundle == null) {
      LocalWeatherFragmentBuilder localWeatherFragmentBuilder = new LocalWeatherFragmentBuilder(
          Ads.TargetZone.WEERPLAZA_WERELDWEER);
      localWeatherFragmentBuilder.setGeoId(geoId);
      // The favorite flag comes from the "my_locations" store only, read once when the fragment is
      // built.
      localWeatherFragmentBuilder.setFavorite(this.myLocationsFavorites.isFavorite(geoId));
      localWeatherFragmentBuilder.setAtfZone(R.string.zone_atf);
      localWeatherFragmentBuilder.setBtfZone(R.string.zone_btf);
      localWeatherFragmentBuilder.setShowSplashFlash(true);
      LocalWeatherFragment fragment = localWeatherFragmentBuilder.build();
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.add(R.id.fragment, fragment);
      transaction.commit();
    }
    setTitle(getIntent().getStringExtra("name"));
    TextView titleView = (TextView)
        LayoutInflater.from(this).inflate(R.layout.detail_title, null, false);
    // Caps the title at half the screen width in pixels, for example 540 on a display 1080 pixels
    // wide.
    titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels / 2);
    titleView.setText(
        JaldaViaLocation.getShortenedLocationName(getIntent().getStringExtra("name")));
    // Looks up a drawable named "vlag_" plus the country code; getIdentifier returns 0 when no
    // such drawable exists, and the check below then shows no flag.
    flagResId = getResources()
        .getIdentifier("vlag_" + getIntent().getStringExtra("country_code"), "drawable",
            getPackageName());
    if (flagResId > 0) {
      titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, flagResId, 0);
    }
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setCustomView(titleView);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The up arrow finishes this activity rather than navigating to a declared parent, so the
    // screen that started it comes back.
    if (menuItem.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(menuItem);
    }
    finish();
    return true;
  }
}
