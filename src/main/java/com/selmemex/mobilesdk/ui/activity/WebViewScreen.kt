/*
 * Shows the page named by the "privacy_url" intent extra in a WebView with JavaScript, wide
 * viewport and DOM storage enabled. The layout must be set before either helper looks up the
 * WebView by id.
 */
package com.selmemex.mobilesdk.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.selmemex.mobilesdk.R

class WebViewScreen : AppCompatActivity() {
    private lateinit var pageUrl: String

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebSettings() {
        findViewById<WebView>(R.id.pmWebView).also {
            it.settings.javaScriptEnabled = true
            it.settings.loadWithOverviewMode = true
            it.settings.useWideViewPort = true
            it.settings.domStorageEnabled = true
        }
    }

    private fun loadPrivacyUrl(url: String) {
        findViewById<WebView>(R.id.pmWebView).loadUrl(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lr_privacy_manager_webview_screen)

        intent?.also {
            // The extra is required, because !! throws when it is absent.
            pageUrl = it.getStringExtra("privacy_url")!!
        }
        // Settings are applied before loading, so the first load already runs with them.
        configureWebSettings()
        loadPrivacyUrl(pageUrl)
    }

}
