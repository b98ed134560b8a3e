/*
 * Holds one special purpose as a serializable Room entity keyed by id, with its translations
 * stored through TranslationMapConverter. Callers get a localized copy from getTranslated, a
 * display name that marks non-custom ids with an asterisk, and a drawable resource id from the
 * companion's lookup. Equality, hashing and string output all cover the five constructor fields.
 */
package com.selmemex.mobilesdk.model

import com.selmemex.mobilesdk.database.TranslationMapConverter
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
@TypeConverters(TranslationMapConverter::class)
data class SpecialPurpose(
    @PrimaryKey
    val id: Int,
    val name: String? = null,
    val description: String? = null,
    val descriptionLegal: String? = null,
    var languageMap: MutableMap<String, Translation>? = null
) {
    /**
     * For any language but "en", builds a new instance from that language's Translation. A missing
     * entry or field gives empty strings, not the English text. The copy shares the same
     * languageMap object, and "en" returns this unchanged.
     */
    fun getTranslated(language: String): SpecialPurpose {
        return if (language != "en") {
            SpecialPurpose(id,
                languageMap?.get(language)?.name.orEmpty(),
                languageMap?.get(language)?.description.orEmpty(),
                languageMap?.get(language)?.descriptionLegal.orEmpty(),
                languageMap)
        } else this
    }

    // Special purposes with an id above 24 are custom ones
    fun isCustom(): Boolean {
        return id > 24
    }

    /**
     * Id 2 with name "X" shows as "X *", while id 25 shows just its name.
     */
    val formattedName: String
        get() = name + (if (isCustom()) "" else " *")

    companion object Icons {
        private val numberMappings = mapOf(
            1 to R.drawable.ic_26,
            2 to R.drawable.ic_27,
            25 to R.drawable.ic_70,
            26 to R.drawable.ic_10,
            27 to R.drawable.ic_72,
            28 to R.drawable.ic_71,
            29 to R.drawable.ic_74,
            30 to R.drawable.ic_73,
        )

        // Unmapped ids, such as 3, return 0 rather than a resource id.
        fun getIconById(id: Int): Int = numberMappings[id] ?: 0
    }

    override fun equals(o: Any?): Boolean {
        if (o === this) {
            return true
        }
        if (o !is SpecialPurpose) {
            return false
        }
        val rhs = o as SpecialPurpose
        return EqualsBuilder()
            .append(id, rhs.id)
            .append(name, rhs.name)
            .append(description, rhs.description)
            .append(descriptionLegal, rhs.descriptionLegal)
            .append(languageMap, rhs.languageMap)
            .isEquals()
    }

    /**
     * Hashes the same fields that equals compares, so equal instances hash alike. Replacing or
     * mutating languageMap changes the hash.
     */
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
}
