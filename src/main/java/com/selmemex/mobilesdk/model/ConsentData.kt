package com.selmemex.mobilesdk.model

import com.selmemex.mobilesdk.tcstring.publishertc.PublisherConsent

/**
 * The user's consent as ID sets. Custom IDs are shifted: special features +12, purposes +24,
 * vendors +10000. publisherTransparencyConsent is null when the publisher is not enabled.
 */
data class ConsentData(
    val specialFeaturesAllowed: MutableSet<Int>,
    val purposesAllowed: MutableSet<Int>,
    val purposesLegIntAllowed: MutableSet<Int>,
    val vendorsAllowed: MutableSet<Int>,
    val vendorLegIntAllowed: MutableSet<Int>,
    val publisherTransparencyConsent: PublisherConsent?,
)
