package com.selmemex.mobilesdk

/**
 * The SDK singleton is PrivacySdk; the facade, the coroutine files, the UI and the TCF handlers
 * reach it under these names.
 */
typealias SelmeMexSdk = PrivacySdk

typealias SdkCore = PrivacySdk

typealias MobileSdk = PrivacySdk
