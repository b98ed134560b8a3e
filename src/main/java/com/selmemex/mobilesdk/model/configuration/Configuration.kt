/*
 * Builds a configuration object from JSON bytes or a local file path, and throws
 * IllegalArgumentException when the input cannot be turned into a valid configuration. Each public
 * constructor feeds bytes to createConfiguration. That method decodes the JSON into a separate
 * temporary instance, fills its null fields from the built-in default JSON in the companion,
 * checks it with isValid, and then copies every field onto the object being built. The object
 * being built stays all-null until that final copy. equals, hashCode and toString all cover the
 * same field set, using Apache Commons builders.
 */
package com.selmemex.mobilesdk.model.configuration

import com.selmemex.mobilesdk.util.ConsentResources
import com.selmemex.mobilesdk.util.logE
import com.selmemex.mobilesdk.util.logI
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder
import org.json.JSONException
import org.json.JSONObject

/**
 * Serializable lets kotlinx.serialization decode the JSON straight into this class. Fields missing
 * from the input stay null until setDefaultValues fills them. The primary constructor is private,
 * so callers can only create instances through the path or byte-array constructors. Both of those
 * start from the all-null this() and then fill it in.
 */
@Serializable
@Suppress("unused")
class Configuration private constructor(
    var cmpId: Int? = null,
    var appId: String? = null,
    var cmpVersion: Int? = null,

    @SerialName("configVersion")
    var configurationVersion: Int? = null,
    var logging: Boolean? = null,

    @SerialName("suppressUI")
    var suppressUserInterface: Boolean? = null,
    var displayNotice: Boolean? = null,
    var defaultLocale: String? = null,
    var publisherCountry: String? = null,
    var purposeOneTreatment: Boolean? = null,
    var useNonStandardStacks: Boolean? = null,
    var redisplayAfter: Delay? = null,
    var consentDataConfig: ConsentDataConfiguration? = null,
    var geoTargeting: GeoTargeting? = null,
    var supportedLocales: Set<String>? = null,
    var topics: Topics? = null,
    var localization: Localization? = null,
    var uiConfig: UiConfigTypes? = null,
    var disclosure: Disclosure? = null,
    var libraryVersion: Int? = null,
    var noticeConfig: NoticeConfig? = null,
) {
    /**
     * The argument is opened as a local file path. Any read failure becomes null, which parseFile
     * turns into an IllegalArgumentException.
     */
    constructor(path: String) : this() {
        createConfiguration(readFile(path))
    }

    /**
     * A null array is allowed here, but parseFile rejects it with an IllegalArgumentException.
     * Bytes that hold valid JSON of the wrong shape fail while decoding.
     */
    constructor(bytes: ByteArray?) : this() {
        createConfiguration(bytes)
    }

    /**
     * The order of steps matters: parse, then default, then validate, then copy. Validating before
     * defaults would test a consentDataConfig that may still be null. Copying before validation
     * could leave a partly filled object if the check then failed. On failure this throws, so the
     * constructor never finishes and no half-built instance reaches the caller.
     */
    private fun createConfiguration(bytes: ByteArray?) {
        var config = parseFile(bytes)
        setDefaultValues(config)
        if (isValid(config)) {
            setConfiguration(config)
        } else {
            logE(this, "Invalid configuration data provided. Default configuration will be used.")
            throw IllegalArgumentException(
                "Invalid configuration data error. " +
                        "Please provide valid configuration data."
            )
        }
    }

    /**
     * Reads the whole file into memory. Every exception is logged and turned into null, so the
     * constructor reports file problems only through parseFile's null check.
     */
    private fun readFile(path: String): ByteArray? {
        return try {
            val file = File(path)
            val stream = FileInputStream(file)
            // The buffer is sized from available() and filled with a single read call, so the
            // result is as long as available() reported at open time. For a 2048-byte local file
            // that gives a 2048-byte array. The use block closes the stream even if the read
            // throws.
            val buffer = stream.use { s ->
                ByteArray(s.available()).also { s.read(it) }
            }
            logI(this, "Prepared fallback configuration.")
            return buffer
        } catch (e: IOException) {
            logE(this, "Loading fallback configuration file from assets failed.")
            null
        } catch (e: JSONException) {
            logE(this, "Fallback configuration file is not a valid JSON.")
            null
        } catch (e: Exception) {
            logE(this, "Loading configuration failed.")
            null
        }
    }

    /**
     * Works in two stages: first an org.json syntax check, then the typed kotlinx decode. Syntax
     * errors are logged and rethrown as IllegalArgumentException. Type mismatches in the decode
     * throw SerializationException, which is itself an IllegalArgumentException, so callers can
     * catch a single exception type.
     */
    private fun parseFile(bytes: ByteArray?): Configuration {
        if (bytes == null) {
            throw IllegalArgumentException("Reading data error. Please provide valid fallback configuration url.")
                .also {
                    logE(
                        this,
                        "Reading data error. Please provide valid fallback configuration url."
                    )
                }
        }

        // The bytes are decoded with the charset from ConsentResources. Input written in another
        // encoding may produce garbled strings here without any error.
        val charset = ConsentResources.charset
        val jsonString = String(bytes, charset)
        // The JSONObject is built only to prove that the text is a JSON object, and the result is
        // thrown away. A top-level array or a bare value fails at this point instead of inside the
        // typed decode.
        try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            logE(
                this,
                "Reading configuration json error." + " Please provide valid fallback configuration url."
            )
            throw IllegalArgumentException(
                "Reading configuration json error. Please provide valid fallback configuration url."
            )
        } catch (e: Exception) {
            logE(this, "Reading configuration unknown error occurred.")
            throw IllegalArgumentException(
                "Reading configuration json error. Please provide valid fallback configuration url."
            )
        }

        // ignoreUnknownKeys lets the input carry extra keys without failing. Keys are matched by
        // their serial names, so the input must say configVersion and suppressUI rather than the
        // Kotlin property names. A fresh Json instance is built on every call.
        return Json { ignoreUnknownKeys = true }
            .decodeFromString<Configuration>(jsonString)
    }

    /**
     * Copies each parsed field onto this instance by reference, so nested objects such as uiConfig
     * are the same objects the decoder created. The temporary instance is not kept afterwards, so
     * nothing else holds those references.
     */
    private fun setConfiguration(configuration: Configuration) {
        cmpId = configuration.cmpId
        appId = configuration.appId
        cmpVersion = configuration.cmpVersion
        configurationVersion = configuration.configurationVersion
        logging = configuration.logging
        suppressUserInterface = configuration.suppressUserInterface
        displayNotice = configuration.displayNotice
        defaultLocale = configuration.defaultLocale
        publisherCountry = configuration.publisherCountry
        purposeOneTreatment = configuration.purposeOneTreatment
        useNonStandardStacks = configuration.useNonStandardStacks
        redisplayAfter = configuration.redisplayAfter
        consentDataConfig = configuration.consentDataConfig
        geoTargeting = configuration.geoTargeting
        supportedLocales = configuration.supportedLocales
        topics = configuration.topics
        localization = configuration.localization
        uiConfig = configuration.uiConfig
        useNonStandardStacks = configuration.useNonStandardStacks
        libraryVersion = configuration.libraryVersion
        disclosure = configuration.disclosure
        noticeConfig = configuration.noticeConfig
    }

    /**
     * Two instances are equal only when all of their fields match. Nested values are compared with
     * their own equals, so deep equality depends on the nested types.
     */
    override fun equals(other: Any?): Boolean {
        return if (other === this) {
            true
        } else if (other !is Configuration) {
            false
        } else {
            val equalsBuilder =
                EqualsBuilder().append(appId, other.appId).append(
                    cmpVersion,
                    other.cmpVersion
                ).append(
                    configurationVersion,
                    other.configurationVersion
                ).append(logging, other.logging).append(
                    suppressUserInterface, other.suppressUserInterface
                ).append(displayNotice, other.displayNotice).append(
                    defaultLocale,
                    other.defaultLocale
                ).append(
                    publisherCountry,
                    other.publisherCountry
                ).append(
                    purposeOneTreatment, other.purposeOneTreatment
                ).append(useNonStandardStacks, other.useNonStandardStacks).append(
                    redisplayAfter, other.redisplayAfter
                ).append(
                    consentDataConfig,
                    other.consentDataConfig
                ).append(
                    geoTargeting,
                    other.geoTargeting
                ).append(
                    supportedLocales,
                    other.supportedLocales
                ).append(
                    topics,
                    other.topics
                ).append(
                    localization,
                    other.localization
                ).append(
                    uiConfig,
                    other.uiConfig
                ).append(
                    libraryVersion, other.libraryVersion
                )
            // These three fields are appended after the main chain, but they still count toward
            // the result just like the chained ones.
            equalsBuilder.append(disclosure, other.disclosure)
            equalsBuilder.append(cmpId, other.cmpId)
            equalsBuilder.append(noticeConfig, other.noticeConfig)
            equalsBuilder.isEquals()
        }
    }

    /**
     * Hashes the same fields that equals compares, so equal instances give equal hashes. All
     * fields are mutable, so changing an instance after putting it in a HashSet or HashMap key
     * changes its hash, and lookups will then miss it.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder().append(cmpId).append(appId)
            .append(cmpVersion).append(configurationVersion).append(logging)
            .append(suppressUserInterface).append(
                displayNotice
            ).append(defaultLocale).append(publisherCountry)
            .append(purposeOneTreatment).append(
                useNonStandardStacks
            ).append(redisplayAfter).append(consentDataConfig)
            .append(geoTargeting).append(
                supportedLocales
            ).append(topics).append(localization).append(uiConfig)
            .append(libraryVersion).append(disclosure)
            .append(noticeConfig).toHashCode()
    }

    /**
     * The output lists every field with a label, using ToStringBuilder's default style. The labels
     * are fixed strings and do not follow a property rename.
     */
    override fun toString(): String {
        val toStringBuilder = ToStringBuilder(this)
        toStringBuilder.append("cmpID", cmpId)
        toStringBuilder.append("appId", appId)
        toStringBuilder.append("cmpVersion", cmpVersion)
        toStringBuilder.append(
            "configurationVersion",
            configurationVersion
        )
        toStringBuilder.append("logging", logging)
        toStringBuilder.append(
            "suppressUserInterface",
            suppressUserInterface
        )
        toStringBuilder.append("displayNotice", displayNotice)
        toStringBuilder.append("defaultLocale", defaultLocale)
        toStringBuilder.append(
            "publisherCountry",
            publisherCountry
        )
        toStringBuilder.append(
            "purposeOneTreatment",
            purposeOneTreatment
        )
        toStringBuilder.append(
            "useNonStandardStacks",
            useNonStandardStacks
        )
        toStringBuilder.append("redisplayAfter", redisplayAfter)
        toStringBuilder.append(
            "consentDataConfig",
            consentDataConfig
        )
        toStringBuilder.append("geoTargeting", geoTargeting)
        toStringBuilder.append("supportedLocales", supportedLocales)
        toStringBuilder.append("topics", topics)
        toStringBuilder.append("localization", localization)
        toStringBuilder.append("uiConfig", uiConfig)
        toStringBuilder.append("librayVersion", libraryVersion)
        toStringBuilder.append("disclosure", disclosure)
        toStringBuilder.append("noticeConfig", noticeConfig)
        return toStringBuilder.toString()
    }

    /**
     * Holds the built-in default JSON and the two steps that createConfiguration runs on each
     * parsed instance.
     */
    companion object {
        /**
         * This JSON is the source of every default value. It uses the same serial names as the
         * class, and topics and localization are empty objects. Because it is decoded with the
         * same Json settings as the input, any key it gains that the class lacks is silently
         * ignored. It has no libraryVersion key.
         */
        const val defaultConfigurationJson =
            "{\n  \"cmpId\": 3,\n  \"appId\": \"\",\n  \"cmpVersion\": 0,\n  \"configVersion\": 0,\n  \"logging\": false,\n  \"suppressUI\": false,\n  \"publisherCountry\": \"\",\n  \"purposeOneTreatment\": false,\n  \"useNonStandardStacks\": false,\n  \"displayNotice\": true,\n  \"redisplayAfter\": {\n    \"accept\": 31536000,\n    \"reject\": 31536000,\n    \"vendorChange\": 2592000,\n    \"configChange\": 2592000\n  },\n  \"consentDataConfig\": {\n    \"vendors\": [],\n    \"lockedPurposesPerVendor\": [],\n    \"handleLegIntOnAcceptAndDenyAll\": false,\n    \"purposeOneTreatment\": false,\n    \"publisherCC\": \"\",\n    \"publisher\": {\n      \"enabled\": false,\n      \"purposes\": [],\n      \"legIntPurposes\": [],\n      \"lockedPurposes\": [],\n      \"specialPurposes\": [],\n      \"features\": [],\n      \"name\": \"Publisher / Brand\",\n      \"policyUrl\": \"https://publisher.com/policy\"\n    }\n  },\n  \"geoTargeting\": {\n    \"allCountries\": false,\n    \"countries\": [\n      \"AT\",\n      \"BE\",\n      \"BG\",\n      \"HR\",\n      \"CY\",\n      \"CZ\",\n      \"DK\",\n      \"EE\",\n      \"FI\",\n      \"FR\",\n      \"DE\",\n      \"GR\",\n      \"HU\",\n      \"IE\",\n      \"IT\",\n      \"LT\",\n      \"LV\",\n      \"LU\",\n      \"MT\",\n      \"NL\",\n      \"PL\",\n      \"PT\",\n      \"RO\",\n      \"SK\",\n      \"SI\",\n      \"ES\",\n      \"SE\",\n      \"GB\"\n    ],\n    \"includeSelection\": true\n  },\n  \"supportedLocales\": [\n    \"en\"\n  ],\n  \"defaultLocale\": \"en\",\n  \"topics\": {},\n  \"localization\": {},\n  \"uiConfig\": {\n    \"globalUiConfig\": {\n      \"acceptBtnVisibility\": true,\n      \"acceptAllDialogEnabled\": true,\n      \"saveAndExitDialogEnabled\": true,\n      \"saveAndExitEnabled\": true,\n      \"denyBtnVisibility\": true,\n      \"denyAllDialogEnabled\": true,\n      \"denyAllAction\": 0,\n      \"denyRestrictions\": 0,\n      \"headerShowCloseBtn\": false,\n      \"headerShowLogo\": true,\n      \"closeDialogEnabled\": true,\n      \"titleAlignment\": \"center\",\n      \"rejectAllFirstLayerVisibility\": true,\n      \"rejectAllSecondLayerVisibility\": true,\n      \"backToNoticeVisibility\": false,\n      \"androidCustomFont\": {\n        \"useCustomFont\": false,\n        \"regularFontName\": \"\",\n        \"semiBoldFontName\": \"\",\n        \"boldFontName\": \"\"\n      },\n      \"iOSCustomFont\": {\n        \"useCustomFont\": false,\n        \"regularFontName\": \"\",\n        \"semiBoldFontName\": \"\",\n        \"boldFontName\": \"\"\n      }\n    },\n    \"darkMode\": {\n      \"backgroundColor\": \"#000000\",\n      \"headerColor\": \"#4a4949\",\n      \"tabTitleFontColor\": \"#73c06b\",\n      \"paragraphFontColor\": \"#ffffff\",\n      \"accentFontColor\": \"#ff8b00\",\n      \"navigationLinkFontColor\": \"#ff8b00\",\n      \"acceptBtn\": {\n        \"bgColor\": \"#f68d2e\",\n        \"strokeColor\": \"#f68d2e\",\n        \"textColor\": \"#ffffff\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"saveAndExitBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#f68d2e\",\n        \"textColor\": \"#f68d2e\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"denyBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#C1C1C1\",\n        \"textColor\": \"#C1C1C1\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"manageSettingsBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#f68d2e\",\n        \"textColor\": \"#f68d2e\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"headerLogoUrl\": \"https://assets.example/logo-white.png\"\n    },\n    \"normalMode\": {\n      \"backgroundColor\": \"#ffffff\",\n      \"headerColor\": \"#4a4949\",\n      \"tabTitleFontColor\": \"#73c06b\",\n      \"paragraphFontColor\": \"#48484A\",\n      \"accentFontColor\": \"#48484A\",\n      \"navigationLinkFontColor\": \"#48484A\",\n      \"acceptBtn\": {\n        \"bgColor\": \"#48484A\",\n        \"strokeColor\": \"#48484A\",\n        \"textColor\": \"#ffffff\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"saveAndExitBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#48484A\",\n        \"textColor\": \"#48484A\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"denyBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#48484A\",\n        \"textColor\": \"#48484A\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"manageSettingsBtn\": {\n        \"bgColor\": \"#00FFFFFF\",\n        \"strokeColor\": \"#48484A\",\n        \"textColor\": \"#48484A\",\n        \"borderShape\": \"rounded\",\n        \"showShadow\": false\n      },\n      \"headerLogoUrl\": \"https://assets.example/logo-white.png\"\n    }\n  },\n  \"noticeConfig\": {\n    \"resurfacingElaboration\": \"noToggle\"\n  },\n  \"disclosure\": {\n    \"hide\": false,\n    \"hideCustomPurposes\": false,\n    \"stacks\": [\n      1,\n      42\n    ]\n  }\n}"

        /**
         * The config must be non-null, and its consentDataConfig must either be null or pass that
         * class's own isValid. Inside createConfiguration, consentDataConfig has already been
         * defaulted from the stub. So the check then rests on the ConsentDataConfiguration rules,
         * applied to either the caller's value or the default.
         */
        fun isValid(config: Configuration?): Boolean {
            return config != null &&
                    (config.consentDataConfig == null || config.consentDataConfig!!.isValid())
        }

        /**
         * Fills only the fields that are still null and leaves every value the input supplied. For
         * example, for the input {"cmpId": 7, "logging": true}, cmpId stays 7 and logging stays
         * true. Meanwhile displayNotice becomes true and defaultLocale becomes "en", both from the
         * stub. The replacement is whole-field, so a partly filled nested object such as uiConfig
         * is kept as given and is not merged with the stub's version.
         */
        fun setDefaultValues(config: Configuration) {
            // The default JSON is decoded again on every call, so each configuration gets its own
            // default objects. Changes to one instance's defaults cannot affect another instance.
            val stubConfig =
                Json { ignoreUnknownKeys = true }.decodeFromString<Configuration>(defaultConfigurationJson)

            // Inside apply, the bare names refer to config's properties. Each line reads the input
            // value and falls back to the stub only on null. libraryVersion is not in this list,
            // so it stays null when the input omits it.
            config.apply {
                cmpId = cmpId ?: stubConfig.cmpId
                appId = appId ?: stubConfig.appId
                cmpVersion = cmpVersion ?: stubConfig.cmpVersion
                configurationVersion =
                    configurationVersion ?: stubConfig.configurationVersion
                logging = logging ?: stubConfig.logging
                suppressUserInterface =
                    suppressUserInterface ?: stubConfig.suppressUserInterface
                displayNotice = displayNotice ?: stubConfig.displayNotice
                defaultLocale = defaultLocale ?: stubConfig.defaultLocale
                publisherCountry = publisherCountry ?: stubConfig.publisherCountry
                purposeOneTreatment =
                    purposeOneTreatment ?: stubConfig.purposeOneTreatment
                useNonStandardStacks =
                    useNonStandardStacks ?: stubConfig.useNonStandardStacks
                redisplayAfter = redisplayAfter ?: stubConfig.redisplayAfter
                consentDataConfig =
                    consentDataConfig ?: stubConfig.consentDataConfig
                geoTargeting = geoTargeting ?: stubConfig.geoTargeting
                supportedLocales = supportedLocales ?: stubConfig.supportedLocales
                topics = topics ?: stubConfig.topics
                localization = localization ?: stubConfig.localization
                uiConfig = uiConfig ?: stubConfig.uiConfig
                disclosure = disclosure ?: stubConfig.disclosure
                noticeConfig = noticeConfig ?: stubConfig.noticeConfig
            }
        }
    }
}
