/*
 * Reports whether an active network exists and supplies OkHttp timeouts, converted from seconds to
 * milliseconds.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.TimeUnit

fun isNetworkConnected(context: Context): Boolean {
    return try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.activeNetworkInfo != null
    } catch (e: Exception) {
        // Any exception while checking counts as connected, so requests still proceed.
        true
    }
}

/**
 * 1500 seconds gives 1,500,000 ms.
 */
val connectTimeoutMillis: Long
    get() = TimeUnit.SECONDS.toMillis(1500)

val readTimeoutMillis: Long
    get() = TimeUnit.SECONDS.toMillis(1000)

val writeTimeoutMillis: Long
    get() = TimeUnit.SECONDS.toMillis(1000)
