package com.selmemex.mobilesdk.ui

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.jaldavia.app.WithStubServer
import com.jaldavia.app.ads.requestConsentUpdate
import com.jaldavia.app.ads.setInitialized
import com.jaldavia.app.ads.whenInitialized
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.PrivacySdk
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.ui.activity.ParentHomeScreen
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Opens the privacy manager as the app does: behind the licence check (a validation stored one
 * day ago, as the SDK stores it after a good answer), GdprConsentHandling initializes the SDK on
 * its fallback configuration, then requestConsentUpdate calls LRPrivacyManager.showPrivacyManager.
 */
abstract class PrivacyManagerTestBase : WithStubServer() {

    lateinit var app: Application
    lateinit var controller: ActivityController<ParentHomeScreen>
    val screen: ParentHomeScreen get() = controller.get()
    val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun openPrivacyManager() {
        app = RuntimeEnvironment.getApplication()
        forgetSdk()
        prefs.edit().putString("LR_appId", (System.currentTimeMillis() - 86_400_000L).toString()).commit()
        var done = false
        whenInitialized(app) { done = true }
        waitFor { done }
        assertTrue("SDK ready behind the licence check", PrivacySdk.isReady)
        // On a first run the SDK opens its notice itself; as if the user had left it.
        while (shadowOf(app).nextStartedActivity != null) Unit
        PrivacySdk.setActive(false)

        requestConsentUpdate()
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("showPrivacyManager starts the screen", intent)
        controller = Robolectric.buildActivity(ParentHomeScreen::class.java, intent).setup()
        waitFor { container().childCount > 0 }
        layout()
    }

    @After
    fun closePrivacyManager() {
        if (!screen.isDestroyed) controller.pause().stop().destroy()
    }

    /** As in a new process: the SDK singleton, its consent state and the app's wrapper start without state. */
    private fun forgetSdk() {
        setInitialized(false)
        for (name in listOf("preferences", "database", "secureStore", "vendorListRepository", "globalVendorService",
            "configService", "consentHandler", "tcfConsentHandler", "consentWallHandler", "appContext")) {
            PrivacySdk::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        PrivacySdk::class.java.getDeclaredField("isReady").apply { isAccessible = true }.setBoolean(null, false)
        PrivacySdk.setActive(false)
        ConsentState.apply {
            transparencyConsent = false
            publisherTransparencyFlag = true
            listOf(purposeIds, legIntPurposeIds).forEach { it.clear() }
            listOf(allowedSpecialFeatures, allowedPurposes, allowedLegIntPurposes, allowedVendors, allowedVendorLegInts).forEach { it.clear() }
        }
    }

    fun container(): ViewGroup = screen.findViewById(R.id.pmHsHomeContainer)

    fun <T : View> view(id: Int): T = screen.findViewById<T>(id) ?: throw AssertionError("no view ${screen.resources.getResourceEntryName(id)}")

    fun list(id: Int): RecyclerView = view(id)

    /** Clicks, then lets the main looper and the screen's short delays run. */
    fun click(v: View) {
        assertTrue(v.performClick())
        settle()
    }

    fun settle() {
        repeat(3) {
            Thread.sleep(20)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            layout()
        }
    }

    fun layout() {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = screen.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2160)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** A look at the screen: the decor view drawn to /tmp/M-shots/NAME.png (NATIVE graphics only). */
    fun shot(name: String, root: View = screen.window.decorView) {
        if (System.getProperty("sdk.shots") == null) return
        layout()
        if (root !== screen.window.decorView) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 2160)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("/tmp/M-shots").mkdirs()
        File("/tmp/M-shots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
