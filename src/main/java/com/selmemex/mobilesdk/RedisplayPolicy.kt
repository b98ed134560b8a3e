package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.assets.ConsentPreferences
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.time.Clock

/**
 * Decision engine for whether the consent UI should be shown based on
 * GDPR applicability and user interaction timing windows.
 *
 * Evaluates cached GDPR status, consent state, and configured resurfacing
 * intervals to determine if the user should be prompted again.
 */
class RedisplayPolicy {

    companion object {
        /**
         * Determines if the consent UI should be displayed based on GDPR applicability and elapsed time
         * since last user interaction relative to configured resurfacing frequencies.
         *
         * @param configuration SDK configuration containing resurfacing intervals (may be null).
         * @return True if consent UI should be shown, false otherwise.
         */
        @Suppress("ReturnCount")
        fun shouldDisplay(
            configuration: Configuration?,
            sharedPreferencesStorage: ConsentPreferences
        ): Boolean {
            // Only 0 short-circuits. Any other value, unknown included, continues.
            if (sharedPreferencesStorage.getGdprApplies() == 0) {
                SelmeMexSdk.handleEvent(LREvent.NOT_SUBJECT_TO_GDPR)
                return false
            }
            val tcString = sharedPreferencesStorage.getTcString() ?: ""
            // With no stored TC string, the UI is always shown.
            if (sharedPreferencesStorage.getTcString().isNullOrEmpty()) {
                return true
            }
            val tcValues = ConsentStringParser().parse(tcString)
            // The TC string's lastUpdated is the baseline. It is replaced only when
            // suppressUserInterface is explicitly false, so a null configuration keeps it.
            var lastUserInteraction: Long = tcValues.coreSegment.lastUpdated.millis
            if (configuration?.suppressUserInterface == false) {
                lastUserInteraction = sharedPreferencesStorage.getLastUserInteractionTime()
            }
            return configuration?.let {
                isRedisplayDue(it, sharedPreferencesStorage, lastUserInteraction)
            } ?: true
        }

        /**
         * Clearing nextResurfaceTime makes the next check recompute from this interaction.
         */
        fun resetTimestamps(sharedPreferencesStorage: ConsentPreferences) {
            val now = Clock.now().time
            sharedPreferencesStorage.setLastUserInteractionTime(now)
            sharedPreferencesStorage.setNextResurfaceTime(0)
        }

        private fun isRedisplayDue(
            configuration: Configuration,
            sharedPreferencesStorage: ConsentPreferences,
            lastInteractionTime: Long
        ): Boolean {
            val resurfaceTime = sharedPreferencesStorage.getNextResurfaceTime()
            val intervals: MutableList<Long> = ArrayList()

            if (sharedPreferencesStorage.isGvlUpdated()) {
                // Intervals are in seconds, so they are scaled to ms. The !! throws if
                // redisplayAfter or this field is null while the flag is set.
                intervals.add(configuration.redisplayAfter?.vendorChange!! * 1000)
            }
            if (sharedPreferencesStorage.isConfigurationUpdated()) {
                intervals.add(configuration.redisplayAfter?.configChange!! * 1000)
            }
            if (sharedPreferencesStorage.isConsentAccept()) {
                intervals.add(configuration.redisplayAfter?.accept!! * 1000)
            }
            if (sharedPreferencesStorage.isConsentDeny()) {
                intervals.add(configuration.redisplayAfter?.reject!! * 1000)
            }
            // upper bound of 390 days in milliseconds
            intervals.add(33696000000L)

            // The 390-day cap is always present, so the list is never empty. The smallest interval
            // wins: accept of 86400 s gives 86,400,000 ms.
            val minIntervalMs: Long = intervals.minOrNull() ?: 0
            // With no recorded interaction, or a zero interval, the UI is shown at once.
            if (lastInteractionTime == 0L || minIntervalMs == 0L) return true

            val now = Clock.now().time
            // A stored resurface time can only move earlier. For example, last 1,000,000 plus
            // 86,400,000 gives 87,400,000, which replaces a later stored value.
            if (resurfaceTime != 0L) {
                val nextResurfaceTime = lastInteractionTime + minIntervalMs
                if (nextResurfaceTime < resurfaceTime) {
                    sharedPreferencesStorage.setNextResurfaceTime(nextResurfaceTime)
                    return now >= nextResurfaceTime
                } else {
                    return now >= resurfaceTime
                }
            } else {
                sharedPreferencesStorage.setNextResurfaceTime(lastInteractionTime + minIntervalMs)
                return now >= lastInteractionTime + minIntervalMs
            }
        }
    }
}
