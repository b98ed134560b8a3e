/*
 * Creates a random UUID string, stores it as the audit id when preferences exist, and returns it.
 */
package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.assets.ConsentPreferences
import java.util.UUID

class IdentifierGenerator {

    private fun storeId(sharedPreferencesStorage: ConsentPreferences?, id: String) {
        sharedPreferencesStorage?.setAuditId(id)
    }

    fun generateId(sharedPreferencesStorage: ConsentPreferences?): String {
        val id = UUID.randomUUID().toString()
        // Null preferences skip storage silently.
        storeId(sharedPreferencesStorage, id)
        return id
    }
}
