/*
 * Feeds an AdapterView list with the local weather screen for one location. refreshItems turns a
 * LocationData, meteo block data and the warning and ad switches into an ordered list of typed
 * rows, then notifies the list. getView inflates a view for the row's type when no recycled view
 * is given, then binds the row's payload into it. The current location, the favorite switch value
 * and the single-bind flags are adapter state read by the binders and by click handlers at click
 * time, so refreshItems runs before any row is drawn. Clicks go to weakly held listeners or open a
 * web view activity.
 */
package com.jaldavia.app.localweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdListener;
import com.jaldavia.app.NativeAdsWebViewActivity;
import com.jaldavia.app.R;
import com.jaldavia.app.ads.Ads;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.Forecast;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.model.MeteoBlockResponse;
import com.jaldavia.app.model.Warning;
import com.jaldavia.app.model.WarningElement;
import com.jaldavia.app.util.UnitsUtil;
import com.jaldavia.app.util.WeatherViews;
import com.jaldavia.app.widget.DayForecastView;
import com.jaldavia.app.widget.HourlyForecastView;
import com.pixelcan.inkpageindicator.InkPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint({})
public class LocalWeatherAdapter extends BaseAdapter
{
	private final Context context;
	// Rows in display order, rebuilt by refreshItems; getCount, getItem and getItemViewType all
	// index into it by list position.
	private final List<ObjectHolder> items;
	private final WeatherViews weatherViews;
	private final LayoutInflater inflater;
	// Held weakly, so once the listener is collected, newly bound splash and flash halves get no
	// click handlers.
	private final WeakReference<SplashFlashListener> splashFlashListener;
	// 4dp in pixels, truncated to int; at density 2.0 this is 8px. Used as the minimum ad row
	// height and as ad padding.
	private final int pagePadding;
	private final SwipeRefreshLayout refreshLayout;
	// Replaced on each refreshItems; the warning, splash and flash click handlers read this field
	// when clicked, not when bound.
	private LocationData location;
	// Read only when an ad row view is created, so a later setAdExtra affects only ad views
	// inflated after it.
	private Object adExtra;
	private final WeakReference<FavoriteListener> favoriteListener;
	// Null means no favorite row is added at all; otherwise it holds the switch state and is
	// updated when the user toggles it.
	private Boolean favoriteChecked;
	private final Ads.TargetZone targetZone;

	// A value above zero, together with showAds, adds the top ad row.
	private int topAdSlot;
	private final int fulldayAdSlot;

	private boolean warningsEnabled = false;
	// Set by refreshItems when a warning row is added; createSplashFlash reads it to choose its
	// top padding.
	private boolean hasWarning;

	// Single-bind flags: once set, bindHourly and bindDaypart skip work until a new view is
	// created or refreshItems clears them.
	private boolean hourlyBound;
	private boolean daypartBound;
	// Records that the slider's pager adapter was built from the current location.
	private boolean actualBound;

	// Builds the adapter and fills the rows at once through refreshItems, so getCount is valid
	// right after construction.
	public LocalWeatherAdapter(final Context context, @NonNull final FragmentManager fm, @NonNull final LocationData location, MeteoBlockResponse meteodata, final boolean warnings, final Ads.TargetZone targetZone, final int topAdSlot, final int fulldayAdSlot, final Boolean favoriteChecked, final FavoriteListener favoriteListener, final SplashFlashListener splashFlashListener, final SwipeRefreshLayout refreshLayout, final boolean enableAds)
	{
		this.favoriteListener = new WeakReference<>(favoriteListener);
		this.splashFlashListener = new WeakReference<>(splashFlashListener);
		this.favoriteChecked = favoriteChecked;

		this.context = context;
		this.targetZone = targetZone;

		weatherViews = new WeatherViews(context);
		items = new ArrayList<>(30);
		this.topAdSlot = topAdSlot;
		this.fulldayAdSlot = fulldayAdSlot;
		inflater = LayoutInflater.from(context);
		this.refreshLayout = refreshLayout;
		// applyDimension returns a float; the cast drops the fraction, e.g. 4dp at density 1.5
		// gives 6.0 and thus 6px.
		pagePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		refreshItems(location, meteodata, warnings, enableAds);
	}

	// Adds a 1dp full-width line in the separator color along the bottom edge of the given frame.
	private void addSeparator(final Context context, final FrameLayout frameLayout, final DisplayMetrics displayMetrics)
	{
		final View separator = new View(context);
		separator.setBackgroundColor(ContextCompat.getColor(context, R.color.separator_color));
		final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
		params.gravity = Gravity.BOTTOM;
		separator.setLayoutParams(params);
		frameLayout.addView(separator);
	}

