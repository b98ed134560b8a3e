/*
 * Whenever the activity is created, it compares the version stored in the default shared
 * preferences with the application's version and, when they differ, runs a one-time favorites
 * migration. It then records the current version so the migration does not run again until the
 * version changes.
 */
package com.jaldavia.app

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import com.jaldavia.app.location.JaldaViaLocation
import com.jaldavia.app.util.FavoritesUtil

open class BaseGoogleMapsActivity : BaseActivity() {

    private fun migrateFavorites() {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // -1 means no version was ever stored, the first-run case; only that case saves the
        // current location into both the "splash" and "flash" favorite sets.
        val version = prefs.getInt("version", -1)

        if (version != JaldaViaApplication.APP_VERSION) {

            if (version == -1) {
                // add current location to favorites
                FavoritesUtil(this, "splash").saveLocation(JaldaViaLocation.CURRENT_LOCATION, false)
                FavoritesUtil(this, "flash").saveLocation(JaldaViaLocation.CURRENT_LOCATION, false)
            }

            // Written after the migration step; apply() saves the value asynchronously.
            prefs.edit().putInt("version", JaldaViaApplication.APP_VERSION).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // migrate the favorites if it's necessary
        migrateFavorites()
    }

}
