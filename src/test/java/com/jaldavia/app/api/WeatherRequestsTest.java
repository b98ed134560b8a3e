/*
 * Sends each weather-data request through the app's request queue against the stub server from
 * WithStubServer, and checks the parsed model objects. Call.run builds a request from a success
 * listener and an error listener and returns a Call whose result field holds the parsed answer or
 * whose error field holds the failure. The tests cover place searches, forecasts, the rain
 * forecast, lightning, map frames and country or continent positions, and end with a 404 answer
 * and a body that is not JSON, both of which reach the error listener.
 */
package com.jaldavia.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.ParseError;
import com.jaldavia.app.WithStubServer;
import com.jaldavia.app.location.JaldaViaLocation;
import com.jaldavia.app.model.FlashResponse;
import com.jaldavia.app.model.LatLongResponse;
import com.jaldavia.app.model.LocationData;
import com.jaldavia.app.model.Map;
import com.jaldavia.app.model.MeteoBlockResponse;
import com.jaldavia.app.model.Splash;
import com.jaldavia.app.model.Splash1HourAgo;
import com.jaldavia.app.volley.GsonRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weather-data requests through the app's queue, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRequestsTest extends WithStubServer {

    @Test
    public void placesByNameWithASpaceAndAnAccentByGeoIdAndByPosition() throws Exception {
        // The search term contains a space and an umlaut, so encoding it for the URL is exercised.
        Call<LocationByNameSearchRequest.Result> byName = Call.run((l, e) -> new LocationByNameSearchRequest("bad münstereifel", l, e));
        assertEquals(1, byName.result.places.size());
        assertEquals(2303, byName.result.places.get(0).geoId);
        // The place returned keeps the search term exactly as it was given, space and umlaut
        // included.
        assertEquals("bad münstereifel", byName.result.places.get(0).searchTerm);

        Call<LocationByGeoIdRequest.Result> byId = Call.run((l, e) -> new LocationByGeoIdRequest("2301", l, e));
        // toJaldaviaLocation turns the parsed answer into the location type used by the rest of
        // the app.
        JaldaViaLocation cologne = byId.result.toJaldaviaLocation();
        assertEquals("Köln", cologne.name);
        assertEquals("DE", cologne.countryCode);

        // Latitude 51.93 and longitude 4.47 resolve to the place with id "2102".
        Call<JaldaViaLocation> byPosition = Call.run((l, e) -> new LocationByLatLonSearchRequest(51.93, 4.47, l, e));
        assertEquals("2102", byPosition.result.id);
    }

    @Test
    public void forecastOfAPlaceAndTheMeteorologistBlock() throws Exception {
        Call<LocationData> forecast = Call.run((l, e) -> new LocationDataRequest("2101", l, e));
        assertEquals("Amsterdam", forecast.result.geo.name);
        assertFalse(forecast.result.daypart.isEmpty());
        assertFalse(forecast.result.hourly.isEmpty());
        assertNotNull(forecast.result.astro.sunrise);
        // Sunrise before sunset shows that both times parsed as dates of the same day, not only
        // that they were present.
        assertTrue(forecast.result.astro.sunrise.before(forecast.result.astro.sunset));

        Call<MeteoBlockResponse> block = Call.run((l, e) -> new MeteoBlockRequest(l, e));
        // The meteorologist block takes no arguments; no error and a present result mean that the
        // parse succeeded.
        assertNull(block.error);
        assertNotNull(block.result);
    }

    @Test
    public void rainForecastAndLastHour() throws Exception {
        JaldaViaLocation amsterdam = new JaldaViaLocation("2101", "Amsterdam", 52.37, 4.89, "NL", "NH");
        Call<Splash> forecast = Call.run((l, e) -> new SplashRequest(amsterdam, l, e));
        assertFalse(forecast.result.precip.isEmpty());
        // Each precipitation entry carries a date-time that must parse.
        assertNotNull(forecast.result.precip.get(0).getDateTime());
        assertEquals("Amsterdam", forecast.result.summary.name);

        Call<Splash1HourAgo> lastHour = Call.run((l, e) -> new SplashLastHourRequest(amsterdam, true, l, e));
        assertFalse(lastHour.result.precip.isEmpty());
        // The first entry of the last hour lies before now, which is what sets it apart from the
        // forecast above.
        assertTrue(lastHour.result.precip.get(0).getDateTime().getTime() < System.currentTimeMillis());
    }

    @Test
    public void lightningMapFramesAndCountryPositions() throws Exception {
        Call<FlashResponse> flashes = Call.run((l, e) -> new FlashRequest(0L, l, e));
        assertFalse(flashes.result.flashes.isEmpty());
        // A positive update value shows that the field was parsed, not left at its default of
        // zero.
        assertTrue(flashes.result.update > 0);

        Call<Map> frames = Call.run((l, e) -> new MapRequest("rad", l, e));
        assertFalse(frames.result.layers.isEmpty());

        Call<LatLongResponse> country = Call.run((l, e) -> new latLongForCountryRequest("nederland", l, e));
        // The delta of 0.01 allows for floating-point rounding of 52.2.
        assertEquals(52.2, country.result.latitude, 0.01);
        Call<LatLongResponse> continent = Call.run((l, e) -> new latLongForContinentRequest("europa", l, e));
        assertNotNull(continent.result.name);
    }

    @Test
    public void unknownPlaceAndMalformedJsonReachTheErrorListener() throws Exception {
        Call<LocationData> unknown = Call.run((l, e) -> new LocationDataRequest("424242", l, e));
        // On failure no result is delivered; only the error is set.
        assertNull(unknown.result);
        // The server's 404 status is still readable through the error's network response.
        assertEquals(404, unknown.error.networkResponse.statusCode);

        // A tile is no JSON: GsonRequest turns the failed parse into a ParseError.
        Call<Map> notJson = Call.run((l, e) -> new GsonRequest<>("https://api.tiles.example/v1/maps/marble/0/1/1/1.png", Map.class, l, e));
        // The failed parse reaches the error listener as a ParseError, not as an exception thrown
        // from the queue.
        assertTrue(notJson.error instanceof ParseError);
    }
}
