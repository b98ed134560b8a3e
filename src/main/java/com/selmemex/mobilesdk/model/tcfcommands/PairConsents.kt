/*
 * Groups consent and legitimate-interest maps; as a plain class it compares by identity.
 */
package com.selmemex.mobilesdk.model.tcfcommands

class PairConsents(val consents: Map<String, Boolean>, val legitimateInterests: Map<String, Boolean>)
