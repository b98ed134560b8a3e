/*
 * Keeps favorite locations in one named SharedPreferences file as an ordered "ids" string plus
 * per-id keys such as "place_<id>". Each add or remove reads that string, changes it and writes it
 * back in the same commit as the per-id keys. Changes raise a process-wide dirty flag, polled with
 * isDirty and reset with clearDirty, unless skipDirty was set. Successful adds and removes queue a
 * push subscription update unless the file is named "my_locations" or the caller turns
 * notification off.
 */
package com.jaldavia.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldavia.app.fcm.PushNotificationsService;
import com.jaldavia.app.location.JaldaViaLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FavoritesUtil {

    public static final String SPLASH_ALARM = "splash";
    public static final String FLASH_ALARM = "flash";

    /**
     * Static, so a change through any instance, on any preferences file, shows through isDirty
     * until clearDirty runs.
     */
    private static boolean dirty;
    private final SharedPreferences prefs;
    private final Context appContext;
    private final String prefsName;
    private boolean skipDirty = false;

    public FavoritesUtil(Context context, String prefsName, boolean skipDirty) {
        this.skipDirty = skipDirty;
        appContext = context.getApplicationContext();
        this.prefsName = prefsName;
        this.prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public FavoritesUtil(Context context, String prefsName) {
        this(context, prefsName, false);
    }

    private LinkedHashSet<String> readIds() {
        // Quotes and brackets are stripped, so both a bracketed quoted list and a plain one parse:
        // ["a","b"] and a,b both give {a, b}. Ids therefore must not contain commas, quotes or
        // brackets.
        String[] ids = prefs.getString("ids", "").replace("\"", "").replace("[", "").replace("]", "").split(",");
        // Splitting an empty string yields one empty element, which is read as no favorites rather
        // than as an id "".
        if (ids.length == 1 && "".equals(ids[0])) {
            return new LinkedHashSet<>(16);
        }
        LinkedHashSet<String> newIds = new LinkedHashSet<>(ids.length * 2);
        Collections.addAll(newIds, ids);
        return newIds;
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static void clearDirty() {
        FavoritesUtil.dirty = false;
    }

    private void writeIds(LinkedHashSet<String> ids, SharedPreferences.Editor editor) {
        StringBuilder sb = new StringBuilder(1024);
        for (String id : ids) {
            sb.append(id);
            sb.append(",");
        }
        // Drops the trailing comma, so {a, b} is written as "a,b"; an empty set writes "", which
        // readIds reads back as empty.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        editor.putString("ids", sb.toString());
    }

    private void markDirty() {
        if (skipDirty) {
            return;
        }
        FavoritesUtil.dirty = true;
    }

    private void notifyPushService() {
        PushNotificationsService.enqueueSubscriptionUpdate(appContext);
    }

    public boolean add(JaldaViaLocation location) {
        return saveLocation(location, true);
    }

    public boolean saveLocation(JaldaViaLocation location, boolean notifyPushService) {
        // Runs before the null check, so even a rejected call marks the list dirty.
        markDirty();

        if (location.id == null) {
            throw new IllegalArgumentException("id is null");
        }
        LinkedHashSet<String> ids = readIds();

        // A known id saved without notification returns at once and keeps its old stored fields.
        // With notification the record is rewritten, and the id keeps its position because adding
        // an existing element leaves the set unchanged.
        if (ids.contains(location.id) && notifyPushService == false) {
            return true;
        }
        ids.add(location.id);

        SharedPreferences.Editor editor = prefs.edit();
        writeIds(ids, editor);

        if (location.warningId != null) {
            editor.putString("warning_id_" + location.id, location.warningId);
        }
        // Zero coordinates and a null warning id or country are skipped, so any earlier value for
        // the id survives; the name is always written, and a null name removes its key.
        if (location.latitude != 0) {
            editor.putString("latitude_" + location.id, String.valueOf(location.latitude));
        }
        if (location.longitude != 0) {
            editor.putString("longitude_" + location.id, String.valueOf(location.longitude));
        }
        if (location.countryCode != null) {
            editor.putString("country_" + location.id, location.countryCode);
        }
        editor.putString("place_" + location.id, location.name);

        // commit writes synchronously and its result is returned, so the push update is queued
        // only after the write has succeeded.
        boolean result = editor.commit();
        if (result && !"my_locations".equalsIgnoreCase(prefsName)) {
            if (notifyPushService) {
                notifyPushService();
            }
        }

        return result;
    }

    public void clearAll() {
        markDirty();
        prefs.edit().clear().apply();
    }

    public JaldaViaLocation getLocation(String id) {

        LinkedHashSet<String> ids = readIds();
        if (!ids.contains(id)) {
            return null;
        }
        JaldaViaLocation location = new JaldaViaLocation();
        location.id = id;
        location.warningId = prefs.getString("warning_id_" + id, null);
        location.latitude = Double.parseDouble(prefs.getString("latitude_" + id, "0"));
        location.longitude = Double.parseDouble(prefs.getString("longitude_" + id, "0"));
        location.name = prefs.getString("place_" + id, null);
        location.countryCode = prefs.getString("country_" + id, null);
        return location;
    }

    public List<JaldaViaLocation> getLocations() {
        Set<String> ids = readIds();
        List<JaldaViaLocation> locations = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Each getLocation call parses the ids string again, so a list of n favorites costs n
            // + 1 parses.
            locations.add(getLocation(id));
        }
        return locations;
    }

    public boolean isFavorite(String id) {
        return readIds().contains(id);
    }

    public void remove(String id) {
        removeLocation(id, true);
    }

    public void removeLocation(String id, boolean notifyPushService) {
        // Raised even for the "current" id, which is not removed.
        markDirty();

        // voorkom dat de current user location verwijderd wordt
        if (id.equals("current")) {
            return;
        }
        LinkedHashSet<String> ids = readIds();
        ids.remove(id);

        SharedPreferences.Editor editor = prefs.edit();
        writeIds(ids, editor);

        // Besides the per-id keys, this also removes any key named exactly as the id.
        final SharedPreferences.Editor commitEditr = editor.remove(id)
                .remove("warning_id_" + id)
                .remove("latitude_" + id)
                .remove("longitude_" + id)
                .remove("country_" + id)
                .remove("place_" + id);
        boolean result = commitEditr.commit();

        if (result && !"my_locations".equalsIgnoreCase(prefsName)) {
            if (notifyPushService) {
                notifyPushService();
            }
        }
    }

}
