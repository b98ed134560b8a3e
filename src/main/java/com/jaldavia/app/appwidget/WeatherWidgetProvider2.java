package com.jaldavia.app.appwidget;

/**
 * Weather widget, size 2 of 3 (res/xml/weather_widget_2). WidgetUpdater collects the widget ids
 * of the three providers by class; the work is shared in BaseWeatherWidgetProvider.
 */
public class WeatherWidgetProvider2 extends BaseWeatherWidgetProvider {
}
