/*
 * Receives either the fetched versions or the failed app list, each with a running request count.
 */
package app.appnext.softwareupdateapi.updateversion

interface AppListResponseListener {

    fun onVersionsFetched(map: Map<String, String>, requestCount: Int)
    fun onVersionsFailed(list: ArrayList<AppDetail>, requestCount: Int)

}
