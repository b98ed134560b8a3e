/*
 * Holds two consent flags, one for consent and one for legitimate interest.
 */
package com.selmemex.mobilesdk.tcstring.publishertc

data class PublisherConsent(
    val givenConsent: Boolean,
    val givenLegIntConsent: Boolean
)
