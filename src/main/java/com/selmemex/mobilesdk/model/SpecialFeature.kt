/*
 * A Room entity and serializable model for a special feature, keyed by its integer id, with
 * optional per-language text in languageMap. getTranslated returns the same instance for "en". For
 * any other code it builds a copy whose name and descriptions come from that language's map entry,
 * with empty strings where the entry or field is missing. The companion maps selected ids to
 * drawable resources. Equality, hashing and toString all cover the same five properties.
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
 * Special feature model
 *
 */
@TypeConverters
@Serializable
@Entity
data class SpecialFeature(
    @PrimaryKey
    val id: Int,
    val name: String? = null,
    val description: String? = null,
    val descriptionLegal: String? = null,
    var languageMap: MutableMap<String, Translation>? = null
) {

    /**
     * Gets translated.
     *
     * @param language
     * @return translated version of special feature
     */
    fun getTranslated(language: String): SpecialFeature =
        if (language != "en") SpecialFeature(
            id = id,
            name = this.languageMap?.get(language)?.name ?: "",
            description = this.languageMap?.get(language)?.description ?: "",
            descriptionLegal = languageMap?.get(language)?.descriptionLegal ?: "",
            languageMap = languageMap
        ) else this

    companion object Icons {
        /**
         * Only these eight ids have icons, so ids 3 to 24 have none.
         */
        private val icons: Map<Int, Int> = mapOf(
            1 to R.drawable.ic_23,
            2 to R.drawable.ic_24,
            25 to R.drawable.ic_70,
            26 to R.drawable.ic_10,
            27 to R.drawable.ic_72,
            28 to R.drawable.ic_71,
            29 to R.drawable.ic_74,
            30 to R.drawable.ic_73
        )

        /**
         * Unlisted ids return 0, which callers must read as no icon.
         */
        fun getIconById(id: Int): Int = icons[id] ?: 0
    }

    /**
     * Non-custom features get a trailing asterisk: id 5 named "Ads" gives "Ads *", while id 25
     * gives "Ads". A null name prints as "null".
     */
    val formattedName: String
        get() = "$name${if (isCustom) "" else " *"}"

    /**
     * Ids above 12 count as custom, so id 12 is the last non-custom one.
     */
    val isCustom: Boolean
        get() = id > 12

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SpecialFeature) return false
        // The maps are compared by their own equals, so two features with equal entries match.
        return EqualsBuilder()
            .append(id, other.id)
            .append(name, other.name)
            .append(description, other.description)
            .append(descriptionLegal, other.descriptionLegal)
            .append(languageMap, other.languageMap)
            .isEquals
    }

    /**
     * Because languageMap is mutable and hashed, changing its entries changes the hash code.
     */
    override fun hashCode(): Int =
        HashCodeBuilder()
            .append(id)
            .append(name)
            .append(description)
            .append(descriptionLegal)
            .append(languageMap)
            .toHashCode()

    override fun toString(): String =
        ToStringBuilder(this)
            .append("id", id)
            .append("name", name)
            .append("description", description)
            .append("descriptionLegal", descriptionLegal)
            .append("languageMap", languageMap)
            .toString()
}
