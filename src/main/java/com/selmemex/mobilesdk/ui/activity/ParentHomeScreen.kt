/*
 * Runs the consent manager screen. It fetches the vendor list and the configuration, and only once
 * both have arrived does it build the bottom navigation bar, style it from ConsentState and start
 * a FragNavController. That controller holds three tabs (notice, preferences and privacy
 * information), or only the last two when the notice is turned off. navState encodes the visible
 * tab and button arrangement; updateNavigationLayout swaps ConstraintSets by it and then rebinds
 * the nav links and the first and third buttons. Fragments report through the listener overrides,
 * which forward to the current PreferencesFragment and set the pending flags that back handling
 * consumes. The accept, deny and save paths each launch their SdkCore call on a main-thread
 * coroutine and finish the activity without waiting for it.
 */
package com.selmemex.mobilesdk.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import com.selmemex.mobilesdk.ConsentState
import com.selmemex.mobilesdk.Error
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.SdkCore
import com.selmemex.mobilesdk.events.LREvent
import com.selmemex.mobilesdk.lrcallbacks.LRCompletionHandlerCallback
import com.selmemex.mobilesdk.lrcallbacks.LRConfigurationCallback
import com.selmemex.mobilesdk.lrcallbacks.LRGlobalVendorListCallback
import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.ButtonConfig
import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.UiConfig
import com.selmemex.mobilesdk.model.configuration.UiConfigTypes
import com.selmemex.mobilesdk.privacymanager.HomeScreenListener
import com.selmemex.mobilesdk.privacymanager.ScreenActionListener
import com.selmemex.mobilesdk.privacymanager.dialog.ConfirmDialog
import com.selmemex.mobilesdk.privacy.vendors.PreferencesFragment
import com.selmemex.mobilesdk.privacy.vendors.PrivacyInformationFragment
import com.selmemex.mobilesdk.privacy.vendors.PrivacyManagerHomeFragment
import com.selmemex.mobilesdk.translation.TranslationRepository
import com.selmemex.mobilesdk.tcstring.publishertc.PublisherConsent
import com.selmemex.mobilesdk.util.AutoFitTextView
import com.selmemex.mobilesdk.util.logD
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.viewextensions.addRippleEffect
import com.selmemex.mobilesdk.viewextensions.addTextColorSelector
import com.selmemex.mobilesdk.viewextensions.applyCustomFont
import com.selmemex.mobilesdk.viewextensions.isDarkMode
import com.selmemex.mobilesdk.viewextensions.safeSetBackgroundColor
import com.selmemex.mobilesdk.viewextensions.safeSetShadow
import com.selmemex.mobilesdk.viewextensions.safeSetTextColor
import com.selmemex.mobilesdk.viewextensions.setStartAndEndIconRes
import com.selmemex.mobilesdk.viewextensions.underLineText
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions
import com.ncapdevi.fragnav.tabhistory.UniqueTabHistoryStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * Serves as its own root-fragment source for FragNavController and as the listener the hosted
 * fragments report to; its own onComplete override does nothing, and the save path passes a
 * separate callback instead.
 */
