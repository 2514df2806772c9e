package network

import network.response.VpnServerListResponse
import retrofit2.Call
import retrofit2.http.GET

/**
 * Retrofit API service interface.
 *
 * Defines all the endpoints used by the app by communicating over Retrofit.
 */
interface ApiService {
    /**
     * Resolved against the base URL; a leading slash would drop its path.
     */
    @GET("response")
    fun fetchVpnServerList(): Call<VpnServerListResponse>
}
