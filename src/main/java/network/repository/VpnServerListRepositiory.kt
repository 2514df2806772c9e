package network.repository

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import com.stv.app0.network.NetworkHelper
import com.stv.app0.network.OnNetworkListener
import network.ErrorResponse
import network.RetrofitAPIClient
import network.response.VpnServerListResponse

/**
 * Repository class for fetching the VPN server list.
 *
 * @param context The application context.
 */
class VpnServerListRepositiory(private val context: Context):OnNetworkListener {

    private var errorLiveData: MutableLiveData<ErrorResponse>? = MutableLiveData()
    private var serverListLiveData: MutableLiveData<VpnServerListResponse?>? = MutableLiveData()

    /**
     * Fetches the VPN server list.
     * This function initiates a network request to fetch the server list.
     */
    fun fetchServerList() {
        val apiService = RetrofitAPIClient.getApiService(context)
        val call = apiService.fetchVpnServerList()
        // The result comes back through onSuccess or onError below, with ErrorResponse given as
        // the error type.
        NetworkHelper.executeRequest(context,call,this, ErrorResponse::class.java)
    }

    override fun onSuccess(requestType: Int, response: Any?) {
        println("checking serverlist.." + response)
        // A null response clears the posted value, and any other type throws ClassCastException.
        // LiveData.setValue must run on the main thread.
        serverListLiveData?.value = response as VpnServerListResponse?
    }

    override fun onError(requestType: Int, errorResponse: Any?) {
        println("checking serverlist error.." + errorResponse)
        // Errors of any other type are only printed, with no toast and no LiveData update.
        if (errorResponse is ErrorResponse)
        {
            Toast.makeText(context, "" + errorResponse.getMessage(), Toast.LENGTH_SHORT).show()
            errorLiveData?.value = errorResponse

        }

    }

    /**
     * Returns the MutableLiveData containing the VPN server list.
     * @return MutableLiveData<VpnServerListResponse?>? - The MutableLiveData containing the VPN server list.
     */
    fun getServerListLiveData(): MutableLiveData<VpnServerListResponse?>? {
        return serverListLiveData
    }
}
