// Stand-in for the app's web site (webapp.weather-app.example): the pages the in-app web view opens, with ad slots for its JS bridge and links to the app's screens.
package stubserver;

import stubserver.Data.Place;
import stubserver.Data.Region;
import stubserver.StubServer.Req;

import java.util.Map;

class WebPages {

    /** Ad unit of every slot: the Ad Manager sample banner, as the app's own zones use it. */
    static final String AD_UNIT = "/6499/example/banner";
    /** The app links' host, as the app compares it. */
    static final String APP = "https://webapp.forecast.example/";

    /**
     * The page side of the app's bridge "adsInterface": android() lists the slots, getPosition(id)
     * gives a slot's top in CSS px (dp), setHeight(id, h) makes room for the ad laid over it.
     */
    private static final String SCRIPT = "var wpAppBanner = {\n"
            + " android: function () { var s = document.querySelectorAll('.wpAppBanner'), b = [];\n"
            + "  for (var i = 0; i < s.length; i++) b.push({bannerId: s[i].getAttribute('data-banner-id'), divId: s[i].id});\n"
            + "  return {banners: b}; },\n"
            + " getPosition: function (id) { var y = 0; for (var e = document.getElementById(id); e; e = e.offsetParent) y += e.offsetTop; return String(y); },\n"
            + " setHeight: function (id, h) { document.getElementById(id).style.height = h + 'px'; }\n"
            + "};\n";

    private final Data data;
    private final Places places;
    private final Weather weather;

    WebPages(Data data, Places places, Weather weather) {
        this.data = data;
        this.places = places;
        this.weather = weather;
    }

    /** waarschuwing/?geoid=ID: the place's warnings. */
    String warnings(Req r) {
        Place p = places.get(r.need("geoid"));
        StringBuilder body = new StringBuilder("<ul>\n");
        for (Map<String, String> w : p.warnings) {
            body.append("<li class=\"").append(w.get("Color")).append("\">").append(esc(w.get("Title"))).append("</li>\n");
        }
        if (p.warnings.isEmpty()) body.append("<li>Geen waarschuwingen</li>\n");
        body.append("</ul>\n").append(slot(2)).append(placeLink(p)).append(radarLinks(places.country(p.countryCode)));
        return page("Waarschuwingen " + p.name, body);
    }

    /** weerbericht/: the meteorologist's forecast (the text of news/forecast). */
    @SuppressWarnings("unchecked")
    String forecast(Req r) {
        Map<String, Object> forecast = (Map<String, Object>) weather.meteoBlock(r).get("Forecast");
        StringBuilder body = new StringBuilder("<p class=\"author\">").append(esc(data.meteo.meteorologist.author)).append("</p>\n<p>")
                .append(esc((String) forecast.get("Text"))).append("</p>\n").append(slot(2));
        for (Place p : data.places.places) {
            if (!p.ski) body.append(placeLink(p));
        }
        body.append(radarLinks(data.regions.countries.toArray(new Region[0])));
        return page((String) forecast.get("Title"), body);
    }

    private static String page(String title, CharSequence body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">\n"
                + "<title>" + esc(title) + "</title>\n<script>\n" + SCRIPT + "</script></head>\n<body>\n<h1>" + esc(title) + "</h1>\n"
                + slot(1) + body + "<p><a href=\"https://www.meteoalarm.example/\">Meteoalarm</a></p>\n</body></html>\n";
    }

    private static String slot(int n) {
        return "<div class=\"wpAppBanner\" id=\"wp-banner-" + n + "\" data-banner-id=\"" + AD_UNIT + "\"></div>\n";
    }

    /** Link to the app's detail screen of the place. */
    private String placeLink(Place p) {
        Region country = places.country(p.countryCode);
        return "<a href=\"" + APP + "wereldweer/" + continent(country).keys.get(0) + "/" + country.keys.get(0) + "/"
                + Data.fold(p.name).replace(' ', '-') + "/" + p.geoId + "\">" + esc(p.name) + "</a>\n";
    }

    /** Links to the app's radar at each country, at their continent and at the default (no region). */
    private String radarLinks(Region... countries) {
        StringBuilder b = new StringBuilder("<p>");
        for (Region c : countries) {
            b.append("<a href=\"" + APP + "regenradar/" + continent(c).keys.get(0) + "/" + c.keys.get(0) + "\">Regenradar " + esc(c.name) + "</a> | ");
        }
        Region continent = continent(countries[0]);
        return b + "<a href=\"" + APP + "regenradar/" + continent.keys.get(0) + "\">Regenradar " + esc(continent.name) + "</a> | <a href=\""
                + APP + "regenradar\">Regenradar</a></p>\n";
    }

    private Region continent(Region country) {
        for (Region c : data.regions.continents) {
            if (c.code.equals(country.continent)) return c;
        }
        throw new StubServer.HttpError(500, "no continent " + country.continent);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