class ParentHomeScreen : AppCompatActivity(),
    HomeScreenListener,
    ScreenActionListener,
    FragNavController.RootFragmentListener,
    LRCompletionHandlerCallback {

    // UI-related variables
    private var fragNavController: FragNavController? = null
    /**
     * Encodes tab and button layout: 0/1 notice tab, 2/3 preferences tab, 4/5 privacy information
     * tab. Even values pair with the full constraint set and odd values with the half set. Any
     * other value makes updateNavigationLayout return without rebinding buttons.
     */
    private var navState = 0

    /**
     * True while the preferences fragment's first page has an inner page open;
     * handleBackNavigation then pops that page instead of leaving the tab, and
     * clearFirstLayerPending resets it.
     */
    private var firstLayerPending = false
    /**
     * Same as firstLayerPending for the preferences fragment's second page, popped through
     * popVendorsPage.
     */
    private var secondLayerPending = false

    /**
     * Whether deny-all is offered on the notice tab; taken from configuration and kept true when
     * the setting is absent. It chooses between navState 0 and 1.
     */
    private var rejectAllFirstLayerVisible = true
    /**
     * Whether deny-all is offered on the preferences and privacy information tabs, choosing
     * between 2 and 3 or 4 and 5; with two tabs it also sets the starting state.
     */
    private var rejectAllSecondLayerVisible = true

    /**
     * Visibility of the back-to-notice link on the preferences tab; it is also restored from this
     * flag after an inner page has been popped.
     */
    private var backToNoticeVisible = true

    /**
     * Both sets are filled from layout resources in setupConstraintSets and applied to the
     * navigation bar, the full one for even navState values and the half one for odd ones.
     */
    private val fullStateConstraints: ConstraintSet = ConstraintSet()
    private val halfStateConstraints: ConstraintSet = ConstraintSet()

    /**
     * Set by the header close button. saveConsentAndFinish checks it before saveAndExitPending, so
     * a close-button save reports EXIT_BUTTON_CLICKED rather than the save-and-exit event.
     */
    private var exitPending = false
    /**
     * Set on each save path that goes through showSaveAndExitDialog, whether or not the dialog is
     * shown.
     */
    private var saveAndExitPending = false

    /**
     * Each flag turns true when its button first reports a fitted size. From the moment all three
     * are true, every further report runs syncButtonTextSizes again.
     */
    private var denyAllReady = false
    private var acceptAllReady = false
    private var saveAndExitReady = false

    // number of tabs, by default we have 3 tabs, if notice box is false, we will have 2 tabs.
    private var hasThreeTabs = true
    // The logo download, cancelled when the screen is destroyed.
    private var logoJob: Job? = null

    /**
     * Finds the smallest pixel text size among the three bottom buttons and applies it to all of
     * them, so labels of different lengths still match. For example, sizes 42, 36 and 40 give 36
     * for each. The first three lookups are non-null, so all three views must exist in the layout.
     */
    private fun syncButtonTextSizes() {
        // Get smallest size
        val smallestSize = listOf(
            findViewById<AutoFitTextView>(R.id.pmFirstTv).textSize,
            findViewById<AutoFitTextView>(R.id.pmSecondTv).textSize,
            findViewById<AutoFitTextView>(R.id.pmThirdTv).textSize
        ).minOrNull()!!

        // Apply smallest to all
        findViewById<AutoFitTextView?>(R.id.pmFirstTv)?.applyTextSize(smallestSize)
        findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.applyTextSize(smallestSize)
        findViewById<AutoFitTextView?>(R.id.pmThirdTv)?.applyTextSize(smallestSize)
    }

    /**
     * Null or blank counts as dark. For example, #ffffff gives 255 and is light, while the default
     * header #4a4949 gives (74·299 + 73·587 + 73·114) / 1000 = 73 and is dark. An unparsable
     * string throws IllegalArgumentException from Color.parseColor, so both callers guard against
     * it.
     */
    private fun isLightColor(colorString: String?): Boolean {
        if (colorString.isNullOrBlank()) return false
        val color = Color.parseColor(colorString)
        // Perceived brightness (ITU-R BT.601 weights); true for bright colors
        return (Color.red(color) * 299 +
            Color.green(color) * 587 +
            Color.blue(color) * 114) / 1000 >= 128
    }

    /**
     * Must run before setupClickListeners, because that applies these sets through
     * updateNavigationLayout.
     */
    private fun setupConstraintSets() {
        fullStateConstraints.clone(this, R.layout.lr_privacy_manager_bottom_parent_full_state)
        halfStateConstraints.clone(this, R.layout.lr_privacy_manager_bottom_parent_half_state)
    }

    /**
     * Chooses the starting navState: with three tabs it starts on the notice layout (0 or 1 by the
     * first-layer deny flag), with two on the preferences layout (2 or 3 by the second-layer
     * flag). It then lays out the bar, binds the accept and close buttons and registers the fit
     * listeners that trigger text-size syncing.
     */
    private fun setupClickListeners() {
        if (hasThreeTabs) {
            // By default, we have 3 tabs, the first one is notice, the second one is manage preferences, the third one is privacy information
            navState = if (rejectAllFirstLayerVisible) 0 else 1
        } else {
            // If noticeBox is false, we have 2 tabs, the first one is manage preferences, the second one is privacy information
            navState = if (rejectAllSecondLayerVisible) 2 else 3
        }

        // Rebinds the buttons for the state just chosen; updateBottomButtons does nothing while
        // langLocalization is null.
        updateNavigationLayout()

        // the second button is always accept all
        val tTv = findViewById<AutoFitTextView?>(R.id.pmSecondTv)
        // Bound once here and never rebound by updateBottomButtons, so the middle button is
        // accept-all in every navState.
        tTv?.setOnClickListener {
            showAcceptAllDialog()
        }

        val exitIv = findViewById<ImageView?>(R.id.pmHeaderCloseIv)
        // The flag stays set if the save-and-exit dialog is then cancelled, so a later save still
        // reports the exit event.
        exitIv?.setOnClickListener {
            exitPending = true
            showSaveAndExitDialog()
        }

        val vTv = findViewById<AutoFitTextView?>(R.id.pmFirstTv)
        val sTv = findViewById<AutoFitTextView?>(R.id.pmSecondTv)
        val fTv = findViewById<AutoFitTextView?>(R.id.pmThirdTv)

        // once all three buttons have fitted their text, give them the same size
        if (sTv != null) {
            // Each button sets its own ready flag; whichever of the three reports last triggers
            // the first size sync.
            sTv.setNotifyListener {
                acceptAllReady = true
                if (denyAllReady && acceptAllReady && saveAndExitReady)
                    syncButtonTextSizes()
            }
        }

        if (vTv != null) {
            vTv.setNotifyListener {
                denyAllReady = true
                if (denyAllReady && acceptAllReady && saveAndExitReady)
                    syncButtonTextSizes()
            }
        }

        if (fTv != null) {
            fTv.setNotifyListener {
                saveAndExitReady = true
                if (denyAllReady && acceptAllReady && saveAndExitReady)
                    syncButtonTextSizes()
            }
        }
    }

    /**
     * Styles the header, navigation bar and bottom buttons from ConsentState.uiConfig, then
     * applies fonts from the global UI config and the accept-all label from the localization. Each
     * block is skipped when its source is null. Colors go through the safe* view helpers, and
     * status-bar color errors are only logged.
     */
    private fun applyUiConfig() {
        // Configuration should be loaded.
        val uiConfig = ConsentState.uiConfig
        if (uiConfig != null) {

            val exitIv = findViewById<ImageView?>(R.id.pmHeaderCloseIv)
            // INVISIBLE rather than GONE keeps the icon's space in the header when the close
            // button is off.
            exitIv?.visibility = if (
                ConsentState.configuration?.uiConfig?.globalUiConfig?.headerShowCloseBtn == true
            ) View.VISIBLE else View.INVISIBLE

            // A light header gets the dark close icon; runCatching turns an unparsable color into
            // false, which keeps the default icon.
            if (runCatching { isLightColor(uiConfig.headerColor) }.getOrDefault(false))
                exitIv?.setImageResource(R.drawable.lr_privacy_manager_ic_close_24px_dark)

            // check headerShowLogo, if true, then show the logo.
            val showLogo = ConsentState.configuration?.uiConfig?.globalUiConfig?.headerShowLogo
            if (showLogo == true) {
                findViewById<ImageView?>(R.id.pmHeaderLogoIv)?.visibility = View.VISIBLE
                // The logo is downloaded on the IO dispatcher and set on the main thread; a failed
                // download is only logged (LogoLoader).
                logoJob = CoroutineScope(Dispatchers.Main).launch {
                    loadLogo(uiConfig, this@ParentHomeScreen)
                }
            }

            findViewById<ConstraintLayout?>(R.id.pmHsParentLayout)?.safeSetBackgroundColor(
                uiConfig.backgroundColor
            )
            findViewById<View?>(R.id.clHomeScreenNavigation)?.safeSetBackgroundColor(
                uiConfig.backgroundColor
            )
            findViewById<View?>(R.id.pmHsHeaderLayout)?.safeSetBackgroundColor(uiConfig.headerColor)

            findViewById<TextView?>(R.id.pmHsFirstNavLink)?.addTextColorSelector(uiConfig.navigationLinkFontColor)
            findViewById<TextView?>(R.id.pmHsSecondNavLink)?.addTextColorSelector(uiConfig.navigationLinkFontColor)

            // statusBarColor and navigationBarColor exist from API 21 on. Both bars take the
            // header color. A light header assigns SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which replaces
            // the decor view's other visibility flags rather than adding to them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (!uiConfig.headerColor.isNullOrBlank()) {
                        window?.statusBarColor = Color.parseColor(uiConfig.headerColor)
                        window?.navigationBarColor = Color.parseColor(uiConfig.headerColor)
                    }
                    if (isLightColor(uiConfig.headerColor))
                        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } catch (e: IllegalArgumentException) {
                    logD("Status bar color error: $e")
                } catch (e: NullPointerException) {
                    logD("Status bar color null: $e")
                }
            }

            findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.safeSetTextColor(uiConfig.acceptButton?.textColor)
            // The accept button's shape is styled only here, once; the first and third buttons are
            // restyled on every navState change.
            styleAcceptButton(findViewById<AutoFitTextView>(R.id.pmSecondTv))
            findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.addRippleEffect(uiConfig.acceptButton?.textColor)

            findViewById<AutoFitTextView?>(R.id.pmThirdTv)?.addRippleEffect(uiConfig.saveAndExitButton?.textColor)
            findViewById<AutoFitTextView?>(R.id.pmFirstTv)?.addRippleEffect(uiConfig.denyButton?.textColor)

            // apply accept all button custom properties
            uiConfig.acceptButton?.showShadow?.let { hasShadow ->
                findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.safeSetShadow(hasShadow)
            }

            // apply deny all button custom properties
            uiConfig.denyButton?.showShadow?.let { hasShadow ->
                findViewById<AutoFitTextView?>(R.id.pmFirstTv)?.safeSetShadow(hasShadow)
            }

            // apply save and exit button custom properties
            uiConfig.saveAndExitButton?.showShadow?.let { hasShadow ->
                findViewById<AutoFitTextView?>(R.id.pmThirdTv)?.safeSetShadow(hasShadow)
            }
        }

        // apply custom fonts
        ConsentState.configuration?.uiConfig?.globalUiConfig?.let { globalUiConfig ->

            findViewById<TextView?>(R.id.pmHsFirstNavLink)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidBoldFontName)
            findViewById<TextView?>(R.id.pmHsSecondNavLink)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidBoldFontName)

            findViewById<AutoFitTextView?>(R.id.pmFirstTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
            findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
            findViewById<AutoFitTextView?>(R.id.pmThirdTv)?.applyCustomFont(globalUiConfig.androidCustomFont?.androidSemiBoldFontName)
        }

        // apply custom localization.
        val locLang = ConsentState.langLocalization
        // Only the accept label is set here; the first and third button labels come from
        // updateBottomButtons, which initUi has already run through setupClickListeners.
        if (locLang != null) {
            findViewById<AutoFitTextView?>(R.id.pmSecondTv)?.text =
                locLang.acceptAll
        }
    }

    /**
     * Creates the tab controller over pmHsHomeContainer with this activity as the root-fragment
     * source, so hasThreeTabs must be final before this runs. UniqueTabHistoryStrategy sends
     * history-driven tab switches back through the same controller. initialize(0, …) opens tab 0,
     * which is the notice with three tabs and preferences with two, and restores from
     * savedInstanceState when one is given.
     */
    private fun setupNavController(savedInstanceState: Bundle?) {
        // Initialize and set up navigation controller
        val frgController = FragNavController(
            supportFragmentManager, R.id.pmHsHomeContainer
        )
        fragNavController = frgController
        frgController.apply {
            rootFragmentListener = this@ParentHomeScreen

            val animBuilder = FragNavTransactionOptions.newBuilder()
            val defAnim = animBuilder.build()
            defaultTransactionOptions = defAnim
            fragmentHideStrategy = 2

            val switchController = object : FragNavSwitchController {
                override fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?) {
                    fragNavController?.switchTab(index)
                }
            }
            navigationStrategy = UniqueTabHistoryStrategy(switchController)
        }
        fragNavController?.initialize(0, savedInstanceState)
    }

    /**
     * Recolors the button's GradientDrawable background. Fill and 1-pixel stroke change only when
     * the config gives a non-blank color. The corner radius uses the rounded resource only for an
     * exact "rounded" and the none resource for anything else, including null. An unparsable color
     * skips the rest of the shape steps, but the text color after the try still applies. A
     * background that is not a GradientDrawable leaves only the text color changed.
     */
    private fun styleSaveAndExitButton(view: TextView) {
        val shape = view.background.current as? GradientDrawable

        try {
            if (!ConsentState.uiConfig?.saveAndExitButton?.bgColor.isNullOrBlank())
                shape?.setColor(Color.parseColor(ConsentState.uiConfig?.saveAndExitButton?.bgColor))

            // Apply border color
            if (!ConsentState.uiConfig?.saveAndExitButton?.strokeColor.isNullOrBlank())
                shape?.setStroke(1, Color.parseColor(ConsentState.uiConfig?.saveAndExitButton?.strokeColor))

            // Apply corner radius based on the border shape
            shape?.cornerRadius =
                if (ConsentState.uiConfig?.saveAndExitButton?.borderShape == "rounded") resources.getInteger(
                    R.integer.btn_corner_radius
                ).toFloat()
                else resources.getInteger(R.integer.btn_corner_radius_none).toFloat()

        } catch (e: IllegalArgumentException) {
            logD("Save and exit btn color error: $e")
        } catch (e: Exception) {
            logE("Error occurred during setting save and exit button.")
        }
        view.safeSetTextColor(ConsentState.uiConfig?.saveAndExitButton?.textColor)
    }

    /**
     * A fresh list is built on each call and getRootFragment indexes into it. The order must
     * therefore match the switchTab indices used elsewhere: with three tabs 0 is notice, 1
     * preferences and 2 privacy information; with two tabs each shifts down by one.
     */
    private fun createTabFragments(): List<Fragment> {
        return if (hasThreeTabs) {
            mutableListOf(
                PrivacyManagerHomeFragment(),
                PreferencesFragment(),
                PrivacyInformationFragment()
            )
        } else {
            mutableListOf(
                PreferencesFragment(),
                PrivacyInformationFragment()
            )
        }
    }

    /**
     * ------------------------------------------------------------------
     * Navigation & bottom UI state
     * ------------------------------------------------------------------
     */
    private fun updateNavigationLayout() {
        // Animates the bar between the full and half constraint sets chosen by navState parity,
        // then rebinds the buttons.
        val homeScreenNav = findViewById<View?>(R.id.clHomeScreenNavigation) as? ConstraintLayout

        // Apply transition for layout change animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // beginDelayedTransition has to come before applyTo so that the constraint change is
            // captured and animated.
            TransitionManager.beginDelayedTransition(homeScreenNav)
        }

        when (navState) {
            0, 2, 4 -> fullStateConstraints.applyTo(homeScreenNav)
            1, 3, 5 -> halfStateConstraints.applyTo(homeScreenNav)
            else -> return
        }
        // update buttons based on navState.
        updateBottomButtons()
    }

    /**
     * Rebinds the two nav links and the first and third buttons for navState. When the tab's deny
     * flag is set (the first-layer flag for 0/1, the second-layer flag otherwise), deny-all goes
     * on the first button and the tab's action on the third. Otherwise that action moves to the
     * first button and the third is not touched here. The whole method is skipped without
     * localization.
     */
    private fun updateBottomButtons() {
        val langLocalization = ConsentState.langLocalization ?: return

        when (navState) {
            0, 1 -> {
                findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility = View.INVISIBLE

                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.underLineText(langLocalization.manageVendors)
                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.setStartAndEndIconRes(R.drawable.ic_34, 0)

                // On the notice layout this link opens the preferences tab on its second page,
                // through openPrivacyInfo.
                findViewById<TextView?>(R.id.pmHsSecondNavLink)?.setOnClickListener {
                    openPrivacyInfo()
                }
                applyNavLinkTint(R.id.pmHsSecondNavLink)

                if (rejectAllFirstLayerVisible) {
                    // show deny all button on the left side
                    findViewById<TextView?>(R.id.pmFirstTv)?.text = langLocalization.denyAll
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showDenyAllDialog()
                    }
                    styleDenyButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))

                    // show manage settings button on the right side
                    findViewById<TextView?>(R.id.pmThirdTv)?.text =
                        langLocalization.manageSettings
                    findViewById<TextView?>(R.id.pmThirdTv)?.setOnClickListener {
                        // Manage settings opens the preferences tab on its first page, through
                        // showNoticeTab.
                        showNoticeTab()
                    }
                    styleManageSettingsButton(findViewById<AutoFitTextView>(R.id.pmThirdTv))

                } else {
                    // show manage settings button on the left side
                    findViewById<TextView?>(R.id.pmFirstTv)?.text =
                        langLocalization.manageSettings
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showNoticeTab()
                    }
                    styleManageSettingsButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))

                }
            }

            2, 3 -> {
                // back to notice link
                findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility =
                    if (backToNoticeVisible) View.VISIBLE else View.INVISIBLE
                findViewById<TextView?>(R.id.pmHsFirstNavLink)
                    ?.underLineText(langLocalization.backToNotice)
                findViewById<TextView?>(R.id.pmHsFirstNavLink)
                    ?.setStartAndEndIconRes(R.drawable.lr_privacy_manager_ic_arrow_left, 0)
                applyNavLinkTint(R.id.pmHsFirstNavLink)

                // Shares the system back key's handling, so any open inner page is popped before
                // the tab is left.
                findViewById<TextView?>(R.id.pmHsFirstNavLink)?.setOnClickListener { onBackPressed() }

                // privacy information link
                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.underLineText(langLocalization.privacyInformation)
                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.setStartAndEndIconRes(R.drawable.ic_33, 0)

                findViewById<TextView?>(R.id.pmHsSecondNavLink)?.setOnClickListener {
                    // Opens the privacy information tab, through showFirstTab.
                    showFirstTab()
                }
                applyNavLinkTint(R.id.pmHsSecondNavLink)

                if (rejectAllSecondLayerVisible) {
                    // show deny all button on the left side
                    findViewById<TextView?>(R.id.pmFirstTv)?.text = langLocalization.denyAll
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showDenyAllDialog()
                    }

                    styleDenyButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))

                    // show save and exit button on the right side
                    findViewById<TextView?>(R.id.pmThirdTv)?.text =
                        langLocalization.saveAndExit
                    findViewById<TextView?>(R.id.pmThirdTv)?.setOnClickListener {
                        showSaveAndExitDialog()
                    }
                    styleSaveAndExitButton(findViewById<AutoFitTextView>(R.id.pmThirdTv))

                } else {
                    // show save and exit button on the left side
                    findViewById<TextView?>(R.id.pmFirstTv)?.text =
                        ConsentState.langLocalization?.saveAndExit
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showSaveAndExitDialog()
                    }

                    styleSaveAndExitButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))
                }
            }

            4, 5 -> {
                findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility = View.INVISIBLE

                // manage settings link
                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.underLineText(langLocalization.manageSettings)
                findViewById<TextView?>(R.id.pmHsSecondNavLink)
                    ?.setStartAndEndIconRes(R.drawable.ic_35, 0)

                // From privacy information, this link returns to the preferences tab's first page.
                findViewById<TextView?>(R.id.pmHsSecondNavLink)?.setOnClickListener {
                    showNoticeTab()
                }
                applyNavLinkTint(R.id.pmHsSecondNavLink)

                if (rejectAllSecondLayerVisible) {
                    // deny all button stays on the left
                    findViewById<TextView?>(R.id.pmFirstTv)?.text = langLocalization.denyAll
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showDenyAllDialog()
                    }
                    styleDenyButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))

                    // save and exit stays on the right
                    findViewById<TextView?>(R.id.pmThirdTv)?.text =
                        langLocalization.saveAndExit
                    findViewById<TextView?>(R.id.pmThirdTv)?.setOnClickListener {
                        showSaveAndExitDialog()
                    }
                    styleSaveAndExitButton(findViewById<AutoFitTextView>(R.id.pmThirdTv))

                } else {
                    // save and exit on the left
                    findViewById<TextView?>(R.id.pmFirstTv)?.text =
                        langLocalization.saveAndExit
                    findViewById<TextView?>(R.id.pmFirstTv)?.setOnClickListener {
                        showSaveAndExitDialog()
                    }
                    styleSaveAndExitButton(findViewById<AutoFitTextView>(R.id.pmFirstTv))

                }
            }
        }
    }

    /**
     * Tints the link's start compound drawable (index 0, the slot setStartAndEndIconRes fills)
     * with the configured link color. A blank color skips tinting, and an unparsable one is only
     * logged. The view is looked up as non-null here.
     */
    private fun applyNavLinkTint(viewId: Int) {
        if (!ConsentState.uiConfig?.navigationLinkFontColor.isNullOrBlank()) {
            val link = findViewById<TextView>(viewId)
            val drawable =
                DrawableCompat.wrap(link.compoundDrawables[0])
            try {
                DrawableCompat.setTint(
                    drawable,
                    Color.parseColor(ConsentState.uiConfig?.navigationLinkFontColor)
                )
            } catch (e: IllegalArgumentException) {
                logD("Navigation link color error: $e")
            }
        }
    }

    /**
     * Same shape styling as styleSaveAndExitButton, driven by the denyButton settings.
     */
    private fun styleDenyButton(view: TextView) {
        val shape = view.background.current as? GradientDrawable
        try {
            if (!ConsentState.uiConfig?.denyButton?.bgColor.isNullOrBlank())
                shape?.setColor(Color.parseColor(ConsentState.uiConfig?.denyButton?.bgColor))

            if (!ConsentState.uiConfig?.denyButton?.strokeColor.isNullOrBlank())
                shape?.setStroke(1, Color.parseColor(ConsentState.uiConfig?.denyButton?.strokeColor))

            shape?.cornerRadius =
                if (ConsentState.uiConfig?.denyButton?.borderShape == "rounded") resources.getInteger(
                    R.integer.btn_corner_radius
                ).toFloat()
                else resources.getInteger(R.integer.btn_corner_radius_none).toFloat()
        } catch (e: IllegalArgumentException) {
            logD("Deny btn color error: $e")
        } catch (e: Exception) {
            logE("Error occurred during setting deny button.")
        }
        view.safeSetTextColor(ConsentState.uiConfig?.denyButton?.textColor)
    }

    /**
     * Same shape styling with the acceptButton settings but without text color; applyUiConfig sets
     * that color before calling this.
     */
    private fun styleAcceptButton(view: TextView) {
        val shape = view.background.current as? GradientDrawable

        try {
            if (!ConsentState.uiConfig?.acceptButton?.bgColor.isNullOrBlank())
                shape?.setColor(Color.parseColor(ConsentState.uiConfig?.acceptButton?.bgColor))

            if (!ConsentState.uiConfig?.acceptButton?.strokeColor.isNullOrBlank())
                shape?.setStroke(1, Color.parseColor(ConsentState.uiConfig?.acceptButton?.strokeColor))

            shape?.cornerRadius = if (ConsentState.uiConfig?.acceptButton?.borderShape == "rounded") resources
                .getInteger(R.integer.btn_corner_radius).toFloat()
            else resources.getInteger(R.integer.btn_corner_radius_none)
                .toFloat()
        } catch (e: IllegalArgumentException) {
            logD("Accept all btn color error: $e")
        } catch (e: Exception) {
            logE("Error occurred during setting accept button.")
        }
    }

    /**
     * ------------------------------------------------------------------
     * Navigation layer Actions
     * ------------------------------------------------------------------
     */
    private fun openPrivacyInfo() {
        // switch to the manage preferences tab
        if (hasThreeTabs) {
            // Opens the preferences tab (index 1 of three, 0 of two) and then its second page;
            // navState becomes 2, or 3 when second-layer deny-all is hidden.
            fragNavController?.switchTab(1)
        } else {
            fragNavController?.switchTab(0)
        }

        // The page is selected 10 ms later in a separate main-thread coroutine, after this method
        // has returned; showNoticeTab selects straight after switchTab instead. If the current
        // fragment is not a PreferencesFragment by then, nothing happens.
        CoroutineScope(Dispatchers.Main).launch {
            delay(10)
            // selecting the index to open it directly.
            val b = fragNavController?.currentFrag as? PreferencesFragment
            b?.setCurrentPage(1)
        }
        navState = if (!rejectAllSecondLayerVisible) 3 else 2

        updateNavigationLayout()
    }

    /**
     * Opens the preferences tab and selects its first page at once, then moves to navState 2, or 3
     * when second-layer deny-all is hidden.
     */
    private fun showNoticeTab() {
        if (hasThreeTabs) {
            fragNavController?.switchTab(1)
        } else {
            // index 0 is our manage preferences fragment.
            fragNavController?.switchTab(0)
        }

        // select the first page of the preferences tab
        val b = fragNavController?.currentFrag as? PreferencesFragment
        b?.setCurrentPage(0)
        navState = if (!rejectAllSecondLayerVisible) 3 else 2
        updateNavigationLayout()
    }

    /**
     * The privacy information tab is the last one with either tab count; navState becomes 4, or 5
     * without second-layer deny-all.
     */
    private fun showFirstTab() {
        // show the privacy information tab and change navigation layout accordingly.
        if (hasThreeTabs) {
            fragNavController?.switchTab(2)
        } else {
            fragNavController?.switchTab(1)
        }
        navState = if (rejectAllSecondLayerVisible) 4 else 5
        updateNavigationLayout()
    }

    /**
     * Pops the current tab's stack, and opens the save-and-exit flow when nothing can be popped.
     * In both cases navState is then recomputed from the type of the current fragment; an
     * unmatched type keeps the previous navState before the layout refresh.
     */
    private fun handleFinalBack() {
        fragNavController?.let {
            if (!it.popFragment()) {
                showSaveAndExitDialog()
            }
        }

        val currentFragment = fragNavController?.currentFrag
        when (currentFragment) {
            is PrivacyManagerHomeFragment ->
                navState = if (rejectAllFirstLayerVisible) 0 else 1

            is PreferencesFragment ->
                navState = if (rejectAllSecondLayerVisible) 2 else 3

            is PrivacyInformationFragment ->
                navState = if (rejectAllSecondLayerVisible) 4 else 5
        }

        updateNavigationLayout()
    }

    // Downloads and decodes an image from the given URL.
    private fun downloadBitmap(url: String): Bitmap {
        // Blocks while reading, so it must be called off the main thread. The stream is closed
        // after decoding.
        // The app's hosts are reached through the jaldavia.server setting, as in ApiServices.
        val server = System.getProperty("jaldavia.server")?.trimEnd('/')
        val target = if (server.isNullOrEmpty()) url else url.replaceFirst(Regex("^https?://"), "$server/")
        val connection = URL(target).openStream()
        // use closes the stream even when decoding throws.
        return connection.use { BitmapFactory.decodeStream(it) }
    }

    /**
     * Launches denyAll in a standalone main-thread scope and finishes at once; the scope is not
     * tied to the activity, so finishing does not cancel the call.
     */
    private fun denyAllAndFinish() {
        // rejectConsents
        CoroutineScope(Dispatchers.Main).launch {
            SdkCore.denyAll(this@ParentHomeScreen, EventOrigin.MANAGER)
        }
        finish()
    }

    /**
     * Same pattern as denyAllAndFinish: acceptAll runs in its own scope while the activity
     * finishes.
     */
    private fun acceptAllAndFinish() {
        // acceptConsents
        CoroutineScope(Dispatchers.Main).launch {
            SdkCore.acceptAll(this@ParentHomeScreen, EventOrigin.MANAGER)
        }
        finish()
    }

    override fun onComplete(success: Boolean, error: Error?) {
        // nothing to do here, the operations are handled in the coroutines.
    }

    /**
     * Picks darkMode or normalMode and fills every null or empty color with a default: dark mode
     * gets a black background and white paragraph text, normal mode white and grey.
     * Whitespace-only values count as present. Missing buttons come from the ButtonConfig defaults
     * for the same mode, and the logo URL falls back to a fixed default. The chosen mode must be
     * present, since !! throws when it or uiConfigTypes is null.
     */
    private fun buildUiConfig(
        isDarkMode: Boolean,
        uiConfigTypes: UiConfigTypes?
    ): UiConfig {
        val ui = (if (isDarkMode) uiConfigTypes?.darkMode else uiConfigTypes?.normalMode)!!

        val logoUrl = if (isDarkMode) uiConfigTypes?.darkMode?.headerLogoUrl else
            uiConfigTypes?.normalMode?.headerLogoUrl

        return UiConfig(
            isDarkMode,

            ui.backgroundColor.orEmpty().ifEmpty {
                if (isDarkMode) "#000000" else "#ffffff"
            },
            ui.headerColor.orEmpty().ifEmpty { "#4a4949" },
            ui.tabTitleFontColor.orEmpty().ifEmpty { "#73c06b" },
            ui.paragraphFontColor.orEmpty().ifEmpty {
                if (isDarkMode) "#ffffff" else "#737373"
            },
            ui.accentFontColor.orEmpty().ifEmpty { "#ff8b00" },
            ui.navigationLinkFontColor.orEmpty().ifEmpty { "#ff8b00" },

            ui.acceptButton ?: ButtonConfig.DefaultButton.getAcceptButton(isDarkMode),
            ui.saveAndExitButton ?: ButtonConfig.DefaultButton.getSaveAndExitButton(isDarkMode),
            ui.denyButton ?: ButtonConfig.DefaultButton.getDenyButton(isDarkMode),
            ui.manageSettingsBtn ?: ButtonConfig.DefaultButton.getManageSettingsButton(isDarkMode),

            logoUrl.orEmpty().ifEmpty { "https://logo.example/white-Logo.png" },
            ""
        )
    }

    /**
     * Like the other button stylers, and also sets the shadow, which is off when the config leaves
     * it unset.
     */
    private fun styleManageSettingsButton(view: TextView) {
        val shape = view.background.current as? GradientDrawable
        try {
            if (!ConsentState.uiConfig?.manageSettingsBtn?.bgColor.isNullOrBlank())
                shape?.setColor(Color.parseColor(ConsentState.uiConfig?.manageSettingsBtn?.bgColor))

            if (!ConsentState.uiConfig?.manageSettingsBtn?.strokeColor.isNullOrBlank())
                shape?.setStroke(1, Color.parseColor(ConsentState.uiConfig?.manageSettingsBtn?.strokeColor))

            shape?.cornerRadius =
                if (ConsentState.uiConfig?.manageSettingsBtn?.borderShape == "rounded") resources.getInteger(
                    R.integer.btn_corner_radius
                ).toFloat()
                else resources.getInteger(R.integer.btn_corner_radius_none).toFloat()
        } catch (e: IllegalArgumentException) {
            logD("Save and exit btn color error: $e")
        } catch (e: Exception) {
            logE("Error occurred during setting manage settings button.")
        }
        view.safeSetShadow(
            ConsentState.uiConfig?.manageSettingsBtn?.showShadow ?: false
        )
        view.safeSetTextColor(ConsentState.uiConfig?.manageSettingsBtn?.textColor)
    }

    /**
     * When denyAllDialogEnabled is unset or false the denial runs directly; otherwise a
     * confirmation dialog runs it on confirm. With the dialog enabled but langLocalization null,
     * nothing happens.
     */
    private fun showDenyAllDialog() {
        val enabled =
            ConsentState.configuration?.uiConfig?.globalUiConfig?.denyAllDialogEnabled ?: false

        if (!enabled) {
            denyAllAndFinish()
            return
        }

        // otherwise ask for confirmation first
        ConsentState.langLocalization?.let { t ->
            val dialog = ConfirmDialog(
                this,
                t.denyAll ?: "",
                t.denyAllDescription ?: "",
                t.deny ?: "",
                t.cancel ?: "",
                object : ConfirmDialog.ConfirmListener {
                    override fun onConfirm() = denyAllAndFinish()
                }
            )
            dialog.show()
        }
    }

    /**
     * Same flow as showDenyAllDialog, using acceptAllDialogEnabled and the accept texts.
     */
    private fun showAcceptAllDialog() {
        val enabled =
            ConsentState.configuration?.uiConfig?.globalUiConfig?.acceptAllDialogEnabled ?: false

        if (!enabled) {
            acceptAllAndFinish()
            return
        }

        // otherwise ask for confirmation first
        ConsentState.langLocalization?.let { t ->
            val dialog = ConfirmDialog(
                this,
                t.acceptAll ?: "",
                t.acceptAllDescription ?: "",
                t.accept ?: "",
                t.cancel ?: "",
                object : ConfirmDialog.ConfirmListener {
                    override fun onConfirm() = acceptAllAndFinish()
                }
            )
            dialog.show()
        }
    }

    /**
     * Without the dialog setting, it saves and finishes at once. Unlike the deny and accept
     * dialogs, this one is shown even without localization, because missing texts become empty
     * strings.
     */
    private fun showSaveAndExitDialog() {
        val enabled =
            ConsentState.configuration?.uiConfig?.globalUiConfig?.saveAndExitDialogEnabled ?: false

        if (!enabled) {
            saveAndExitPending = true
            saveConsentAndFinish()
            return
        }

        val title = ConsentState.langLocalization?.exitButtonBoxTitle.orEmpty()
        val sub = ConsentState.langLocalization?.exitButtonBoxDescription.orEmpty()
        val positive = ConsentState.langLocalization?.ok.orEmpty()
        val negative = ConsentState.langLocalization?.cancel.orEmpty()

        ConfirmDialog(
            this,
            title,
            sub,
            positive,
            negative,
            object : ConfirmDialog.ConfirmListener {
                // Confirming marks the SDK inactive before the save; cancelling does nothing, so
                // an exitPending set by the close button stays set.
                override fun onConfirm() {
                    SdkCore.setActive(false)
                    saveAndExitPending = true
                    saveConsentAndFinish()
                }
            }
        ).show()
    }

    /**
     * Takes a snapshot of the selections held in ConsentState, together with the publisher
     * transparency values, into ConsentData. It sends the data through giveConsent on a standalone
     * main-thread coroutine and finishes the activity straight away.
     */
    private fun saveConsentAndFinish() {
        // Create consent data object with all relevant preferences
        val publisherConsent = PublisherConsent(
            ConsentState.transparencyConsent,
            ConsentState.publisherTransparencyFlag
        )

        val consentData = ConsentData(
            ConsentState.allowedSpecialFeatures,
            ConsentState.allowedPurposes,
            ConsentState.allowedLegIntPurposes,
            ConsentState.allowedVendors,
            ConsentState.allowedVendorLegInts,
            publisherConsent
        )

        CoroutineScope(Dispatchers.Main).launch {
            SdkCore.giveConsent(
                object : LRCompletionHandlerCallback {
                    // Reports at most one of the two exit events, then USER_ACTION_COMPLETE every
                    // time, whatever the success flag and error are.
                    override fun onComplete(success: Boolean, error: Error?) {
                        // report which exit action triggered the save
                        if (exitPending) {
                            SdkCore.handleEvent(LREvent.EXIT_BUTTON_CLICKED)
                        } else if (saveAndExitPending) {
                            SdkCore.handleEvent(LREvent.SAVE_AND_EXIT_BUTTON_CLICKED)
                        }

                        SdkCore.handleEvent(LREvent.USER_ACTION_COMPLETE)
                    }
                },
                consentData, EventOrigin.MANAGER
            )
        }

        // finish without waiting for the save to complete.
        finish()
    }

    /**
     * FragNavController calls this per tab index; the index must be below numberOfRootFragments,
     * or the list lookup throws.
     */
    override fun getRootFragment(index: Int): Fragment {
        val fragmentList = createTabFragments()
        return fragmentList[index]
    }

    // forward state changes to the preferences fragment
    override fun onFragmentStateChanged(state: Boolean) {
        // Like the other forwarding methods below, this does nothing unless the current tab is the
        // PreferencesFragment.
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.moveIndicatorToTab(state)
    }

    // forward purposeId change
    fun onPurposeIdChanged(id: Int?) {
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyPurposeSelection(id)
    }

    /**
     * Marks an inner page as open on the first preferences page and hides back-to-notice until
     * handleBackNavigation pops that page; id, type and position go to the fragment.
     */
    override fun onFirstLayerPageChanged(id: Int, type: Int, position: Int) {
        firstLayerPending = true
        findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility = View.INVISIBLE

        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyOrQueueDetails(id, type, position)
    }

    /**
     * Second-page counterpart of onFirstLayerPageChanged; popVendorsPage later undoes it on back.
     */
    override fun onSecondLayerPageChanged(id: Int, position: Int) {
        secondLayerPending = true
        findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility = View.INVISIBLE

        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.updateSelection(id, position)
    }

    /**
     * Cancels only the logo job; the consent coroutines run in separate scopes and keep going
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        logoJob?.cancel()
        super.onDestroy()
    }

    /**
     * Sends the system back key through the layered back handling instead of the default finish.
     */
    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * Switches to the preferences tab's first page before reading currentFrag, then marks the
     * first layer pending so that back pops the detail page.
     */
    override fun onPreferenceSelected(id: Int, type: Int, position: Int) {
        findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility = View.INVISIBLE
        showNoticeTab()
        // when user updates the first layer, then trigger it here
        firstLayerPending = true
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyOrQueueDetails(id, type, position)
    }

    fun onVendorIdChanged(newId: Int?) {
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyVendorSelection(newId)
    }

    fun onPurposeRangeChanged(oldPos: Int?, newPos: Int?) {
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyPurposeSelectionRange(oldPos, newPos)
    }

    fun onVendorRangeChanged(oldPos: Int?, newPos: Int?) {
        val fragment = fragNavController?.currentFrag as? PreferencesFragment
        fragment?.applyVendorSelectionRange(oldPos, newPos)
    }

    /**
     * Only the content view is set here; the rest of the UI waits for both fetches in
     * loadConfiguration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lr_privacy_manager_activity_home_screen)

        // init and load configuration by default
        loadConfiguration(savedInstanceState)
    }

    /**
     * The preferences fragment is identified by its type. Any other fragment goes straight to
     * handleFinalBack.
     */
    private fun handleBackNavigation() {
        val current = fragNavController?.currentFrag
        val isPreferences = current is PreferencesFragment
        if (!isPreferences) {
            handleFinalBack()
            return
        }

        // Non-null here because of the type check above. Page 0 with a pending first layer pops
        // one purposes page and keeps the flag only if popPurposesPage reports more.
        val preferencesFragment = current as? PreferencesFragment
        // While the first inner layer has pending pages, back is consumed by the fragment instead
        // of leaving the tab. popPurposesPage reports whether more pages remain, and a null
        // fragment counts as none.
        if (preferencesFragment?.getCurrentPage() == 0 && firstLayerPending) {
            firstLayerPending =
                (fragNavController?.currentFrag as? PreferencesFragment)?.popPurposesPage() ?: false
            findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility =
                if (backToNoticeVisible) View.VISIBLE else View.INVISIBLE
            return
        }

        // Page 1 with a pending second layer pops a vendors page the same way. With nothing
        // pending on the visible page, back falls through to handleFinalBack.
        if (preferencesFragment?.getCurrentPage() == 1 && secondLayerPending) {
            secondLayerPending =
                (fragNavController?.currentFrag as? PreferencesFragment)?.popVendorsPage()
                    ?: false
            findViewById<TextView?>(R.id.pmHsFirstNavLink)?.visibility =
                if (backToNoticeVisible) View.VISIBLE else View.INVISIBLE
            return
        }

        handleFinalBack()
    }

    /**
     * Both fetches share two local flags captured by their callbacks, and a successful callback
     * calls initUi once the other has already succeeded. A failed fetch is only logged, and the
     * screen stays unbuilt.
     */
    private fun loadConfiguration(savedInstanceState: Bundle?) {

        // the screen is built once both the vendor list and the configuration have loaded.
        var vendorsDone = false
        var configDone = false

        val privacyManagerApi = LRPrivacyManager

        privacyManagerApi.fetchVendorList(object : LRGlobalVendorListCallback {
            override fun onVendorList(vendorList: VendorList?, error: Error?) {
                if (vendorList != null) {
                    vendorsDone = true
                    ConsentState.vendorList = vendorList
                    ConsentState.refreshConsentState()

                    if (configDone) initUi(savedInstanceState)
                } else logE("Get globalVendorList error: $error")
            }
        })

        privacyManagerApi.fetchConfiguration(object : LRConfigurationCallback {
            override fun onConfiguration(configuration: Configuration?, error: Error?) {
                if (configuration != null) {
                    configDone = true

                    // uiConfig and langLocalization have to be stored before initUi runs, because
                    // applyUiConfig and updateBottomButtons read them from ConsentState.
                    ConsentState.publisherConfiguration =
                        LRPrivacyManager.getPublisherConfiguration()
                    ConsentState.configuration = configuration
                    ConsentState.uiConfig = buildUiConfig(
                        applicationContext.isDarkMode(),
                        configuration.uiConfig
                    )
                    ConsentState.langLocalization = TranslationRepository.findLocalization(
                        ConsentState.language,
                        configuration
                    )
                    ConsentState.applyPublisherDefaults()

                    // Each visibility setting defaults to true when it is absent from the
                    // configuration.
                    this@ParentHomeScreen.rejectAllFirstLayerVisible =
                        configuration.uiConfig?.globalUiConfig?.rejectAllFirstLayerVisibility
                            ?: true

                    this@ParentHomeScreen.rejectAllSecondLayerVisible =
                        configuration.uiConfig?.globalUiConfig?.rejectAllSecondLayerVisibility
                            ?: true

                    this@ParentHomeScreen.backToNoticeVisible =
                        configuration.uiConfig?.globalUiConfig?.backToNoticeVisibility ?: true

                    // without the notice, start on the manage preferences tab
                    if (configuration.displayNotice == false) {
                        // hasThreeTabs must be set before initUi, since the tab count, the
                        // fragment list and every switchTab index depend on it;
                        // setupClickListeners later sets navState from the deny flag anyway.
                        this@ParentHomeScreen.hasThreeTabs = false
                        navState = 2
                    }
                    if (vendorsDone) initUi(savedInstanceState)
                } else logE("Get configuration error: $error")
            }
        })
    }

    /**
     * Order matters: the constraint sets must exist before setupClickListeners applies them, and
     * the tab count must be settled before the nav controller asks for root fragments.
     */
    private fun initUi(savedInstanceState: Bundle?) {
        setupConstraintSets()
        setupClickListeners()
        applyUiConfig()
        setupNavController(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Marks the SDK active while the screen is visible; onStop clears it again.
        SdkCore.setActive(true)
    }

    override fun onStop() {
        super.onStop()
        SdkCore.setActive(false)
    }

    /**
     * Read by FragNavController; it must agree with the size of createTabFragments' list.
     */
    override val numberOfRootFragments: Int
        get() = if (hasThreeTabs) 3 else 2

    /**
     * Ends the first-layer pending state, so the next back press on that page leaves the
     * preferences tab instead of popping a page.
     */
    override fun clearFirstLayerPending() {
        this.firstLayerPending = false
    }

    /**
     * Second-page counterpart of clearFirstLayerPending.
     */
    override fun clearSecondLayerPending() {
        this.secondLayerPending = false
    }

    /**
     * Gives code in the same module access to the private downloadBitmap through a screen
     * instance.
     */
    companion object {
        /** Downloads the header logo; call it off the main thread (LogoLoader does). */
        internal fun loadLogoBitmap(screen: ParentHomeScreen, url: String): Bitmap = screen.downloadBitmap(url)
    }
}
