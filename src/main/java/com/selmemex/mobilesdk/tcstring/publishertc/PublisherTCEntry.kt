package com.selmemex.mobilesdk.tcstring.publishertc

/**
 * Entry data class for the TC string publisher segment
 */
data class PublisherTCEntry(

    /**
     * Bits for purpose consents
     */
    val pubPurposes: Set<Int>,

    /**
     * Bits for purpose legitimate interests
     */
    val pubPurposesLI: Set<Int>,

    /**
     * How many custom purposes are defined
     */
    val numOfCustomPurposes: Int,

    /**
     * Custom purposes that are supported
     */
    val pubCustomPurposes: Set<Int>,

    /**
     * Custom purposes legit interests
     */
    val pubCustomPurposesLI: Set<Int>

)
