/*
 * Serializable publisher settings holding purpose, special-purpose and feature lists plus a name
 * and a policy URL.
 */
package com.selmemex.mobilesdk.model.configuration

import com.selmemex.mobilesdk.model.Feature
import com.selmemex.mobilesdk.model.Purpose
import com.selmemex.mobilesdk.model.SpecialPurpose
import kotlinx.serialization.Serializable

/**
 * Every field is nullable but has no default, so decoding expects each key to be present.
 */
@Serializable
data class Publisher(
	val purposes: List<Purpose>?,
	val legIntPurposes: List<Purpose>?,
	val specialPurposes: List<SpecialPurpose>?,
	val features: List<Feature>?,
	val name: String?,
	val policyUrl: String?,
)
