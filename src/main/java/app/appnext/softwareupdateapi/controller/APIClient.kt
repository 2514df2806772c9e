package app.appnext.softwareupdateapi.controller

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {

    private val client = OkHttpClient()

    /**
     * The base URL is read on every call, so the setting fourg.versionservice.url takes effect for
     * the next request. Callbacks run on the main thread, as Retrofit does on a device: the
     * listeners set LiveData values.
     */
    fun getApiService(): ApiService? {
        val mainHandler = Handler(Looper.getMainLooper())
        return Retrofit.Builder()
            .baseUrl(System.getProperty("fourg.versionservice.url", "https://api.example/engine/softwareupdateapi/"))
            .client(client)
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
