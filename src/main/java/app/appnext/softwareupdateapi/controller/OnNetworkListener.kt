/*
 * Takes the three outcomes of NetworkHelper.execute: a usable answer, an error answer, or none.
 */
package app.appnext.softwareupdateapi.controller

import app.appnext.softwareupdateapi.request.DataResponse

interface OnNetworkListener {
    fun onSuccess(statusCode: Int, response: DataResponse)
    fun onFailure(errMsg: String)
    fun onError(statusCode: Int, response: String)
}
