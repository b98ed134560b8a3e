/*
 * Loads the header logo bitmap on the IO dispatcher, then sets it into the screen's header image
 * view. Any exception along the way is logged rather than rethrown.
 */
package com.selmemex.mobilesdk.ui.activity

import android.widget.ImageView
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.util.logE
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.loadLogo(config: UiConfig, screen: ParentHomeScreen) {
    try {
        // The bitmap is loaded in the background and then shown in the header
        val logoBitmap = withContext(Dispatchers.IO) {
            // With no logo URL this yields null, so the image view is given a null bitmap.
            config.headerLogoUrl?.let { logoUrl -> ParentHomeScreen.loadLogoBitmap(screen, logoUrl) }
        }
        // This runs back on the caller's dispatcher once withContext returns, not on IO.
        screen.findViewById<ImageView>(R.id.pmHeaderLogoIv).setImageBitmap(logoBitmap)
    } catch (e: Exception) {
        logE(this, "Error occurred while loading logo image. " + e.localizedMessage)
    }
}
