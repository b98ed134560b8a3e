/*
 * Hosts the splash screen's map fragment and reacts to incoming intents, location checks and
 * lifecycle events. Intents from onCreate and onNewIntent both pass through handleIntent. It
 * stores a passed location and asks the fragment to reload, and it shows a dialog for the message
 * alarm action. onLocationChecked and notifySplashFragment reach the same fragment by its id.
 * onStart checks for an ad-free subscription and may open the cookie consent screen, and onStop
 * releases that subscription.
 */
package com.jaldavia.app.splash

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.jaldavia.app.BaseMainActivity
import com.jaldavia.app.R
import com.jaldavia.app.ads.shouldAskForConsent
import com.jaldavia.app.ads.whenInitialized
import com.jaldavia.app.billing.InAppBillingUtil
import com.jaldavia.app.consent.AskForCookiesActivity
import com.jaldavia.app.fcm.PushNotificationsService
import com.jaldavia.app.location.JaldaViaLocation
import com.jaldavia.app.util.LocationUtil
import rx.Subscription

class GoogleMapsSplashActivity : BaseMainActivity() {

    private var subscription: Subscription? = null

    override fun getTrackId(): String = getString(R.string.track_id_splash)

    override fun getIntroIntent(): Intent {
        return Intent(this, SplashIntroActivity::class.java)
    }

    override fun notifySplashFragment() {
        // With as?, a missing fragment or one of another type yields null, and nothing is
        // refreshed.
        val splashFragment = supportFragmentManager.findFragmentById(com.jaldavia.app.R.id.splashFragment) as? GoogleMapsSplashFragment
        splashFragment?.refreshIfLocated()
    }

    override fun onLocationChecked(result: Boolean?) {
        super.onLocationChecked(result)

        // The fragment opens its location editor only when no location has been saved, after the
        // base class has handled the check.
        if(LocationUtil.getSavedLocation(this) == null) {
            // Ask for location
            (supportFragmentManager.findFragmentById(R.id.splashFragment) as? GoogleMapsSplashFragment)?.onEditLocation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
        // This call must follow setContentView, because handleIntent finds the splash fragment by
        // its id in this layout.
        handleIntent(intent)

        // setup the toolbar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val ab = supportActionBar
        if (ab != null) {
            ab.setTitle(R.string.nav_splash)
            ab.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent != null && intent.action != null) {
            // An activity reopened from recents receives its original intent again with this flag.
            // Returning here stops the location from being saved again and the alarm dialog from
            // showing twice.
            if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
                // this activity is re-launched when the user presses the recent apps button => ignore
                return
            }

            val action = intent.action
            val location = intent.getParcelableExtra<JaldaViaLocation>("location")
            if (location != null) {
                LocationUtil(this).setSelectedLocation(location)
                val splashFragment = supportFragmentManager.findFragmentById(com.jaldavia.app.R.id.splashFragment) as? GoogleMapsSplashFragment
                splashFragment?.loadLocationData(true)
            }

            // The dialog appears only for this action. Title and message are each set only when
            // present, so an alarm with neither shows just an OK button.
            if (action != null && action == "com.jaldavia.app.MESSAGE_ALARM") {
                val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)

                val title = intent.getStringExtra("title")
                val message = intent.getStringExtra("message")

                if (title != null) {
                    builder.setTitle(title)
                }

                if (message != null) {
                    builder.setMessage(message)
                }

                builder.setPositiveButton(android.R.string.ok, null)
                builder.show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
        // screen.
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    override fun onResume() {
        super.onResume()
        // This runs on every resume, so a token update is queued each time the screen returns to
        // the foreground.
        PushNotificationsService.enqueueTokenUpdate(this)
    }

    override fun onStart() {
        super.onStart()

        // The result is kept so onStop can unsubscribe. An ad-free subscriber is never asked about
        // cookies; for anyone else, consent is checked only after the ads layer reports it is
        // initialized.
        subscription = InAppBillingUtil().hasSubscription(this)
                .subscribe({ hasAdFreeSubscription ->
                    if (hasAdFreeSubscription) {
                        // If the user has an ad free subscription then there is no need to ask for his cookie preferences.
                        return@subscribe
                    }

                    whenInitialized(this) {
                        if (shouldAskForConsent()) {
                            // Ask the user's preference about cookies
                            val intent = Intent(this, AskForCookiesActivity::class.java)
                            startActivity(intent)
                        }
                    }
                })
    }

    override fun onStop() {
        // Unsubscribing here keeps a late billing result from starting the consent screen once the
        // activity is stopped. Nulling the field lets the next onStart create a fresh
        // subscription.
        if (subscription != null) {
            subscription!!.unsubscribe()
            subscription = null
        }
        super.onStop()
    }
}
