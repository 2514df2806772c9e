package app.appnext.softwareupdateapi.controller

import android.content.Context
import app.appnext.softwareupdateapi.request.DataRequest
import app.appnext.softwareupdateapi.request.UpdateRequest
import app.appnext.softwareupdateapi.updateversion.AppDetail
import app.appnext.softwareupdateapi.updateversion.AppVersionResponse
import com.google.gson.Gson
import engine.app.ecrypt.MCrypt

/**
 * The engine's data protocol: a request's JSON travels encrypted with MCrypt, as lowercase hex, in
 * the data field, and an answer's data field is decrypted the same way before Gson reads it.
 */
class DataHelper {

    private val gson = Gson()
    private val crypt = MCrypt()

    fun createRequest(context: Context, list: ArrayList<AppDetail>): DataRequest {
        val request = DataRequest()
        request.data = MCrypt.bytesToHex(crypt.encrypt(gson.toJson(UpdateRequest(context, list))))
        return request
    }

    fun parseResponse(data: String): AppVersionResponse {
        return gson.fromJson(String(crypt.decrypt(data), Charsets.UTF_8), AppVersionResponse::class.java)
    }
}
