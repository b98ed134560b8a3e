package com.selmemex.mobilesdk.vendor

/**
 * Base of the sources the global vendor list is fetched from.
 */
internal abstract class VendorListDataSource
