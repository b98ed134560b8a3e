/*
 * Lets the sections package refer to VendorSection as VendorConsentString.
 */
package com.selmemex.mobilesdk.consent3.sections

import com.selmemex.mobilesdk.consent3.vendors.VendorSection

internal typealias VendorConsentString = VendorSection
