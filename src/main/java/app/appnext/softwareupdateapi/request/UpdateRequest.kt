/*
 * Builds the JSON body for an app version lookup. On construction it reads the app id, device,
 * locale and launch details from the context and helper classes, and pairs them with the caller's
 * list of apps. Gson writes each field under the key in its SerializedName, so renaming a Kotlin
 * property does not change the wire format.
 */
package app.appnext.softwareupdateapi.request

import android.content.Context
import app.appnext.softwareupdateapi.updateversion.AppDetail
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import engine.app.fcm.GCMPreferences
import engine.app.rest.rest_utils.RestUtils
import engine.app.server.v2.DataHubConstant

class UpdateRequest(context: Context, list: ArrayList<AppDetail>) {
    companion object {
        private var osType = "1"
    }

    @SerializedName("app_id")
    private var app_id: String?

    @SerializedName("os")
    private var os: String

    /**
     * Only this field and unique_id carry Expose. That matters only if the Gson instance excludes
     * fields without that annotation.
     */
    @Expose
    @SerializedName("app_details")
    private var app_details: ArrayList<AppDetail> = arrayListOf()

    @SerializedName("virtual_id")
    private var virtual_id: String


    @SerializedName("country")
    private var country: String


    @SerializedName("version")
    private var version: String

    @SerializedName("osversion")
    private var osversion: String

    @SerializedName("dversion")
    private var dversion: String

    @SerializedName("screen")
    private var screen: String


    @SerializedName("launchcount")
    private var launchCount: String


    @Expose
    @SerializedName("unique_id")
    private var unique_id: String

    /**
     * Every value is captured once here, so a request reflects device state at the moment it is
     * constructed.
     */
    init {
        app_id = DataHubConstant.APP_ID
        os = osType
        virtual_id = GCMPreferences(context).virtualGCMID
        country = RestUtils.getCountryCode(context)
        version = RestUtils.getVersion(context)
        osversion = RestUtils.getOSVersion(context)
        dversion = RestUtils.getDeviceVersion(context)
        screen = RestUtils.getScreenDimens(context)
        launchCount = RestUtils.getAppLaunchCount()
        unique_id = GCMPreferences(context).uniqueId
        app_details = list
    }
}
