/*
 * Sends one version request per instance as soon as it is constructed. The app list becomes a
 * DataRequest, goes through the API client and NetworkHelper, and each outcome reaches the
 * listener. A counter in the companion object is shared by every instance and grows by the list
 * size on each outcome, so listeners can compare it with the number of apps they asked about.
 */
package app.appnext.softwareupdateapi.updateversion

import android.content.Context
import app.appnext.softwareupdateapi.controller.APIClient
import app.appnext.softwareupdateapi.controller.DataHelper
import app.appnext.softwareupdateapi.controller.NetworkHelper
import app.appnext.softwareupdateapi.controller.OnNetworkListener
import app.appnext.softwareupdateapi.request.DataRequest
import app.appnext.softwareupdateapi.request.DataResponse
import engine.app.utils.DebugLogger
import retrofit2.Call

class VersionService(
    context: Context, requestList: ArrayList<AppDetail>, appListResponseListener: AppListResponseListener
) {


    private var context: Context? = context
    private var requestList: ArrayList<AppDetail>? = requestList
    val listener: AppListResponseListener = appListResponseListener

    init {
        fetchData()
    }

    /**
     * The total persists across instances until setTotalCount resets it. For example, lists of 3
     * and 5 apps yield counts of 3 and then 8, in whichever order their replies arrive.
     */
    companion object {
        private var totalCount = 0
        fun getTotalCount(): Int {
            return totalCount
        }

        fun setTotalCount(count: Int) {
            totalCount = count

        }
    }

    private fun accumulateRequestCount() {
        totalCount += (requestList?.size ?: 0)
    }

    private fun fetchData() {
        if (context != null) {
            val request: DataRequest? = requestList?.let {
                DataHelper().createRequest(
                    context!!, it
                )
            }
            // A call is built only when both a context and a request list exist; otherwise nothing
            // is sent and the listener is never called.
            val call: Call<DataResponse>? = if (request != null) {
                APIClient.getApiService()!!.requestData(request)
            } else {
                null
            }
            if (call != null) {
                NetworkHelper().execute(
                    context!!, call,
                    object : OnNetworkListener {

                        override fun onSuccess(statusCode: Int, response: DataResponse) {
                            DebugLogger.logd("FetchData", "Success")
                            accumulateRequestCount()
                            // The count rises before parsing, but the listener is called only when
                            // the parsed reply has a non-null app_details map.
                            DataHelper().parseResponse(response.data).appDetails?.let {
                                listener.onVersionsFetched(it, getTotalCount())
                            }

                        }

                        override fun onFailure(errMsg: String) {
                            DebugLogger.logd("FetchData", "Error>> failed" + errMsg)
                            accumulateRequestCount()
                            requestList?.let {
                                listener.onVersionsFailed(it, getTotalCount())
                            }

                        }

                        override fun onError(statusCode: Int, response: String) {
                            DebugLogger.logd("FetchData", "Error>>$response")
                            accumulateRequestCount()
                            requestList?.let {
                                listener.onVersionsFailed(it, getTotalCount())
                            }

                        }

                    })
            }
        }
    }
}