	// The pager is stored as the row's tag so setupPager can reach it without another lookup on
	// each bind.
	private View createSlider(final ViewGroup parent)
	{
		final View view = inflater.inflate(R.layout.actual_weather_slider, parent, false);
		view.setTag(view.findViewById(R.id.actual_weather_pager));
		return view;
	}

	// Binds the current-weather slider: reuses or replaces its pager adapter, reconnects the page
	// indicator and restores the selected page.
	private void setupPager(final View container)
	{
		final ViewPager pager = (ViewPager) container.getTag();

		final ActualPagerAdapter adapter = (ActualPagerAdapter) pager.getAdapter();
		final int currentItem = pager.getCurrentItem();
		final InkPageIndicator indicator = (InkPageIndicator) container.findViewById(R.id.indicator);
		// An existing pager adapter is kept until refreshItems brings new data, and the selected
		// page is kept, so rebinding a recycled row does not jump back to the first page.
		pager.setAdapter(adapter == null || !actualBound ? new ActualPagerAdapter(context, location) : adapter);
		actualBound = true;
		// Drops listeners left by earlier binds of this recycled row, so the page listener added
		// below does not pile up.
		pager.clearOnPageChangeListeners();
		indicator.setViewPager(pager);
		// currentItem was read before setAdapter, so this puts the pager back on the page it
		// showed; false skips the scroll animation.
		pager.setCurrentItem(currentItem, false);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Pull-to-refresh is allowed only on the first page, so a sideways swipe on later
				// pages is not taken as a refresh.
				refreshLayout.setEnabled(position == 0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	// Builds an ad row wrapped in a FrameLayout. Full-day ads stay hidden until loaded and carry a
	// bottom separator; other ads reserve pagePadding of height.
	private View createAd(final ViewGroup parent, @StringRes final int titleRes, final Object adExtra, final boolean isFullDay)
	{
		final Context context = parent.getContext();
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		final FrameLayout frameLayout = new FrameLayout(context);
		// Only the top ad keeps a minimum height while loading; the full-day ad takes no space
		// until its ad arrives.
		if (!isFullDay)
		{
			frameLayout.setMinimumHeight(pagePadding);
		}
		else
		{
			frameLayout.setVisibility(View.GONE);
			addSeparator(context, frameLayout, displayMetrics);
		}

		frameLayout.addView(Ads.createAdView(this.context, Ads.createAdRequest(this.context, targetZone, location).build(), parent, context.getString(titleRes), adExtra, new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				// Runs on load: adds horizontal padding and shows the frame, which for a full-day
				// ad is the moment it first appears.
				frameLayout.setPadding(pagePadding, 0, pagePadding, 0);
				frameLayout.setVisibility(View.VISIBLE);
			}
		}, new Rect(0, pagePadding, 0, pagePadding)));
		return frameLayout;
	}

	private View createForecast(final ViewGroup parent)
	{
		return weatherViews.createView(parent);
	}

