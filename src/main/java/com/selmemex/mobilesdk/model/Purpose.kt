/*
 * Holds one purpose record that Room stores as an entity and kotlinx.serialization can encode,
 * with ids above 24 treated as custom. getTranslated builds a language-specific copy from
 * languageMap, and getFormattedName and getIdForTCString derive display and numbering values from
 * the id. Equality, hashing and toString all go through commons-lang3 builders over the same five
 * properties. The companion object maps some ids to drawable resources.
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

@Serializable
@Entity
@TypeConverters()
data class Purpose(@PrimaryKey val id: Int, val name: String? = null, val description: String? = null, val descriptionLegal: String? = null, var languageMap: MutableMap<String, Translation>? = null) {
    fun getTranslated(language: String): Purpose {
        return if (language != "en") {
            // For any language other than "en", a missing map or missing entry gives empty strings
            // rather than nulls, and the new copy keeps the same languageMap reference.
            Purpose(id, languageMap?.get(language)?.name ?: "", languageMap?.get(language)?.description ?: "", languageMap?.get(language)?.descriptionLegal ?: "", languageMap)
        } else {
            return this
        }
    }

    fun getFormattedName(): String {
        // Standard purposes (id 24 or below) get " *", so name "Ads" with id 3 gives "Ads *". A
        // null name is printed as "null".
        return "$name${if (isCustom()) "" else " *"}"
    }

    // Custom purposes are numbered after the 24 standard ones.
    fun getIdForTCString(): Int {
        // For example, id 26 gives 2, while id 24 stays 24.
        return if (id > 24) id - 24 else id
    }

    fun isCustom(): Boolean {
        return id > 24
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }

        if (other !is Purpose) {
            return false
        }
        // languageMap is compared too, so two purposes with the same id but different translations
        // are unequal.
        return EqualsBuilder()
                .append(id, other.id)
                .append(name, other.name)
                .append(description, other.description)
                .append(descriptionLegal, other.descriptionLegal)
                .append(languageMap, other.languageMap)
                .isEquals()
    }

    override fun hashCode(): Int {
        return HashCodeBuilder()
                .append(id)
                .append(name)
                .append(description)
                .append(descriptionLegal)
                .append(languageMap)
                .toHashCode()
    }

    override fun toString(): String {
        return ToStringBuilder(this)
                .append("id", id)
                .append("name", name)
                .append("description", description)
                .append("descriptionLegal", descriptionLegal)
                .append("languageMap", languageMap)
                .toString()
    }

    companion object Icons {
        private val icons = mapOf(
                1 to R.drawable.ic_16,
                2 to R.drawable.ic_17,
                3 to R.drawable.ic_18,
                4 to R.drawable.ic_19,
                5 to R.drawable.ic_20,
                6 to R.drawable.ic_21,
                7 to R.drawable.ic_22,
                8 to R.drawable.ic_23,
                9 to R.drawable.ic_24,
                10 to R.drawable.ic_25,
                25 to R.drawable.ic_70,
                26 to R.drawable.ic_10,
                27 to R.drawable.ic_72,
                28 to R.drawable.ic_71,
                29 to R.drawable.ic_74,
                30 to R.drawable.ic_73
        )

        fun getIconById(id: Int): Int {
            // Ids with no entry, such as 11 through 24, return 0 instead of a drawable.
            return icons.getOrElse(id, { 0 })
        }
    }
}
