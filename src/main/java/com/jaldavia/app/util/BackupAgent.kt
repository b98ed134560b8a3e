package com.jaldavia.app.util

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

/**
 * BackupAgent is used to backup data in cloud
 */
class BackupAgent : BackupAgentHelper() {
    companion object {
        /**
         * Name of the preferences file that is backed up. Other code writes its saved ids to this
         * file so they are included in the backup.
         */
        val prefsName = "backed_up_shared_prefs"
        /**
         * Key that identifies this helper's data within the backup set.
         */
        private val HELPER_KEY = "backed_up_shared_prefs"
    }

    /**
     * Create the SharedPreferencesBackupHelper for the backed up shared preferences
     */
    override fun onCreate() {
        val helper = SharedPreferencesBackupHelper(this, prefsName)
        addHelper(HELPER_KEY, helper)
    }
}
