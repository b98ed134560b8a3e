/*
 * Holds one optional list of LangTopic values per short code and makes the class both
 * kotlinx-serializable and Android Parcelable. The serializer is generated from the primary
 * constructor, so each property name is the key it reads and writes. On the parcel side, the
 * CREATOR companion passes a Parcel to the secondary constructor and builds typed arrays.
 */
package com.selmemex.mobilesdk.model.configuration

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * Every parameter defaults to null, so decoding input that carries only en and de leaves the other
 * 33 lists null. As a data class, equality and hashCode compare all 35 lists.
 */
@Serializable
data class Topics(
    val en: List<LangTopic>? = null,
    val at: List<LangTopic>? = null,
    val be: List<LangTopic>? = null,
    val bg: List<LangTopic>? = null,
    val ca: List<LangTopic>? = null,
    val hr: List<LangTopic>? = null,
    val cy: List<LangTopic>? = null,
    val cs: List<LangTopic>? = null,
    val da: List<LangTopic>? = null,
    val de: List<LangTopic>? = null,
    val sv: List<LangTopic>? = null,
    val fi: List<LangTopic>? = null,
    val fr: List<LangTopic>? = null,
    val el: List<LangTopic>? = null,
    val et: List<LangTopic>? = null,
    val hu: List<LangTopic>? = null,
    val ie: List<LangTopic>? = null,
    val it: List<LangTopic>? = null,
    val lv: List<LangTopic>? = null,
    val lt: List<LangTopic>? = null,
    val ja: List<LangTopic>? = null,
    val mt: List<LangTopic>? = null,
    val nl: List<LangTopic>? = null,
    val no: List<LangTopic>? = null,
    val pl: List<LangTopic>? = null,
    val pt: List<LangTopic>? = null,
    val ro: List<LangTopic>? = null,
    val ru: List<LangTopic>? = null,
    val sk: List<LangTopic>? = null,
    val sl: List<LangTopic>? = null,
    val si: List<LangTopic>? = null,
    val es: List<LangTopic>? = null,
    val se: List<LangTopic>? = null,
    val tr: List<LangTopic>? = null,
    val zh: List<LangTopic>? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        TODO("en"),
        TODO("at"),
        TODO("be"),
        TODO("bg"),
        TODO("ca"),
        TODO("hr"),
        TODO("cy"),
        TODO("cs"),
        TODO("da"),
        TODO("de"),
        TODO("sv"),
        TODO("fi"),
        TODO("fr"),
        TODO("el"),
        TODO("et"),
        TODO("hu"),
        TODO("ie"),
        TODO("it"),
        TODO("lv"),
        TODO("lt"),
        TODO("ja"),
        TODO("mt"),
        TODO("nl"),
        TODO("no"),
        TODO("pl"),
        TODO("pt"),
        TODO("ro"),
        TODO("ru"),
        TODO("sk"),
        TODO("sl"),
        TODO("si"),
        TODO("es"),
        TODO("se"),
        TODO("tr"),
        TODO("zh")
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

    }

    /**
     * Returning 0 declares that the parcelled contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR when unparcelling, so the companion keeps this
     * exact name.
     */
    companion object CREATOR : Parcelable.Creator<Topics> {
        override fun createFromParcel(parcel: Parcel): Topics {
            return Topics(parcel)
        }

        /**
         * The array starts with every slot null and has the requested size, for the caller to
         * fill.
         */
        override fun newArray(size: Int): Array<Topics?> {
            return arrayOfNulls(size)
        }
    }
}
