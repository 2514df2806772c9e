package app.appnext.softwareupdateapi.controller

import android.content.Context
import app.appnext.softwareupdateapi.request.DataResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NetworkHelper {

    /**
     * Runs the call in the background. A 2xx answer with a body goes to onSuccess, any other
     * answer to onError with its code and error body, and a request that got no answer (no
     * connection, timeout) to onFailure.
     */
    fun execute(context: Context, call: Call<DataResponse>, listener: OnNetworkListener) {
        call.enqueue(object : Callback<DataResponse> {
            override fun onResponse(call: Call<DataResponse>, response: Response<DataResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    listener.onSuccess(response.code(), body)
                } else {
                    listener.onError(response.code(), response.errorBody()?.string() ?: response.message())
                }
            }

            override fun onFailure(call: Call<DataResponse>, t: Throwable) {
                listener.onFailure(t.message ?: t.toString())
            }
        })
    }
}
