package app.appnext.softwareupdateapi.controller

import app.appnext.softwareupdateapi.request.DataRequest
import app.appnext.softwareupdateapi.request.DataResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The version service: one request carries a batch of installed apps, encrypted into its data
 * field, and the answer carries their latest versions the same way.
 */
interface ApiService {
    @POST("checkversion")
    fun requestData(@Body request: DataRequest): Call<DataResponse>
}
