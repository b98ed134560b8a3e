/*
 * Holds three nullable text fields and is both kotlinx-serializable and java.io.Serializable. It
 * replaces the data-class equality, hashing and string form with Apache Commons Lang builders over
 * the same fields.
 */
package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

/**
 * This class represents the content strings used in the App
 */
@Serializable
data class Translation(
    val name: String?,
    val description: String?,
    val descriptionLegal: String?,
) : java.io.Serializable {
    /**
     * Equal only when all three fields match; a null field matches only another null.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Translation) {
            return false
        }
        val rhs = other as Translation
        return EqualsBuilder()
            .append(name, rhs.name)
            .append(description, rhs.description)
            .append(descriptionLegal, rhs.descriptionLegal)
            .isEquals
    }

    /**
     * Hashes the same fields equals compares, so equal translations share a hash code.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(name)
            .append(description)
            .append(descriptionLegal)
            .toHashCode()
    }

    /**
     * Uses ToStringBuilder's default style: class name, identity hash, then each named field.
     */
    override fun toString(): String {
        return ToStringBuilder(this)
            .append("name", name)
            .append("description", description)
            .append("descriptionLegal", descriptionLegal)
            .toString()
    }
}
