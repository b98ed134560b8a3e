package com.jaldavia.app.appwidget;

/**
 * Weather widget, size 1 of 3 (res/xml/weather_widget_1). WidgetUpdater collects the widget ids
 * of the three providers by class; the work is shared in BaseWeatherWidgetProvider.
 */
public class WeatherWidgetProvider1 extends BaseWeatherWidgetProvider {
}
