/*
 * Holds the look of one button (background, stroke and text colours, border shape and shadow) as a
 * serializable value, and supplies fixed defaults for four buttons: save and exit, accept, deny
 * and manage settings. Each public getter in the companion takes one flag and picks between a
 * private normal-mode and dark-mode factory. Every factory call builds a fresh instance, and no
 * state is shared between calls, so each caller gets its own object.
 */
package com.selmemex.mobilesdk.model.configuration

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null, so a serialized form may leave any of them out and
 * decoding fills the missing ones with null.
 */
@Serializable
data class ButtonConfig(
    val bgColor: String? = null,
    val strokeColor: String? = null,
    val textColor: String? = null,
    val borderShape: String? = null,
    val showShadow: Boolean? = null
) {

    /**
     * Because the companion is named DefaultButton, its getters can be called as
     * ButtonConfig.getAcceptButton(...) or as ButtonConfig.DefaultButton.getAcceptButton(...).
     */
    companion object DefaultButton {

        // Save and exit button
        private fun saveAndExitBtnNormalMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#ffffff",
                strokeColor = "#FFF68D2E",
                textColor = "#FFF68D2E",
                borderShape = "rounded",
                showShadow = false
            )
        }

        private fun saveAndExitBtnDarkMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#000000",
                strokeColor = "#FFF68D2E",
                textColor = "#FFF68D2E",
                borderShape = "rounded",
                showShadow = false
            )
        }

        // accept button
        private fun acceptBtnNormalMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#FFF68D2E",
                strokeColor = "#FFF68D2E",
                textColor = "#ffffff",
                borderShape = "rounded",
                showShadow = false
            )
        }

        /**
         * Returns the same values as the normal-mode accept button, so this button looks alike in
         * both modes.
         */
        private fun acceptBtnDarkMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#FFF68D2E",
                strokeColor = "#FFF68D2E",
                textColor = "#ffffff",
                borderShape = "rounded",
                showShadow = false
            )
        }

        /**
         * The deny and manage-settings defaults are the only ones built with showShadow set to
         * true, in both modes.
         */
        private fun denyBtnNormalMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#ffffff",
                strokeColor = "#4a4949",
                textColor = "#000000",
                borderShape = "rounded",
                showShadow = true
            )
        }

        private fun denyBtnDarkMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#000000",
                strokeColor = "#ffffff",
                textColor = "#ffffff",
                borderShape = "rounded",
                showShadow = true
            )
        }
        private fun manageSettingsBtnNormalMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#ffffff",
                strokeColor = "#FFF68D2E",
                textColor = "#FFF68D2E",
                borderShape = "rounded",
                showShadow = true
            )
        }

        private fun manageSettingsBtnDarkMode(): ButtonConfig {
            return ButtonConfig(
                bgColor = "#000000",
                strokeColor = "#FFF68D2E",
                textColor = "#FFF68D2E",
                borderShape = "rounded",
                showShadow = true
            )
        }

        // The flag passed to the getters below selects the dark mode variant.
        fun getSaveAndExitButton(showShadow: Boolean): ButtonConfig {
            // The result's showShadow field comes from the chosen variant, not from this argument:
            // getSaveAndExitButton(true) yields showShadow = false, while getDenyButton(false)
            // yields showShadow = true.
            if (showShadow) return saveAndExitBtnDarkMode()
            return saveAndExitBtnNormalMode()
        }

        fun getAcceptButton(showShadow: Boolean): ButtonConfig {
            if (showShadow) return acceptBtnDarkMode()
            return acceptBtnNormalMode()
        }

        fun getDenyButton(showShadow: Boolean): ButtonConfig {
            if (showShadow) return denyBtnDarkMode()
            return denyBtnNormalMode()
        }

        fun getManageSettingsButton(showShadow: Boolean): ButtonConfig {
            if (showShadow) return manageSettingsBtnDarkMode()
            return manageSettingsBtnNormalMode()
        }
    }
}
