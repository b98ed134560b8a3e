/*
 * Holds the always-present core segment and the optional vendor and publisher segments, each null
 * when it was not built.
 */
package com.selmemex.mobilesdk.consent3

import com.selmemex.mobilesdk.consent3.vendors.BitSerializable
import com.selmemex.mobilesdk.tcstring.core.CoreSegment
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherSegment

class ConsentSegments(
    val coreSegment: CoreSegment,
    val allowedVendors: BitSerializable?,
    val disclosedVendors: BitSerializable?,
    val publisherTC: PublisherSegment?
)
