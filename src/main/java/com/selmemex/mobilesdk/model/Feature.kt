/*
 * Holds a feature record that Room stores as an entity and kotlinx serializes, with translations
 * keyed by language code that getTranslated swaps in. Equality, hashing and the string form all
 * cover the same five constructor fields, including the translation map.
 */
package com.selmemex.mobilesdk.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.selmemex.mobilesdk.R
import kotlinx.serialization.Serializable
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

/**
 * Feature entry with optional translations keyed by language.
 */
@Entity
@Serializable
@TypeConverters
data class Feature(
    @PrimaryKey val id: Int,
    val name: String? = null,
    val description: String? = null,
    val descriptionLegal: String? = null,
    var languageMap: MutableMap<String, Translation>? = null,
) {
    /**
     * A star marks features that are not custom: id 5 named "Wifi" gives "Wifi *", while id 13
     * gives "Wifi". A null name prints as "null".
     */
    val formattedName: String
        get() = "$name${(if (!isCustom) " *" else "")}"

    /**
     * Ids above 12 count as custom, so id 12 is still built in.
     */
    val isCustom get() = id > 12

    companion object Icons {
        private val icons = mapOf(
            1 to R.drawable.ic_28,
            2 to R.drawable.ic_29,
            3 to R.drawable.ic_30,
            25 to R.drawable.ic_70,
            26 to R.drawable.ic_10,
            27 to R.drawable.ic_72,
            28 to R.drawable.ic_71,
            29 to R.drawable.ic_74,
            30 to R.drawable.ic_73,
        )

        /**
         * An id with no entry, such as 4, yields 0 instead of a drawable resource.
         */
        fun getIconById(id: Int) = icons[id] ?: 0
    }

    /**
     * Any code other than "en" builds a copy whose texts come from that language's entry. A
     * missing entry or field becomes an empty string, not null. The copy shares the same map
     * instance.
     */
    fun getTranslated(language: String): Feature =
        if (language != "en") {
            Feature(
                id = id,
                name = languageMap?.get(language)?.name ?: "",
                description = languageMap?.get(language)?.description ?: "",
                descriptionLegal = languageMap?.get(language)?.descriptionLegal ?: "",
                languageMap = languageMap,
            )
        } else {
            // English returns this same instance, keeping the untranslated texts.
            this
        }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Feature) return false
        // The map compares by content, so features with equal texts but different translations are
        // not equal.
        return EqualsBuilder()
            .append(id, other.id)
            .append(name, other.name)
            .append(description, other.description)
            .append(descriptionLegal, other.descriptionLegal)
            .append(languageMap, other.languageMap)
            .isEquals
    }

    override fun hashCode() = HashCodeBuilder()
        .append(id)
        .append(name)
        .append(description)
        .append(descriptionLegal)
        .append(languageMap)
        .toHashCode()

    override fun toString(): String = ToStringBuilder(this)
        .append("id", id)
        .append("name", name)
        .append("description", description)
        .append("descriptionLegal", descriptionLegal)
        .append("languageMap", languageMap)
        .toString()
}
