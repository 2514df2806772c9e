package network

import android.content.Context
import engine.app.fcm.GCMPreferences
import engine.app.rest.rest_utils.RestUtils
import engine.app.server.v2.DataHubConstant
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit API client  used to create an instance of the [ApiService] interface,
 * which provides the methods for making network requests.
 */
object RetrofitAPIClient {


    /**
     * Created on the first getApiService call and then reused for the object's lifetime.
     */
    private var apiService: ApiService? = null

    /**
     * Adds custom headers to the OkHttp client.
     * @param builder OkHttpClient.Builder used to build the OkHttpClient.
     * @param context Application context.
     */
    private fun addHeader(builder: OkHttpClient.Builder, context: Context) {
        // These values are read once, when the client is built, so every request for the life of
        // the cached service sends the same ones.
        val appVersionName = RestUtils.getAppVersion(context)
        val appLaunchCount = RestUtils.getLaunchCount()
        val countryCode = RestUtils.getCountryCode(context)
        val appId = DataHubConstant.APP_ID
        val gcmPreferences = GCMPreferences(context)
        val uniqueId = gcmPreferences.getUniqueId()

        // Each request is rebuilt with the six values captured above before it is passed on.
        builder.interceptors().add(
            Interceptor { chain ->
                val request: Request = chain.request()
                    .newBuilder()
                    .addHeader("app_id", appId)
                    .addHeader("version", appVersionName)
                    .addHeader("launchcount", appLaunchCount)
                    .addHeader("os", "1")
                    .addHeader("country", countryCode)
                    .addHeader("unique_id", uniqueId)
                    .build()
                chain.proceed(request)
            }
        )
    }

    /**
     * Sets the timeouts for the OkHttpClient.
     * @param builder OkHttpClient.Builder used to build the OkHttpClient.
     */
    private fun setTimeouts(builder: OkHttpClient.Builder) {
        // The timeout getters already return milliseconds, so the unit here must stay
        // MILLISECONDS.
        builder
            .connectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutMillis, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)

    }

    /**
     * Creates an OkHttpClient with the desired configuration.
     * and adds headers.
     * @param context Application context.
     * @return Configured OkHttpClient instance.
     */
    private fun createOkHttpClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
        setTimeouts(builder)
        addHeader(builder, context)
        return builder.build()
    }

    /**
     * Creates an instance of the ApiService interface using Retrofit.
     * @param context Application context.
     * @return ApiService instance.
     */
    private fun createApiService(context: Context): ApiService {
        // The base URL ends in a slash so the relative endpoint path resolves beneath it.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("fourg.vpnserver.url", "https://api.example/engine/vpnserviceapi/"))
            .client(createOkHttpClient(context)) // Set the OkHttpClient
            .addConverterFactory(GsonConverterFactory.create()) // Add converter factory for parsing JSON response
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Returns the singleton instance of the ApiService interface.
     * @param context Application context.
     * @return ApiService instance.
     */
    fun getApiService(context: Context): ApiService {
        // Only the context from the first successful call is used; later contexts are ignored once
        // the service exists.
        if (apiService == null) {
            synchronized(RetrofitAPIClient::class.java) {
                if (apiService == null) {
                    apiService = createApiService(context)
                }
            }
        }
        // Non-null here because the block above assigns it whenever it was null.
        return apiService!!
    }
}