	// Fills a daily forecast row: weekend shading, date title, icon, min and max temperature,
	// wind, sunshine and precipitation.
	private void bindForecast(@NonNull final View convertView, @NonNull final Forecast forecast)
	{
		final WeatherViews.ForecastViewHolder holder = (WeatherViews.ForecastViewHolder) convertView.getTag();

		final Calendar today = Calendar.getInstance();
		today.setTime(forecast.parseDate());

		final String[] months = context.getResources().getStringArray(R.array.months);
		final String[] daysOfWeek = context.getResources().getStringArray(R.array.header_daysofweek);
		final int day = today.get(Calendar.DAY_OF_WEEK);
		// The background drawable's level picks its look: 1 for Saturday and Sunday, 0 for
		// weekdays.
		if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
		{
			convertView.getBackground().setLevel(1);
		}
		else
		{
			convertView.getBackground().setLevel(0);
		}

		// Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so minus 1 gives indexes 0 to 6
		// with Sunday first; Calendar.MONTH is already 0-based, so January is 0.
		holder.title.setText(context.getString(R.string.title_forecast, daysOfWeek[(today.get(Calendar.DAY_OF_WEEK)) - 1], today.get(Calendar.DAY_OF_MONTH), months[today.get(Calendar.MONTH)]));

		// With no weather code the resource id is 0, which leaves the icon empty.
		final int weatherIconId = forecast.getCode() != null ? weatherViews.getWeatherIconId(forecast.getCode()) : 0;
		holder.icon.setImageResource(weatherIconId);

		holder.temperature.setTemperatures(forecast.minTemp, forecast.maxTemp);

		final String windSpeed = UnitsUtil.formatWindSpeed(forecast, UnitsUtil.getWindUnit());
		final Drawable windDrawable = weatherViews.getWindDrawable(R.color.wind_tint_gray, forecast.windDirection, windSpeed);
		final int windIconSize = context.getResources().getDimensionPixelSize(R.dimen.wind_icon_size);
		// setCompoundDrawables uses the drawable's own bounds, so they are set here to a square of
		// wind_icon_size pixels.
		windDrawable.setBounds(0, 0, windIconSize, windIconSize);
		holder.wind.setCompoundDrawables(null, windDrawable, null, null);
		holder.wind.setText(WeatherViews.getWindDirectionLabel(context, forecast.windDirection));

		if (forecast.sunMinutes > -1)
		{
			// Rounds minutes to the nearest hour: 150 minutes gives 2.5 + 0.5 = 3.0, so 3; 89
			// minutes gives about 1.98, so 1.
			final int sunHours = (int) (forecast.sunMinutes / 60.0f + 0.5f);
			holder.sun.setText(context.getString(R.string.sun_probability, forecast.sunPercentage, sunHours));
		}
		else
		{
			holder.sun.setText(context.getString(R.string.probability, forecast.sunPercentage));
		}

		// When WeatherViews.isOffshoreWind returns true for this code and maximum temperature,
		// precipitation shows with the snow icon and centimetre strings; otherwise it uses the
		// rain icon and millimetre strings. Values below 1 use the one-decimal strings.
		if (WeatherViews.isOffshoreWind(forecast.getCode(), forecast.maxTemp))
		{
			holder.rain.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.snow_white_small), null, null, null);
			if (forecast.precip < 1)
			{
				holder.rain.setText(context.getString(R.string.snow_height_cm_1_decimal, forecast.precip));
			}
			else
			{
				holder.rain.setText(context.getString(R.string.snow_height_cm, forecast.precip));
			}
		}
		else
		{
			holder.rain.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.rain_small), null, null, null);
			if (forecast.precip < 1)
			{
				holder.rain.setText(context.getString(R.string.rain_mm_1_decimal, forecast.precip));
			}
			else
			{
				holder.rain.setText(context.getString(R.string.rain_mm, forecast.precip));
			}
		}

		// Runs after the direction label was set, so a wind force of exactly 0 replaces it with
		// the variable-wind text. windForce must not be null here.
		if (forecast.windForce.equals(0f))
		{
			holder.wind.setText(context.getString(R.string.wind_var));
		}
	}

	/**
	 * Creates a view for the hourly forecast. It's only created once, data is filled in using {@link #bindHourly(android.view.View, android.view.ViewGroup, java.util
	 * .List)}.
	 */
	private View createHourly(final ViewGroup parent)
	{
		hourlyBound = false;
		final View view = inflater.inflate(R.layout.hourly_forecast, parent, false);

		view.setTag(view.findViewById(R.id.container));

		final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.hourly_scrollview);
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View v, final MotionEvent event)
			{
				final int action = event.getAction();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						// Disable the refresh layout, so it won't interfere with the scroll view
						refreshLayout.setEnabled(false);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Otherwise re-enable it!
						refreshLayout.setEnabled(true);
						break;
				}
				return false;
			}
		});

		return view;
	}

	// Layout and color are chosen only when the view is created: red and orange use the severe
	// layout, and orange also recolors the inner warning view.
	private View createWarning(final ViewGroup viewGroup, final WarningElement warning)
	{
		final int layout = ("red".equals(warning.color) || "orange".equals(warning.color) ? R.layout.home_warning_severe : R.layout.home_warning);
		final View warningView = inflater.inflate(layout, viewGroup, false);
		final View v = warningView.findViewById(R.id.warning);
		if ("orange".equals(warning.color))
		{
			v.setBackgroundColor(ContextCompat.getColor(context, R.color.warning_orange));
		}
		// bindWarning casts this tag to TextView, so R.id.warning must be a TextView in both
		// warning layouts.
		warningView.setTag(v);

		warningView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				final Context context = v.getContext();
				// Opens the warning page for the geo id of the location held when the row is
				// clicked.
				context.startActivity(new Intent(context, NativeAdsWebViewActivity.class).putExtra("title", "Waarschuwing").putExtra("url", "https://webapp.weather-app.example/waarschuwing/?geoid=" + location.geo.geoId).putExtra("target_zone", (Parcelable) Ads.TargetZone.WEERPLAZA_OTHER));
			}
		});

		return warningView;
	}

	// Only the text changes on rebind; a recycled warning view keeps the layout and color it was
	// created with.
	private void bindWarning(final View convertView, final WarningElement warning)
	{
		final TextView warningTextView = (TextView) convertView.getTag();
		warningTextView.setText(warning.title);
	}

	// isNetherlands is the row payload and is passed on to onFavoriteClick when the info view is
	// tapped.
	private void bindFavorite(final View convertView, final boolean isNetherlands)
	{
		FavoriteViewHolder viewHolder = (FavoriteViewHolder) convertView.getTag();
		viewHolder.alertText.setText(R.string.set_location_favorite);
		viewHolder.infoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The listener is looked up per click, so clicks do nothing once it has been
				// collected.
				final FavoriteListener favoriteListener = LocalWeatherAdapter.this.favoriteListener.get();
				if (favoriteListener != null)
				{
					favoriteListener.onFavoriteClick(isNetherlands);
				}
			}
		});

		// Only reached when favoriteChecked is non-null, since the favorite row is added only
		// then.
		// The old listener goes first, so a rebind does not report the stored choice as a change.
		viewHolder.favoriteSwitch.setOnCheckedChangeListener(null);
		viewHolder.favoriteSwitch.setChecked(favoriteChecked);
		viewHolder.favoriteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				favoriteChecked = isChecked;
				final FavoriteListener favoriteListener = LocalWeatherAdapter.this.favoriteListener.get();
				if (favoriteListener != null)
				{
					favoriteListener.onFavoriteChanged(isChecked);
				}
			}
		});
	}

	// Creates the favorite row and caches its three child views in a FavoriteViewHolder tag for
	// bindFavorite.
	private View createFavorite(final ViewGroup parent)
	{
		final View view = inflater.inflate(R.layout.location_favorite_switch, parent, false);
		final FavoriteViewHolder viewHolder = new FavoriteViewHolder();
		viewHolder.alertText = (TextView) view.findViewById(R.id.alert_text);
		viewHolder.infoView = view.findViewById(R.id.info);
		viewHolder.favoriteSwitch = (SwitchCompat) view.findViewById(R.id.favorite);
		view.setTag(viewHolder);

		return view;
	}

	// Fills the horizontal strip with one HourlyForecastView per forecast and a separator between
	// each pair. It reuses existing children when their count matches, and does nothing while
	// hourlyBound is set.
	private void bindHourly(@NonNull final View convertView, final ViewGroup container, final List<Forecast> forecasts)
	{
		if (hourlyBound)
		{
			return;
		}

		final ViewGroup hourlyContainer = container;
		// Forecasts is a List object and may be an ArrayList (with fast random access) or LinkedList (without fast random access)
		// We create the view that contains all hourly widgets and separators
		// As this is only done once, we don't worry if we are using list.get() or a list iterator.

		final int replaceViews = forecasts.size() * 2 - 1;
		// A full strip has one view per forecast and one fewer separators: 36 forecasts give 36 +
		// 35 = 71 children. Any other count means the children are rebuilt from scratch.
		if (hourlyContainer.getChildCount() != replaceViews)
		{
			int i = 0;
			hourlyContainer.removeAllViews();
			while (i < forecasts.size())
			{
				final Forecast forecast = forecasts.get(i);
				final HourlyForecastView hourlyForecastView = new HourlyForecastView(context);
				hourlyForecastView.setForecast(forecast);
				if (i == 0)
				{
					hourlyForecastView.setTime(R.string.hourly_forecast_now);
				}

				hourlyContainer.addView(hourlyForecastView);
				if (i < forecasts.size() - 1)
				{
					hourlyContainer.addView(inflater.inflate(R.layout.hourly_forecast_separator, hourlyContainer, false));
				}
				i++;
			}
		}
		else
		{
			// We already have a view for each forecast, we iterate over them all
			int i = 0;

			while (i < forecasts.size())
			{
				// Forecast views sit at even child indexes because a separator follows each one
				// except the last.
				final HourlyForecastView hourlyForecastView = (HourlyForecastView) hourlyContainer.getChildAt(i * 2);
				hourlyForecastView.setForecast(forecasts.get(i));
				if (i == 0)
				{
					hourlyForecastView.setTime(R.string.hourly_forecast_now);
				}

				i++;
			}
		}
		hourlyBound = true;
	}

	// Resets daypartBound so the fresh view is filled on its first bind.
	private View createDaypart(final ViewGroup parent)
	{
		daypartBound = false;
		final DayForecastView view = new DayForecastView(context, null);

		return view;
	}

	// The view itself is the DayForecastView; it is filled once per refreshItems or new view
	// because of daypartBound.
	private void bindDaypart(@NonNull final View convertView, final List<Forecast> daypart)
	{
		if (daypartBound)
		{
			return;
		}

		final DayForecastView view = (DayForecastView) convertView;
		view.setForecast(daypart);

		daypartBound = true;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(final int location)
	{
		return items.get(location).payload;
	}

	@Override
	public long getItemId(final int location)
	{
		return location;
	}

	@Override
	public int getViewTypeCount()
	{
		// Row types run from 1 to 11, and AdapterView needs every type to be less than this count,
		// so 12 is the smallest value that fits.
		return 12;
	}

	@Override
	public int getItemViewType(final int position)
	{
		return items.get(position).viewType;
	}

	// Creates a view only when none is recycled, then binds the row's payload. Ad rows have no
	// bind step, so a recycled ad view is returned as it is.
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final ObjectHolder holder = items.get(position);

		if (convertView == null)
		{
			switch (holder.viewType)
			{
				case ViewType.ACTUAL:
					convertView = createSlider(parent);
					break;

				case ViewType.DAYPART:
					convertView = createDaypart(parent);
					break;

				case ViewType.SPLASH_FLASH:
					convertView = createSplashFlash(parent);
					break;

				case ViewType.FULLDAY_HEADER:
					convertView = createForecast(parent);
					break;

				case ViewType.HOURLY_HEADER:
					convertView = createHourly(parent);
					break;

				case ViewType.ADVERTISEMENT_BIG:
				case ViewType.ADVERTISEMENT:
					// For ad rows the payload is the slot value given to refreshItems, passed as
					// titleRes; flag is true only for the full-day ad.
					convertView = createAd(parent, (Integer) holder.payload, adExtra, holder.flag);
					break;

				case ViewType.HOME_WARNING:
					convertView = createWarning(parent, (WarningElement) holder.payload);
					break;

				case ViewType.FAVORITE:
					convertView = createFavorite(parent);
					break;

				case ViewType.METEOBLOCK:
					convertView = createMeteoBlock(parent);
					break;
			}
		}

		switch (holder.viewType)
		{
			case ViewType.ACTUAL:
				setupPager(convertView);
				break;

			case ViewType.DAYPART:
				bindDaypart(convertView, (List<Forecast>) holder.payload);
				break;

			case ViewType.SPLASH_FLASH:
				bindSplashFlash(convertView);
				break;

			case ViewType.FULLDAY_HEADER:
				bindForecast(convertView, (Forecast) holder.payload);
				break;

			case ViewType.HOURLY_HEADER:
				final ViewGroup container = (ViewGroup) convertView.getTag();
				bindHourly(convertView, container, (List<Forecast>) holder.payload);
				break;

			case ViewType.HOME_WARNING:
				bindWarning(convertView, (WarningElement) holder.payload);
				break;

			case ViewType.FAVORITE:
				bindFavorite(convertView, (Boolean) holder.payload);
				break;

			case ViewType.METEOBLOCK:
				bindMeteoBlock(convertView, (MeteoBlockResponse) holder.payload);
				break;
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(final int position)
	{
		// Only ALERT and HOME_WARNING rows report as enabled; the list treats all other rows as
		// not selectable.
		return getItemViewType(position) == ViewType.ALERT || getItemViewType(position) == ViewType.HOME_WARNING;
	}

	public void setAdExtra(final Object adExtra)
	{
		this.adExtra = adExtra;
	}

	// Rebuilds all rows for a location. The order is favorite, warning, splash and flash, current
	// weather, hourly, top ad, day parts, meteo block, then the daily rows with the big ad before
	// the fourth day.
	public void refreshItems(@NonNull final LocationData location, MeteoBlockResponse meteodeta, final boolean showWarning, final boolean showAds)
	{
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String countryCodeUpperCase = preferences.getString(context.getString(R.string.pref_key_region), "");

		// New data must be bound again, so the single-bind flags are cleared.
		hourlyBound = false;
		daypartBound = false;
		actualBound = false;

		this.location = location;
		final String countryCode = location.geo.countryCode;

		this.warningsEnabled = showWarning;

		boolean isNetherlands;

		// Rows are rebuilt from empty on each call; list positions from before this call no longer
		// apply.
		items.clear();

		isNetherlands = false;
		final String countryLocationCod = this.location.geo.countryCode;
		if (countryLocationCod != null && countryLocationCod.equalsIgnoreCase("nl"))
		{
			isNetherlands = true;
		}

		// The favorite row carries whether the location's country code is "nl", ignoring case.
		if (favoriteChecked != null)
		{
			items.add(new ObjectHolder(ViewType.FAVORITE, isNetherlands));
		}

		hasWarning = false;
		// Only the most severe warning colour present is shown, merged into one row by
		// pickMostSevere.
		if (warningsEnabled && this.location.meteoWarning != null)
		{
			WarningElement warningElement = pickMostSevere(this.location.meteoWarning.elements);
			if (warningElement != null)
			{
				hasWarning = true;
				items.add(new ObjectHolder(ViewType.HOME_WARNING, warningElement));
			}
		}

		// The splash and flash row is always added with no payload; its binder reads
		// location.splash and location.flash directly.
		items.add(new ObjectHolder(ViewType.SPLASH_FLASH, null));

		if (location.geo.name != null)
		{
			final String name = location.geo.name.toUpperCase();
		}

		// The current-weather slider is shown only when the observation has a date, code, wind
		// direction, wind force and temperature.
		if (location.obs != null && location.obs.parseDate() != null && location.obs.getCode() != null && location.obs.windDirection != null && location.obs.windForce != null && location.obs.temperature != null)
		{
			items.add(new ObjectHolder(ViewType.ACTUAL, location));
		}

		final List<Forecast> hourlyList = this.location.hourly;
		if (hourlyList != null && !hourlyList.isEmpty())
		{
			final List<Forecast> hourly;
			// Caps the strip at 36 hours; subList returns a view backed by the original list, e.g.
			// 48 entries give the first 36.
			if (hourlyList.size() > 36)
			{
				hourly = hourlyList.subList(0, 36);
			}
			else
			{
				hourly = hourlyList;
			}
			items.add(new ObjectHolder(ViewType.HOURLY_HEADER, hourly));

		}

		// Needs both a positive slot and showAds.
		if (topAdSlot > 0 && showAds)
		{
			items.add(new ObjectHolder(ViewType.ADVERTISEMENT, topAdSlot));
		}

		final List<Forecast> daypartList = location.daypart;
		if (daypartList != null && !daypartList.isEmpty())
		{
			items.add(new ObjectHolder(ViewType.DAYPART, daypartList));
		}

		// Needs a Dutch location and a stored region of nl or be; with the default empty region
		// the meteo block is never added.
		if (isNetherlands && (countryCodeUpperCase.toLowerCase().equals("nl") || countryCodeUpperCase.toLowerCase().equals("be")))
		{
			items.add(new ObjectHolder(ViewType.METEOBLOCK, meteodeta));
		}


		final List<Forecast> fullDayList = location.fullday;
		if (fullDayList != null && !fullDayList.isEmpty())
		{

			for (int i = 0; i < fullDayList.size(); i++)
			{
				// Placed before the fourth day, so with 10 days the rows read day 0, 1, 2, the big
				// ad, then day 3 onward. Lists shorter than 4 days get no big ad.
				if (i == 3 && fulldayAdSlot > 0 && showAds)
				{
					final ObjectHolder object = new ObjectHolder(ViewType.ADVERTISEMENT_BIG, fulldayAdSlot);
					object.flag = true;
					items.add(object);
				}

				// Sunshine duration is only shown for the first days
				if (i > 7)
				{
					// Changes the shared Forecast objects in location.fullday: with 10 days,
					// indexes 8 and 9 get -1, and bindForecast then shows only the percentage for
					// them.
					fullDayList.get(i).sunMinutes = -1;
				}
				items.add(new ObjectHolder(ViewType.FULLDAY_HEADER, fullDayList.get(i)));
			}

		}

		// Makes the list ask for its views again, which binds the new payloads.
		notifyDataSetChanged();
	}

	// One row: its view type, a payload whose class depends on the type (Boolean, WarningElement,
	// LocationData, List of Forecast, Integer slot, MeteoBlockResponse or Forecast), and a flag.
	private static class ObjectHolder
	{
		public int viewType;
		public Object payload;
		/**
		 * True only for the full-day ad row; passed to createAd as isFullDay.
		 */
		public boolean flag;

		public ObjectHolder(final int viewType, final Object payload)
		{
			flag = false;
			this.viewType = viewType;
			this.payload = payload;
		}
	}

	// Views of one half of the splash and flash row; container is the half's root, used for its
	// background and clicks.
	static class SplashFlashViewHolder
	{
		View container;
		@InjectView(R.id.button_icon)
		ImageView icon;
		@InjectView(R.id.button_title)
		TextView title;
		@InjectView(R.id.alert_text)
		TextView alert;
	}

	// Builds the two-half row and stores both holders as an array tag, splash at index 0 and flash
	// at index 1, which bindSplashFlash relies on.
	private View createSplashFlash(final ViewGroup parent)
	{
		final View container = inflater.inflate(R.layout.row_splash_flash, parent, false);
		// With no warning row above, the top padding is set equal to the bottom padding. This is
		// decided only at creation time.
		if (!hasWarning)
		{
			container.setPadding(container.getPaddingLeft(), container.getPaddingBottom(), container.getPaddingRight(), container.getPaddingBottom());
		}
		final View splash = container.findViewById(R.id.splash_warning);
		final View flash = container.findViewById(R.id.flash_warning);
		final SplashFlashViewHolder[] holders = new SplashFlashViewHolder[]{new SplashFlashViewHolder(), new SplashFlashViewHolder()};
		ButterKnife.inject(holders[0], splash);
		ButterKnife.inject(holders[1], flash);

		holders[0].title.setText(R.string.splash_title);
		holders[0].icon.setImageResource(R.drawable.ic_splash);
		holders[0].container = splash;

		holders[1].title.setText(R.string.flash_title);
		holders[1].icon.setImageResource(R.drawable.ic_flash);
		holders[1].container = flash;

		container.setTag(holders);

		return container;
	}

	// Updates both halves from location.splash and location.flash: icon, background, alert text
	// and click handlers.
	private void bindSplashFlash(@NonNull final View convertView)
	{
		final SplashFlashViewHolder[] holders = (SplashFlashViewHolder[]) convertView.getTag();

		final Warning splash = location.splash;
		// A green splash warning gets the no-splash icon; any other color, including null, shows
		// the normal one.
		if (splash.color != null && splash.color.equals("green"))
		{
			holders[0].icon.setImageResource(R.drawable.ic_no_splash);
		}
		else
		{
			holders[0].icon.setImageResource(R.drawable.ic_splash);
		}
		// Copies splashActive into active on the shared Warning object before
		// applyWarningBackground reads active.
		splash.active = splash.splashActive;
		applyWarningBackground(holders[0], splash);
		String alertText = "";
		// Text appears only for an active warning with text; HTML is reduced to plain text, and
		// the empty default clears text left from an earlier bind.
		if (splash.text != null && splash.active)
		{
			alertText = Html.fromHtml(splash.text).toString();
		}
		holders[0].alert.setText(alertText);

		final Warning flash = location.flash;
		final String distanceUnit = context.getString(UnitsUtil.distanceUnit.getLabelRes());

		// The distance string is parsed as a number, converted to the chosen distance unit and
		// shown with that unit's label; a null distance shows "--".
		if (flash.distance != null)
		{
			holders[1].alert.setText(context.getString(R.string.flash_distance_home, UnitsUtil.distanceUnit.convert(Double.parseDouble(flash.distance)), distanceUnit));
		}
		else
		{
			holders[1].alert.setText("--");
		}
		applyWarningBackground(holders[1], flash);

		final SplashFlashListener listener = splashFlashListener.get();
		// Handlers are attached only if the listener is alive at bind time; each click wraps the
		// current location's geo in a new JaldaViaLocation.
		if (listener != null)
		{
			holders[0].container.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					listener.onSplashClicked(new JaldaViaLocation(location.geo));
				}
			});
			holders[1].container.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					listener.onFlashClicked(new JaldaViaLocation(location.geo));
				}
			});
		}
	}

	// An inactive warning gets a flat gray background; an active one picks its background by
	// color, red, orange, or any other.
	private void applyWarningBackground(final SplashFlashViewHolder holder, final Warning warning)
	{
		if (!warning.active)
		{
			holder.container.setBackgroundResource(R.color.wind_tint_gray);
		}
		else
		{
			if ("red".equals(warning.color))
			{
				holder.container.setBackgroundResource(R.drawable.splash_active_background);
			}
			else if ("orange".equals(warning.color))
			{
				holder.container.setBackgroundResource(R.drawable.splash_warning_background);
			}
			else
			{
				holder.container.setBackgroundResource(R.drawable.splash_inactive_background);
			}
		}
	}

	// Groups warnings by color and keeps only the most severe non-empty group: red, then orange,
	// then yellow. It returns a new element with that color and the group's titles joined, or null
	// when nothing matches.
	private WarningElement pickMostSevere(final List<WarningElement> warnings)
	{
		if (warnings == null || warnings.size() == 0)
		{
			return null;
		}

		List<WarningElement> warnings2 = new ArrayList<>();
		List<WarningElement> orange = new ArrayList<>();
		List<WarningElement> yellow = new ArrayList<>();

		for (WarningElement warningElement : warnings)
		{
			// A switch on a String throws NullPointerException for a null color, so every element
			// needs one; other colors are ignored.
			switch (warningElement.color)
			{
				case "red":
					warnings2.add(warningElement);
					break;
				case "orange":
					orange.add(warningElement);
					break;
				case "yellow":
					yellow.add(warningElement);
					break;
			}
		}

		// An empty red group falls back to orange, then yellow; if yellow is empty too, the check
		// below returns null.
		if (warnings2.size() <= 0)
		{
			if (orange.size() > 0)
			{
				warnings2 = orange;
			}
			else
			{
				warnings2 = yellow;
			}
		}

		WarningElement element = new WarningElement();
		if (warnings2.isEmpty())
		{
			return null;
		}
		WarningElement e = warnings2.get(0);
		element.color = e.color;
		StringBuilder sb = new StringBuilder(e.title);
		// Later titles have their mobileTitle prefix and colon turned into a comma: after a first
		// title "T", a second title "A: b" with mobileTitle "A" becomes ", b", giving "T, b".
		for (int i = 1; i < warnings2.size(); i++)
		{
			e = warnings2.get(i);
			String mobileTitle = e.mobileTitle;
			sb.append(e.title.replace(mobileTitle + ":", ","));
		}
		element.title = sb.toString();

		return element;
	}

	// Holds the meteo block's views and, when created, makes the whole block open the weather
	// report page on click.
	public static class MeteoBlockViewHolder
	{
		@InjectView(R.id.image)
		ImageView image;
		@InjectView(R.id.name)
		TextView name;
		@InjectView(R.id.heading)
		TextView heading;
		@InjectView(R.id.message)
		TextView message;

		public MeteoBlockViewHolder(View view)
		{
			ButterKnife.inject(this, view);

			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Context c = v.getContext();
					c.startActivity(new Intent(c, NativeAdsWebViewActivity.class).putExtra("title", "Weerbericht").putExtra("url", "https://webapp.weather-app.example/weerbericht/").putExtra("target_zone", (Parcelable) Ads.TargetZone.WEERPLAZA_OTHER));
				}
			});
		}
	}

	// The holder is built once per inflated view and kept as its tag for bindMeteoBlock.
	private View createMeteoBlock(final ViewGroup parent)
	{
		View view = inflater.inflate(R.layout.meteo_block, parent, false);
		MeteoBlockViewHolder holder = new MeteoBlockViewHolder(view);
		view.setTag(holder);
		return view;
	}

	// Fills the meteo block with the meteorologist's circular photo, name, and the forecast title
	// and text.
	private void bindMeteoBlock(@NonNull final View convertView, final MeteoBlockResponse meteoblockresponse)
	{
		// Without a forecast nothing is set, so a recycled view keeps whatever it showed before.
		if (meteoblockresponse.getForecast() == null)
		{
			return;
		}

		final MeteoBlockViewHolder holder = (MeteoBlockViewHolder) convertView.getTag();

		BitmapTypeRequest<String> glideRequest = Glide.with(convertView.getContext()).load(meteoblockresponse.getMeteorologist().getThumb()).asBitmap();

		glideRequest.transform(new BitmapTransformation(convertView.getContext())
		{
			@Override
			public String getId()
			{
				return "com.jaldavia.square_profile_image";  // Must be unique within app
			}

			@Override
			protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight)
			{
				// Crops to a square the size of the image's shorter side, taken from the top-left corner.
				final int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
				// Takes the shorter side from the top-left corner: a 300x400 image becomes
				// 300x300, dropping the bottom 100 rows.
				return Bitmap.createBitmap(toTransform, 0, 0, size, size);
			}
		});

		glideRequest.into(new BitmapImageViewTarget(holder.image)
		{
			@Override
			protected void setResource(final Bitmap resource)
			{
				// Wraps the cropped square in a circular drawable before showing it.
				RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getContext().getResources(), resource);
				drawable.setCircular(true);
				holder.image.setImageDrawable(drawable);
			}
		});

		holder.name.setText(meteoblockresponse.getMeteorologist().getAuthor());
		holder.heading.setText(meteoblockresponse.getForecast().getTitle());
		holder.message.setText(meteoblockresponse.getForecast().getText());
	}

	// Told when the splash or flash half of the row is tapped, with the current location's geo
	// wrapped in a JaldaViaLocation.
	public interface SplashFlashListener
	{
		void onSplashClicked(JaldaViaLocation location);

		void onFlashClicked(JaldaViaLocation location);
	}

	// onFavoriteClick gets the row's "nl" country flag when the info view is tapped;
	// onFavoriteChanged gets the switch's new state.
	public interface FavoriteListener
	{
		void onFavoriteClick(boolean xyz);

		void onFavoriteChanged(boolean fav);
	}

	// Row type ids from 1 to 11; getViewTypeCount must stay above the largest one.
	private static class ViewType
	{
		public static final int SPLASH_FLASH = 1;
		public static final int FULLDAY_HEADER = 2;
		public static final int ADVERTISEMENT = 3;
		public static final int DAYPART = 4;
		public static final int ALERT = 5;
		public static final int HOURLY_HEADER = 6;
		public static final int ACTUAL = 7;

		public static final int HOME_WARNING = 8;
		public static final int ADVERTISEMENT_BIG = 9;
		public static final int FAVORITE = 10;

		public static final int METEOBLOCK = 11;
	}

	// Cached child views of the favorite row, stored as its tag by createFavorite.
	private static class FavoriteViewHolder
	{
		TextView alertText;
		View infoView;
		SwitchCompat favoriteSwitch;
	}
}
