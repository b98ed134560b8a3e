/*
 * Names the loading, consent-wall, user-action and button-click events; the declaration order
 * fixes each constant's ordinal.
 */
package com.selmemex.mobilesdk.events

/**
 * Events the privacy manager reports through LRPrivacyManagerCallback.onEvent.
 */
enum class LREvent {
    STUB,
    LOADING,
    LOADED,
    TC_LOADED,
    DISABLED,
    AUDIT_ID_CHANGED,
    SHOULD_PRESENT_CONSENT_WALL,
    CMP_UI_SHOWN,
    USERINTERFACE_ALREADY_PRESENTED,
    USER_ACTION_COMPLETE,
    NOT_SUBJECT_TO_GDPR,
    DAU_LOG_SENT,
    ACCEPT_ALL_BUTTON_CLICKED,
    DENY_ALL_BUTTON_CLICKED,
    EXIT_BUTTON_CLICKED,
    SAVE_AND_EXIT_BUTTON_CLICKED,
}
