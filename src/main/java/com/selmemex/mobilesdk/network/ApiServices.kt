/*
 * Builds one Retrofit instance on the given base URL and creates five service interfaces from it.
 * The init block sets up a shared OkHttp client with ten-second timeouts and the redirect
 * interceptor, plus a lenient JSON converter. The getters only return the instances built there.
 */
package com.selmemex.mobilesdk.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

@ExperimentalSerializationApi
internal class ApiServices(baseUrl: String) {

    private val vendorsService: VendorListApi
    private val logsService: LogApi
    private val configurationService: ConfigurationApi
    private val geolocationService: GeolocationApi
    private val languageService: PurposesApi

    /**
     * When the system property jaldavia.server is set (read per request), https://HOST/PATH?Q goes
     * to {jaldavia.server}/HOST/PATH?Q instead; otherwise the request is left unchanged.
     */
    private val localServerInterceptor = Interceptor { chain ->
        val request = chain.request()
        // Trailing slashes are stripped so that joining with "/" and the host never yields a
        // double slash.
        val server = System.getProperty("jaldavia.server")?.trimEnd('/')
        // A missing or empty property sends the original request unchanged.
        if (server.isNullOrEmpty()) return@Interceptor chain.proceed(request)
        val url = request.url()
        // A null query becomes an empty string, so no bare "?" is appended.
        val query = url.encodedQuery()?.let { "?$it" } ?: ""
        // The original host becomes the first path segment under the server, and the original port
        // is dropped; an unparsable result falls back to the original request.
        val target = HttpUrl.parse(server + "/" + url.host() + url.encodedPath() + query)
            ?: return@Interceptor chain.proceed(request)
        chain.proceed(request.newBuilder().url(target).build())
    }

    /**
     * Runs after localServerInterceptor is initialized, since Kotlin initializes properties and
     * init blocks in declaration order.
     */
    init {

        val client = OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addInterceptor(localServerInterceptor)
            .build()
        val contentType = MediaType.get("application/json")
        // Response keys that the model classes lack are ignored instead of failing decoding.
        val converterFactory = Json { ignoreUnknownKeys = true }.asConverterFactory(contentType)
        val retrofit = Retrofit.Builder()
            .addConverterFactory(converterFactory)
            .baseUrl(baseUrl)
            .client(client)
            .build()

        // Every service shares this Retrofit instance, and with it the base URL, timeouts,
        // interceptor and converter.
        vendorsService = retrofit.create(VendorListApi::class.java)
        logsService = retrofit.create(LogApi::class.java)
        configurationService = retrofit.create(ConfigurationApi::class.java)
        geolocationService = retrofit.create(GeolocationApi::class.java)
        languageService = retrofit.create(PurposesApi::class.java)
    }

    fun getConfigurationService(): ConfigurationApi {
        return configurationService
    }
    fun getGeolocationService(): GeolocationApi {
        return geolocationService
    }

    fun getLanguageService(): PurposesApi {
        return languageService
    }
    fun getLogsService(): LogApi{
        return logsService
    }

    fun getVendorsService(): VendorListApi{
        return vendorsService
    }
}
