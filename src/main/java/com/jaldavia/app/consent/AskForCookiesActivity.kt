/*
 * Shows a cookie consent prompt with three ways out: adjust the privacy settings, subscribe to
 * remove ads, or dismiss. On create it fetches SKU details to cache the yearly ad-free price in
 * SettingsRepository and wires the buttons. It also registers a privacy-manager listener that
 * closes the screen when everything is accepted. A RESULT_OK coming back from SubscribeActivity
 * closes it as well.
 */
package com.jaldavia.app.consent

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.events.LRPrivacyManagerCallback
import com.jaldavia.app.R
import com.jaldavia.app.ads.requestConsentUpdate
import com.jaldavia.app.billing.InAppBillingUtil
import com.jaldavia.app.util.SettingsRepository
import timber.log.Timber
import java.util.HashMap

class AskForCookiesActivity : AppCompatActivity() {
	private val billingUtil = InAppBillingUtil()

	/**
	 * Any RESULT_OK closes the prompt, whatever the request code. SubscribeActivity sets RESULT_OK
	 * once it has shown a purchase.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == RESULT_OK)
			finish()
		@Suppress("DEPRECATION")
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_ask_for_cookies)

		// Caches the price early so SubscribeActivity can show it straight away. Failures are
		// logged and reported, not shown to the user.
		billingUtil.getSkuDetails(this)
			.subscribe({ skuList ->
				skuList.find { it.productId == "ads.subscription.year" }?.let {
					SettingsRepository.setAdFreePrice(it.price)
				}
			}, {
				Timber.e(it)
				FirebaseCrashlytics.getInstance().recordException(it)
			})

		(getCachedView(R.id.adjustSettings) as TextView).setOnClickListener {
			requestConsentUpdate()
		}

		(getCachedView(R.id.subscribe) as TextView).setOnClickListener {
			@Suppress("DEPRECATION")
			startActivityForResult(Intent(this, SubscribeActivity::class.java), 1000)
		}

		(getCachedView(R.id.notNow) as TextView).setOnClickListener {
			finish()
		}

		LRPrivacyManager.addListener(object : LRPrivacyManagerCallback {
			override fun onEvent(event: LREvent) {
				if (event == LREvent.ACCEPT_ALL_BUTTON_CLICKED) {
					finish()
				}
			}

			override fun onError(error: com.selmemex.mobilesdk.Error) {}
		})
	}

	private val viewCache = HashMap<Int, View>()
	/**
	 * Calls findViewById once per id and reuses the result for later clicks and updates.
	 */
	private fun getCachedView(id: Int): View? {
		return viewCache.getOrPut(id) { findViewById(id) }
	}
}
