/*
 * Runs the yearly ad-free subscription screen. On create it shows the cached price, refreshes that
 * price from the SKU details, and checks for existing purchases. If a purchase is found, the
 * screen switches to a thank-you state with the renewal date. In that state the buttons are
 * repurposed, RESULT_OK is set and the motion layout collapses. The recover button runs the same
 * check with a spinner, and a purchase flow that ends with RESULT_OK triggers it too.
 */
package com.jaldavia.app.consent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jaldavia.app.R
import com.jaldavia.app.billing.InAppBillingUtil
import com.jaldavia.app.util.SettingsRepository
import timber.log.Timber
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

class SubscribeActivity : AppCompatActivity() {
	private val billingUtil = InAppBillingUtil()
	/**
	 * True while a user-started restore is in flight. It is cleared when restorePurchases receives
	 * its result.
	 */
	var recovering = false

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		@Suppress("DEPRECATION")
		super.onActivityResult(requestCode, resultCode, data)
		// A missing purchase is not reported here, because only the recover button asks for that.
		if (resultCode == RESULT_OK)
			restorePurchases(false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_subscribe)

		(getCachedView(R.id.subscriptionTitle) as TextView).text = getString(R.string.app_name) + " Plus"

		(getCachedView(R.id.recoverSubscription) as TextView).setOnClickListener {
			// Ignores taps during a running restore, so only one user-started lookup runs at a
			// time.
			if (recovering) {
				return@setOnClickListener
			}
			recovering = true
			updateRecoverButton()
			restorePurchases(true)
		}

		(getCachedView(R.id.buyNow) as TextView).setOnClickListener {
			startBuyIntent("ads.subscription.year")
		}

		(getCachedView(R.id.notNow) as TextView).setOnClickListener {
			finish()
		}

		updatePrice()
		restorePurchases(false)
	}

	private fun collapseMotionLayout() {
		(getCachedView(R.id.motionLayout) as MotionLayout).transitionToEnd()
	}

	private fun startBuyIntent(sku: String) {
		// Launches the billing purchase flow. Its result returns to onActivityResult under request
		// code 1000.
		billingUtil.getBuyIntent(this, sku)
			.subscribe({
				@Suppress("DEPRECATION")
				startIntentSenderForResult(it!!.intentSender, 1000, Intent(), 0, 0, 0)
			}, {
				FirebaseCrashlytics.getInstance().recordException(it!!)
				Timber.e("Error getting buy intent", it)
			})
	}

	private fun updatePrice() {
		// Set cached value (needs to be something. It will be overwritten by the update below if possible)
		SettingsRepository.adFreePrice?.let { price ->
			(getCachedView(R.id.subscriptionPrice) as TextView).text = getString(R.string.subscription_price_per_year, price)
		}

		// Replace cached value with new value
		billingUtil.getSkuDetails(this)
			.subscribe({ skuList ->
				skuList.find { it.productId == "ads.subscription.year" }?.let { sku ->
					SettingsRepository.setAdFreePrice(sku.price)
					(getCachedView(R.id.subscriptionPrice) as TextView).text = getString(R.string.subscription_price_per_year, sku.price)
				}
			}, {
				Timber.e(it)
				FirebaseCrashlytics.getInstance().recordException(it)
			})
	}

	private fun updateRecoverButton() {
		(getCachedView(R.id.recoveringSpinner) as ProgressBar).visibility = if (recovering) View.VISIBLE else View.GONE
		(getCachedView(R.id.recoverSubscription) as TextView).text = if (recovering) "" else getString(R.string.recover_subscription)
	}

	/**
	 * Shows the first purchase returned, if there is one. When there is none and reportMissing is
	 * true, it records a non-fatal report instead. In either case the spinner and button text are
	 * reset.
	 */
	private fun restorePurchases(reportMissing: Boolean) {
		billingUtil.getPurchases(this)
			.subscribe {
				if (it.isNotEmpty())
					showPurchaseInfo(it.first().purchaseTime)
				else if (reportMissing)
					FirebaseCrashlytics.getInstance().recordException(Throwable("No purchase found for current user"))

				recovering = false
				updateRecoverButton()
			}
	}

	/**
	 * The renewal date is the purchase time plus one calendar year, formatted as a medium date
	 * with a short time in the device locale. Calendar.add turns a Feb 29 purchase into Feb 28 of
	 * the next year.
	 */
	private fun showPurchaseInfo(purchaseTime: Long) {
		val calendar = Calendar.getInstance()
		calendar.time = Date(purchaseTime)
		calendar.add(Calendar.YEAR, 1)
		val renewDate: Date = calendar.time
		val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())

		(getCachedView(R.id.description) as TextView).text = getString(R.string.support_thank)
		(getCachedView(R.id.expireInfo) as TextView).text = getString(R.string.subscription_auto_renews_on, formatter.format(renewDate))

		(getCachedView(R.id.buyNow) as TextView).text = getString(R.string.ok)
		(getCachedView(R.id.buyNow) as TextView).setOnClickListener {
			// In the subscribed state this button only closes the screen, and the dismiss button
			// below opens Play Store subscription management.
			finish()
		}

		(getCachedView(R.id.notNow) as TextView).text = getString(R.string.manage_subscriptions)
		(getCachedView(R.id.notNow) as TextView).setOnClickListener {
			@Suppress("DEPRECATION")
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
		}

		// Lets AskForCookiesActivity, which started this screen for a result, close too.
		setResult(RESULT_OK)

		collapseMotionLayout()
	}

	private val viewCache = HashMap<Int, View>()
	private fun getCachedView(id: Int): View? {
		return viewCache.getOrPut(id) { findViewById(id) }
	}
}
