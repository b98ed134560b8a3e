/*
 * Robolectric runs of the privacy manager's screens with native graphics, so shot() can capture
 * the screen or a dialog. Besides the inherited members (screen, prefs, app, click, view, list,
 * settle, shot, waitFor), this file adds three helpers. rowsShown opens a list row, findFragment
 * searches nested fragment managers, and texts collects shown text. Tests go from the notice
 * buttons into dialogs, the purpose and vendor lists, a vendor's details and policy page, and the
 * audit id screen. They then check labels, ConsentState or the stored TC string.
 */
package com.selmemex.mobilesdk.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.consent3.ConsentStringParser
import com.selmemex.mobilesdk.privacy.vendors.PrivacyManagerHomeFragment
import com.selmemex.mobilesdk.privacy.vendors.VendorDetailsFragment
import com.selmemex.mobilesdk.translation.TranslationRepository
import com.selmemex.mobilesdk.ui.activity.WebViewScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The privacy manager's screens, opened as the app opens them (see PrivacyManagerTestBase). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivacyManagerScreensTest : PrivacyManagerTestBase() {

    @Test
    fun noticeListsTheConfiguredStacksAndPurposes() {
        // single fails unless exactly one fragment is visible, and that fragment must be the home
        // fragment.
        assertTrue(screen.supportFragmentManager.fragments.single { it.isVisible } is PrivacyManagerHomeFragment)
        val shown = texts(list(R.id.pmHomeRv))
        val vendorList = ConsentState.vendorList!!
        val lang = ConsentState.language
        // Walks the configured order and looks each id up in the vendor list. A stack with no
        // categories, or an entry with no translated name, is skipped through continue.
        for (entry in ConsentState.configuration!!.disclosure!!.stacksAndPurposesOrder!!) {
            val name = when (entry.type) {
                "stack" -> vendorList.stacksList!!.single { it.id == entry.id }
                    .takeIf { ConsentState.getStackCategories(it).isNotEmpty() }?.getTranslated(lang)?.name
                else -> vendorList.purposesList!!.single { it.id == entry.id }.getTranslated(lang)?.name
            } ?: continue
            assertTrue("$name on the notice: $shown", name in shown)
        }
        // Every topic flagged for the notice must show its title there too.
        val topics = TranslationRepository.findTopics(lang, ConsentState.configuration)!!.filter { it.showOnNotice == true }
        assertTrue(shown.containsAll(topics.map { it.title }))
        assertEquals("Your privacy", view<TextView>(R.id.pmTitleTv).text.toString())
        // The three buttons read in this order, so the second is accept and the third opens
        // settings.
        assertEquals(listOf("Reject all", "Accept all", "Manage settings"),
            listOf(R.id.pmFirstTv, R.id.pmSecondTv, R.id.pmThirdTv).map { view<TextView>(it).text.toString() })
        shot("notice")
    }

    @Test
    fun acceptAllFromTheButtonStoresATcStringThatGrantsTheVendors() {
        click(view(R.id.pmSecondTv))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Accept all", dialog.findViewById<TextView>(R.id.pmDialogTitleTv).text.toString())
        shot("dialog-accept-all", dialog.window!!.decorView)
        click(dialog.findViewById(R.id.pmDialogOkBtn))
        // The screen finishes on OK, but the TC string is stored later, so it is polled.
        assertTrue(screen.isFinishing)
        waitFor { prefs.getString("IABTCF_TCString", null) != null }
        val core = ConsentStringParser().parse(prefs.getString("IABTCF_TCString", null)!!).coreSegment
        val vendors = ConsentState.vendorList!!.vendorsList!!.map { it.id }
        assertTrue(vendors.isNotEmpty())
        // Every vendor in the vendor list is granted by the stored string.
        assertTrue("vendors $vendors in ${core.vendorsConsent}", core.vendorsConsent.containsAll(vendors))
        assertTrue(core.purposesConsent.contains(1))
    }

    @Test
    fun aPurposeSwitchThenSaveAndExitStoresThatChoice() {
        click(view(R.id.pmThirdTv))
        val rows = list(R.id.pmPlFirstRv)
        // Only rows attached to the list are searched, and single fails if no name, or more than
        // one, starts this way.
        val basicAds = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvGroupName).text.startsWith("Select basic ads") }
        val switch = basicAds.findViewById<SwitchCompat>(R.id.swGroup)
        // The switch is off before the click.
        assertFalse(switch.isChecked)
        shot("purposes")
        click(switch)
        assertTrue(switch.isChecked)
        // The switch changes ConsentState at once, before anything is saved.
        assertTrue(ConsentState.allowedPurposes.contains(2))

        // In settings the third button gets a new label and now saves.
        assertEquals("Save and exit", view<TextView>(R.id.pmThirdTv).text.toString())
        click(view(R.id.pmThirdTv))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Save and exit", dialog.findViewById<TextView>(R.id.pmDialogTitleTv).text.toString())
        click(dialog.findViewById(R.id.pmDialogOkBtn))
        waitFor { prefs.getString("IABTCF_TCString", null) != null }
        val core = ConsentStringParser().parse(prefs.getString("IABTCF_TCString", null)!!).coreSegment
        assertTrue(core.purposesConsent.contains(2))
        // Purpose 3 stays out, because only the switched purpose was added.
        assertFalse(core.purposesConsent.contains(3))
    }

    @Test
    fun theVendorDetailsOpenFromTheVendorList() {
        click(view(R.id.pmThirdTv))
        rowsShown("purpose-details", R.id.pmPlFirstRv, "Select basic ads")
        screen.onBackPressed()
        // Back pops the purpose details, and settle lets that finish before the vendor tab is
        // clicked.
        settle()
        click(view(R.id.pmVendorTab))
        shot("vendors")
        // The first vendor of the list; rowsShown clicks the row whose text starts with its name.
        val vendor = ConsentState.vendorList!!.vendorsList!!.first()
        rowsShown("vendor-details", R.id.pmVlRecyclerView, vendor.name!!)
        assertTrue(findFragment(VendorDetailsFragment::class.java))
        assertTrue(view<TextView>(R.id.pmVdNameTv).text.startsWith(vendor.name!!))
        // No consent has been given in this test, so the vendor's switch is off.
        assertFalse(view<SwitchCompat>(R.id.pmVdVendorConsentSwitch).isChecked)

        click(view(R.id.pmVdViewPrivacyPolicyLink))
        // The start is recorded on the application or on the activity depending on how it was
        // made, so both are checked.
        val intent = shadowOf(app).nextStartedActivity ?: shadowOf(screen).nextStartedActivity
        assertEquals(WebViewScreen::class.java.name, intent.component!!.className)
        assertEquals(vendor.policyUrl, intent.getStringExtra("privacy_url"))
        val web = Robolectric.buildActivity(WebViewScreen::class.java, intent).setup().get()
        // The WebView shadow keeps the last URL loaded, which must be the vendor's policy address.
        assertEquals(vendor.policyUrl, shadowOf(web.findViewById<android.webkit.WebView>(R.id.pmWebView)).lastLoadedUrl)
        shot("policy-web-view", web.window.decorView)
    }

    @Test
    fun theAuditIdResets() {
        click(view(R.id.pmThirdTv))
        assertEquals("Privacy information", view<TextView>(R.id.pmHsSecondNavLink).text.toString())
        click(view(R.id.pmHsSecondNavLink))
        // The secondary consent string is the audit id shown on this screen and stored as
        // LR_auditId.
        val oldId = LRPrivacyManager.getConsentStringSecondary()
        assertNotNull(oldId)
        rowsShown("privacy-information", R.id.rvManagePrivacy, "Audit ID")
        assertEquals(oldId, view<TextView>(R.id.pmAuditCodeTv).text.toString())

        click(view(R.id.pmAuditCopyTv))
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the id into the clipboard as its first item.
        assertEquals(oldId, clipboard.primaryClip!!.getItemAt(0).text.toString())

        click(view(R.id.pmAuditResetTv))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Reset audit ID", dialog.findViewById<TextView>(R.id.pmDialogTitleTv).text.toString())
        shot("dialog-reset-audit-id", dialog.window!!.decorView)
        click(dialog.findViewById(R.id.pmDialogOkBtn))
        // After OK the id changes and is stored, and the shown text follows it.
        val newId = LRPrivacyManager.getConsentStringSecondary()
        assertNotEquals(oldId, newId)
        assertEquals(newId, prefs.getString("LR_auditId", null))
        assertEquals(newId, view<TextView>(R.id.pmAuditCodeTv).text.toString())
    }

    /** Clicks the list row that starts with [name], then takes a look at what it opened. */
    private fun rowsShown(shotName: String, listId: Int, name: String) {
        val rows = list(listId)
        // first throws when no attached row has a text that starts with name.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }.first { r -> texts(r).any { it.startsWith(name) } }
        click(row)
        shot(shotName)
    }

    private fun findFragment(type: Class<*>): Boolean {
        // Recurses through each fragment's child manager, so a visible match at any depth counts.
        fun walk(fm: androidx.fragment.app.FragmentManager): Boolean =
            fm.fragments.any { (type.isInstance(it) && it.isVisible) || walk(it.childFragmentManager) }
        return walk(screen.supportFragmentManager)
    }

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        // Collects only shown, non-blank text views, depth first in child order, into the shared
        // out list.
        if (v is TextView && v.text.isNotBlank() && v.isShown) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }
}
