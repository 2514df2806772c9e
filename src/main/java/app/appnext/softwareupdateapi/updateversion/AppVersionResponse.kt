/*
 * Gson target for the version reply; app_details becomes a string-to-string map that may be null.
 */
package app.appnext.softwareupdateapi.updateversion

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("app_details")
    val appDetails: Map<String, String>?,
    private val message: String,
    private val status: String
)
