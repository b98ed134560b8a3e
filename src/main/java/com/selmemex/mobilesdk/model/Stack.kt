/*
 * Stack holds an id, purpose and special-feature id lists, a name, a description and per-language
 * translations, and is stored as a Room entity and serializable. getTranslated builds a localized
 * copy from languageMap, while equals, hashCode and toString all cover the same six fields through
 * commons-lang builders.
 */
package com.selmemex.mobilesdk.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import kotlinx.serialization.Serializable
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

@Entity
@TypeConverters
@Serializable
data class Stack(
    @PrimaryKey var id: Int,
    var purposes: List<Int>? = null,
    var specialFeatures: List<Int>? = null,
    var name: String? = null,
    var description: String? = null,
    var languageMap: MutableMap<String, Translation>? = null
) {


    /**
     * The no-argument constructor fills id 0, empty lists and empty strings, with no translations.
     */
    constructor() : this(
        0,
        listOf(),
        listOf(),
        "",
        "",
        null
    )

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Stack) {
            return false
        }
        return EqualsBuilder().append(id, other.id)
            .append(purposes, other.purposes)
            .append(specialFeatures, other.specialFeatures)
            .append(name, other.name)
            .append(description, other.description)
            .append(languageMap, other.languageMap).isEquals
    }

    /**
     * "en" returns this same instance, and any other language yields a new Stack. A missing
     * translation or field becomes an empty string, so "de" absent from languageMap gives name "".
     */
    fun getTranslated(language:String):Stack {
        if(language == "en")
            return this
        val id = id
        val purposes = purposes
        val specialFeatures = specialFeatures
        val name = languageMap?.get(language)?.name?:""
        val description = languageMap?.get(language)?.description?:""
        val languageMap = languageMap

        return Stack(id,purposes,specialFeatures,name,description,languageMap)

    }
    /**
     * Hashes exactly the fields equals compares, so equal stacks hash alike.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().append(id).append(purposes).append(specialFeatures).append(name)
            .append(description).append(languageMap).toHashCode()
    }

    override fun toString(): String {
        return ToStringBuilder(this).append("id", id).append("purposes", purposes)
            .append("specialFeatures", specialFeatures).append("name", name)
            .append("description", description).append("languageMap", languageMap)
            .toString()
    }
}
