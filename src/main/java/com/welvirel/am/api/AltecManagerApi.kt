/*
 * Declares the HTTP endpoints of the Altec Manager REST API for Retrofit, and a companion that
 * builds the clients used to call them. Every endpoint returns an RxJava Observable. The companion
 * builds two clients as soon as it is first used: one on the base URL and one on that URL plus
 * "preview/". The instance getter picks between them by the previewMode flag, which
 * switchPreviewMode flips. Every call to createApi overwrites the shared okHttpClient field.
 */
package com.welvirel.am.api

import android.os.Build
import com.google.android.gms.security.ProviderInstaller
import com.welvirel.am.AltecManagerApplication
import io.reactivex.Observable
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Retrofit interface to the REST API of Altec Manager.
 *
 * All calls return an [Observable]; locale parameters default to "en_US".
 */


interface AltecManagerApi {
    @get:GET("news/all/")
    val news: Observable<NewsResponse>

    @get:GET("sbg/all/en_US")
    val seasonalBuyingGuide: Observable<BuyingResponse>

    @get:GET("deals/all")
    val deals: Observable<DealsResponse>

    @get:GET("products/all/en_US/withcustom")
    val products: Observable<ProductResponse>

    @get:GET("products/headphones/en_US")
    val headphonesProducts: Observable<ProductResponse>

    @get:GET("products/speakers/en_US")
    val speakerProducts: Observable<ProductResponse>

    @POST("userdevices/add")
    fun addUserDevice(@Body device: UserDevice): Observable<AddUserDeviceResponse>

    @POST("push/register")
    fun sendToken(@Body body: Token): Observable<RegisterTokenResponse>

    @POST("subscribers/add")
    fun addSubscription(@Body subscription: Subscription): Observable<AddSubscriptionResponse>

    /**
     * The locale default only applies to Kotlin callers: getTutorials() requests
     * "tutorials/all/en_US/withcustom".
     */
    @GET("tutorials/all/{locale}/withcustom")
    fun getTutorials(@Path("locale") locale: String = "en_US"): Observable<TutorialResponse>

    @GET("tips/all/{locale}/withcustom")
    fun getTips(@Path("locale") locale: String = "en_US"): Observable<TipResponse>

    /**
     * Because locale comes first, callers must name model to keep the default, e.g.
     * getTutorialsByModel(model = "X") resolves to "tutorials/model/X/en_US/withcustom".
     */
    @GET("tutorials/model/{model}/{locale}/withcustom")
    fun getTutorialsByModel(@Path("locale") locale: String = "en_US",
                            @Path("model") model: String): Observable<TutorialResponse>

    @GET("tips/model/{model}/{locale}/withcustom")
    fun getTipsByModel(@Path("locale") locale: String = "en_US",
                       @Path("model") model: String): Observable<TipResponse>

    /**
     * Retrofit fills placeholders by name, so the URL order differs from the parameter order
     * without harm.
     */
    @GET("tips/model/{model}/category/{category}/{locale}")
    fun getTipsByModelCategory(@Path("locale") locale: String = "en_US",
                               @Path("model") model: String,
                               @Path("category") category: String): Observable<TipResponse>

    @GET("tips/category/{category}/{locale}")
    fun getTipsByCategory(@Path("locale") locale: String = "en_US",
                          @Path("category") category: String): Observable<TipResponse>

    @GET("faq/all/{locale}")
    fun getFaqs(@Path("locale") locale: String = "en_US"): Observable<FaqResponse>

    @GET("faq/category/{category}/{locale}")
    fun getFaqsByCategory(@Path("locale") locale: String = "en_US",
                          @Path("category") category: String): Observable<FaqResponse>

    @GET("faq/model/{model}/{locale}")
    fun getFaqsByModel(@Path("locale") locale: String = "en_US",
                       @Path("model") model: String): Observable<FaqResponse>

    @GET("faq/model/{model}/category/{category}/{locale}")
    fun getFaqsByModelCategory(@Path("locale") locale: String = "en_US",
                               @Path("model") model: String,
                               @Path("category") category: String): Observable<FaqResponse>

    @get:GET("promo/all/en_US")
    val promoVideos: Observable<PromoVideoResponse>


    companion object {
        // Staging is fixed at false, so both clients are built on baseUrl.
        val staging = false
        val stagingUrl = "https://api-staging.example/api/"
        // Read once from the JVM system property "api.baseUrl" when the companion initializes,
        // falling back to the default; Retrofit requires the URL to end in "/".
        val baseUrl = System.getProperty("api.baseUrl", "https://api.example/api/")
        var previewMode = false

        // Initializers run in declaration order, so this client is built before previewInstance
        // and createApi runs twice on first companion access.
        val realInstance: AltecManagerApi = createApi(if (staging) stagingUrl else baseUrl)


        var previewInstance = createApi((if (staging) stagingUrl else baseUrl) + "preview/")


        /**
         * Return the preview instance when preview mode is on, otherwise the real instance
         *
         * @return the AltecManagerApi instance
         */

        val instance: AltecManagerApi
            get() = if (previewMode) {
                // The flag is checked on each access; Observables already obtained keep the client
                // they came from.
                previewInstance
            } else {
                realInstance
            }


        // Set by each createApi call; after init it holds the client of previewInstance, which is
        // built second.
        lateinit var okHttpClient: OkHttpClient

        fun switchPreviewMode() {
            previewMode = !previewMode
        }

        fun createApi(baseUrl: String): AltecManagerApi {

            // Runs only on API level 19 exactly; any exception is swallowed and setup continues
            // with the existing provider.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                try {
                    // Install an updated security provider on API 19 devices
                    ProviderInstaller.installIfNeeded(AltecManagerApplication.instance)
                } catch (e: Exception) {
                }
            }

            // Built with no interceptors or timeouts set, so OkHttp defaults apply.
            okHttpClient = OkHttpClient.Builder()
                    .build()

            // The Rx adapter lets methods return Observable, and Gson maps JSON response bodies
            // onto the response data classes.
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .build()
                    .create(AltecManagerApi::class.java)
        }
    }


}
