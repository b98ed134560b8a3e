/*
 * Keeps a few app-wide settings in the "generic_settings" preferences file, which is opened lazily
 * on first access. init must run before any getter or setter, because the lazy block reads the
 * context field.
 */
package com.jaldavia.app.util

import android.content.Context
import android.content.SharedPreferences
import java.util.Date

/*
Object to access generic settings throughout the app
 */
object SettingsRepository {
    private lateinit var context: Context

    private val sharedPreferencesLazy = lazy {
        context.getSharedPreferences("generic_settings", Context.MODE_PRIVATE)
    }

    fun init(context: Context) {
        SettingsRepository.context = context
    }

    val adFreePrice: String?
        get() = preferences.getString("ad_free_price", null)

    /**
     * A missing value reads as 0, which gives the epoch date, so a never-asked state is older than
     * any real date.
     */
    val lastCookiesAskedDate: Date
        get() = Date(preferences.getLong("last_date_cookies_asked", 0))

    fun setAdFreePrice(adFreePrice: String?) {
        preferences.edit().putString("ad_free_price", adFreePrice).apply()
    }

    fun setLastCookiesAskedDate(lastCookiesUpdated: Date) {
        preferences.edit().putLong("last_date_cookies_asked", lastCookiesUpdated.time).apply()
    }

    private val preferences: SharedPreferences
        get() = sharedPreferencesLazy.value

}
