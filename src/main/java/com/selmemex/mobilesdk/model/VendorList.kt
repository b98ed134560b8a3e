/*
 * A vendor list model that is persisted with Room and decoded with kotlinx.serialization. Only the
 * version numbers, lastUpdated and id are stored columns, since the raw JSON maps and the parsed
 * lists are all marked @Ignore. After decoding, the caller must run parseVendorList to turn the
 * maps into the typed lists that toString prints.
 */
package com.selmemex.mobilesdk.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.selmemex.mobilesdk.util.logW
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.decodeFromString

@Serializable
@Entity
data class VendorList(
    var gvlSpecificationVersion: Int? = null,
    var vendorListVersion: Int? = null,
    var tcfPolicyVersion: Int? = null,
    var lastUpdated: String? = null,
    @Ignore val purposes: JsonObject? = null,
    @Ignore val specialPurposes: JsonObject? = null,
    @Ignore val features: JsonObject? = null,
    @Ignore val specialFeatures: JsonObject? = null,
    @Ignore val stacks: JsonObject? = null,
    @Ignore val vendors: JsonObject? = null
) {
    @PrimaryKey var id: Int? = 0
    @Ignore var purposesList: List<Purpose>? = arrayListOf()
    @Ignore var specialPurposesList: List<SpecialPurpose>? = arrayListOf()
    @Ignore var featuresList: List<Feature>? = arrayListOf()
    @Ignore var specialFeaturesList: List<SpecialFeature>? = arrayListOf()
    @Ignore var stacksList: List<Stack>? = arrayListOf()
    @Ignore var vendorsList: List<Vendor>? = arrayListOf()

    /**
     * Gives a no-argument form with zeroed versions and an empty lastUpdated; the maps are null,
     * so parsing leaves every list empty.
     */
    constructor() : this(0, 0, 0, "", null, null, null, null, null, null)

    // Decodes the raw JSON maps into lists; purposes and features are sorted by id.
    fun parseVendorList() {
        // A new lenient decoder is built on each call.
        val computedJson = Json { isLenient = true }
        try {
            // Each map is re-serialised and decoded by key, then the keys are dropped; for example
            // {"2":{id 2},"1":{id 1}} becomes [id 1, id 2].
            purposes?.let { purposesList = computedJson.decodeFromString<HashMap<String, Purpose>>(it.toString()).values.toList().sortedBy { it.id } }
            specialPurposes?.let { specialPurposesList = computedJson.decodeFromString<HashMap<String, SpecialPurpose>>(it.toString()).values.toList().sortedBy { it.id } }
            features?.let { featuresList = computedJson.decodeFromString<HashMap<String, Feature>>(it.toString()).values.toList().sortedBy { it.id } }
            specialFeatures?.let { specialFeaturesList = computedJson.decodeFromString<HashMap<String, SpecialFeature>>(it.toString()).values.toList().sortedBy { it.id } }
            // Stacks and vendors are not sorted, so they keep HashMap iteration order.
            stacks?.let { stacksList = computedJson.decodeFromString<HashMap<String, Stack>>(it.toString()).values.toList() }
            vendors?.let { vendorsList = computedJson.decodeFromString<HashMap<String, Vendor>>(it.toString()).values.toList() }
        } catch (e: Exception) {
            // The error is logged and not rethrown; sections decoded before the failing one keep
            // their new lists, and later sections keep their previous lists.
            logW(this, "Vendor list parsing error: ${e.localizedMessage}")
        }
    }

    /**
     * Prints the parsed lists rather than the raw maps, so before parsing they appear empty.
     */
    override fun toString(): String {
        return buildString {
            append("id", id)
            append("vendorListVersion", vendorListVersion)
            append("gvlSpecificationVersion", gvlSpecificationVersion)
            append("lastUpdated", lastUpdated)
            append("purposesList", purposesList?.joinToString())
            append("specialPurposesList", specialPurposesList?.joinToString())
            append("featuresList", featuresList?.joinToString())
            append("specialFeaturesList", specialFeaturesList?.joinToString())
            append("vendorsList", vendorsList?.joinToString())
            append("stacks", stacksList?.joinToString())
        }
    }
}
