/*
 * Collects the installed packages off the main thread, splits them into user-installed apps and
 * updated system apps plus a combined list, publishes each through LiveData, then asks
 * VersionService for remote versions in batches of ten. Fetched versions go into one map keyed by
 * package name. Apps whose request failed go into an error list that flushErrors sends again.
 * loadInstalledApps must run first, because initLists creates the lists and LiveData holders;
 * until then the LiveData getters return null and applyMappedValue returns an empty string.
 */
package app.appnext.softwareupdateapi.updateversion

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.internal.LinkedTreeMap
import engine.app.utils.DebugLogger
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object FetchData {

    private var allApps: ArrayList<AppDetail>? = null
    /**
     * Package name to fetched version, merged across all batches and cleared at the start of each
     * load.
     */
    private var responseMap: MutableMap<String, String>? = null
    private var downloadedApps: ArrayList<AppDetail>? = null
    private var systemApps: ArrayList<AppDetail>? = null
    private var isLoading: Boolean = false
    /**
     * Apps whose version request failed, created on the first failure; if it is non-empty when all
     * answers are in, hasPending is set.
     */
    private var errorList: ArrayList<AppDetail>? = null
    private var allAppsLive: MutableLiveData<ArrayList<AppDetail>>? = null
    private var downloadedAppsLive: MutableLiveData<ArrayList<AppDetail>>? = null
    private var systemAppsLive: MutableLiveData<ArrayList<AppDetail>>? = null
    /**
     * True from the start of loadInstalledApps until onResponseComplete counts every answer, so a
     * second load cannot start while one is running.
     */
    private var pendingLoading = MutableLiveData<Boolean>()
    /**
     * Set true after every successful batch, not only the last, and exposed through
     * getLoadingState.
     */
    private var versionsLoaded = MutableLiveData<Boolean>()
    /**
     * Only ever set to true here, when loading finishes with failed apps.
     */
    private var hasPending = MutableLiveData<Boolean>()

    /**
     * Callbacks given to requestVersionApi; onPending(true) fires only when failures remain after
     * the last answer.
     */
    interface FetchResponseListener {
        fun onComplete(complete: Boolean)
        fun onPending(pending: Boolean)
    }

    /**
     * Resends the failed apps without a listener. Clearing the list afterwards leaves the queued
     * requests intact, because requestVersionApi hands each batch to VersionService as a copy.
     */
    fun flushErrors(context: Context) {
        errorList?.let {
            requestVersionApi(context, it, null)
            it.clear()
        }
        errorList = null
    }

    /**
     * Acts only when the reported total of answered apps reaches the number of apps requested.
     * onPending fires before onComplete, so listeners see failures before the finish signal. This
     * assigns LiveData.value, so it must run on the main thread.
     */
    private fun onResponseComplete(answeredCount: Int, requestedCount: Int, responseListener: FetchResponseListener?) {
        if (answeredCount == requestedCount) {
            if (errorList?.isNotEmpty() == true) {
                hasPending.value = true
                responseListener?.onPending(true)
            }
            pendingLoading.value = false
            responseListener?.onComplete(true)
            Log.e("NotificationService", "pendingList loading ${pendingLoading.value}")
        }
    }

    /**
     * Looks up the fetched version for pkgName, stores it on the item at index in the chosen list
     * through setFilePath, and returns it. Returns an empty string when no version is known; an
     * unknown listType only returns the value.
     */
    fun applyMappedValue(pkgName: String, listType: String, index: Int): String {
        responseMap?.get(pkgName)?.let {
            when (listType) {
                "Update_Found" -> {
                    // An index out of range leaves the list untouched but still returns the
                    // version.
                    if (index < allApps?.size ?: 0) {
                        allApps?.get(index)?.setFilePath(it)
                        // Drop entries whose version is unknown or already up to date
                        if (allApps?.get(index)?.getCurrentVersion().equals("Varies with device")) {
                            // Removing shifts later items down, so the same index then points at
                            // the next app, and the LiveData that shares this list instance sees
                            // the removal.
                            allApps?.removeAt(index)
                        } else if (allApps?.get(index)
                                ?.getCurrentVersion() == allApps?.get(index)?.getFilePath()
                        ) {
                            allApps?.removeAt(index)
                        }
                    }
                }
                "Downloaded_Apps" -> {
                    if (index < downloadedApps?.size ?: 0) {
                        downloadedApps?.get(index)?.setFilePath(it)
                    }
                }
                "System_Apps" -> {
                    if (index < systemApps?.size ?: 0) {
                        systemApps?.get(index)?.setFilePath(it)
                    }
                }
            }
            return it
        }
        return ""
    }

    /**
     * Does nothing for a null or empty list. Resets VersionService's total count first, so answers
     * are counted from zero for this run.
     */
    fun requestVersionApi(context: Context, updateList: ArrayList<AppDetail>?, responseListener: FetchResponseListener?) {
        if ((updateList?.size ?: 0) > 0) {
            var index = 0
            val batch = ArrayList<AppDetail>()
            var requestCount = 0
            VersionService.setTotalCount(0)
            updateList?.let { list ->
                // Versions are requested in batches of up to 10 apps
                list.forEachIndexed { position, it ->
                    batch.add(it)
                    index++
                    if (batch.size == 10 || index == list.size) {
                        DebugLogger.d(
                            "FetchData",
                            "List size ${allApps?.size} Count $index Index $position"
                        )
                        // The callbacks read this captured variable when they run, so completion
                        // is judged against the number queued by that time; for 23 apps that count
                        // ends at 23.
                        requestCount += batch.size
                        // Copied because the shared batch buffer is cleared and refilled for the
                        // next group.
                        VersionService(context, ArrayList(batch), object :
                            AppListResponseListener {

                            override fun onVersionsFetched(
                                successMap: Map<String, String>, total: Int
                            ) {
                                // Created here as well, because flushErrors can reach this path
                                // when loadInstalledApps has not run.
                                if (responseMap == null) {
                                    responseMap = LinkedTreeMap()
                                }
                                responseMap?.putAll(successMap)
                                versionsLoaded.value = true
                                onResponseComplete(total, requestCount, responseListener)
                            }

                            override fun onVersionsFailed(
                                failedApps: ArrayList<AppDetail>, total: Int
                            ) {
                                if (errorList == null) {
                                    errorList = arrayListOf()
                                }
                                failedApps.let { errorList?.addAll(it) }
                                onResponseComplete(total, requestCount, responseListener)
                            }
                        })
                        batch.clear()
                    }
                }
            }
        }
    }

    fun loadInstalledApps(context: Context) {
        // Returns at once while a load or its version requests are still in progress.
        if (pendingLoading.value == true) return
        initLists()
        pendingLoading.value = true
        CoroutineScope(Dispatchers.IO).launch {
            setLoading(true)
            // The lists are reused across loads, so they are emptied before refilling; allApps
            // then receives downloaded apps before system apps, and that order sets the indices
            // used by applyMappedValue.
            downloadedApps?.clear()
            systemApps?.clear()
            allApps?.clear()
            responseMap?.clear()
            val packages = context.packageManager.getInstalledPackages(0)
            packages.forEach { packageInfo ->
                val detail = createAppDetail(context, packageInfo)
                // Apps without the system flag count as downloaded, system apps count only if they
                // carry FLAG_UPDATED_SYSTEM_APP, and all other system apps are skipped.
                if (!isSystemApp(packageInfo)) {
                    downloadedApps?.add(detail)
                } else if (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0) {
                    systemApps?.add(detail)
                }
            }
            downloadedApps?.let { allApps?.addAll(it) }
            systemApps?.let { allApps?.addAll(it) }
            withContext(Dispatchers.Main) {
                // The LiveData holders receive the same list objects, so later in-place changes
                // reach observers without a new value being set.
                allAppsLive?.value = allApps
                systemAppsLive?.value = systemApps
                downloadedAppsLive?.value = downloadedApps
                println("FetchData.getInstalledApps ${getDownloadedLive()?.value}")
                setLoading(false)
                allApps?.let {
                    // The map is cleared again just before the requests, on the main thread, where
                    // the callbacks also write to it.
                    responseMap?.clear()
                    requestVersionApi(context, it, null)
                }
            }
        }
    }

    private fun initLists() {
        if (allAppsLive == null) {
            allAppsLive = MutableLiveData()
        }
        if (downloadedAppsLive == null) {
            downloadedAppsLive = MutableLiveData()
        }
        if (systemAppsLive == null) {
            systemAppsLive = MutableLiveData()
        }
        if (downloadedApps == null) {
            downloadedApps = arrayListOf()
        }
        if (systemApps == null) {
            systemApps = arrayListOf()
        }
        if (allApps == null) {
            allApps = arrayListOf()
        }
        if (responseMap == null) {
            responseMap = LinkedTreeMap()
        }
    }

    /**
     * Builds one entry from the package manager and the APK file at publicSourceDir; the file's
     * length gives the size and its last-modified time serves as the install time.
     */
    private fun createAppDetail(
        context: Context, packageInfo: PackageInfo
    ): AppDetail {

        val detail = AppDetail()
        detail.setPkgName(packageInfo.packageName)
        detail.setCurrentVersion(packageInfo.versionName)


        detail.setAppName(
            context.packageManager?.getApplicationLabel(
                context.packageManager?.getApplicationInfo(
                    packageInfo.packageName, PackageManager.GET_META_DATA
                )!!
            )
        )
        detail.setIcon(
            context.packageManager?.getApplicationIcon(
                context.packageManager?.getApplicationInfo(
                    packageInfo.packageName, PackageManager.GET_META_DATA
                )!!
            )
        )
        val installPath =
            context.packageManager.getApplicationInfo(packageInfo.packageName, 0).publicSourceDir
        val file = File(installPath)
        detail.setSize(file.length())
        // The download URL field holds the readable size text from formatSize.
        detail.setDownloadUrl(formatSize(file.length()))
        val dateFormat = SimpleDateFormat("MMM d yyyy")
        detail.setInstallTime(file.lastModified())
        // The label holds the install date formatted as short month name, day and year.
        detail.setLabel(dateFormat.format(Date(file.lastModified())))
        detail.setInstalled(true)
        return detail
    }


    private fun isSystemApp(packageInfo: PackageInfo): Boolean {
        return (packageInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
    }

    /**
     * Example: 1536 bytes gives log10(1536) / log10(1024) ≈ 1.06, truncated to 1, and 1536 / 1024
     * = 1.5 formats as "1.5 KB". Zero or negative sizes return "0".
     */
    private fun formatSize(sizeInBytes: Long): String {
        if (sizeInBytes <= 0) return "0"

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(sizeInBytes.toDouble()) / log10(1024.0)).toInt()

        val formatter = DecimalFormat("#,##0.#")
        return formatter.format(sizeInBytes / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }

    fun getLoadingState(): MutableLiveData<Boolean> = versionsLoaded
    /**
     * Drops the package from the version map and from all three lists, then republishes the lists
     * on the main thread. Below API 24 only the map entry is removed and nothing is republished.
     */
    suspend fun removeItems(removedItem: String) {
        responseMap?.remove(removedItem)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            allApps?.removeIf { isMatchingUpdate(removedItem, it) }
            downloadedApps?.removeIf { isMatchingDownloaded(removedItem, it) }
            systemApps?.removeIf { isMatchingSystem(removedItem, it) }
            withContext(Dispatchers.Main) {
                setLoading(false)
                allAppsLive?.value = allApps
                systemAppsLive?.value = systemApps
                downloadedAppsLive?.value = downloadedApps
            }
        }
    }

    private fun isMatchingUpdate(removedItem: String, allApp: AppDetail): Boolean {
        return allApp.getPkgName() == removedItem
    }

    private fun isMatchingSystem(removedItem: String, systemApp: AppDetail): Boolean {
        return systemApp.getPkgName() == removedItem
    }

    private fun isMatchingDownloaded(removedItem: String, downloadedApp: AppDetail): Boolean {
        return downloadedApp.getPkgName() == removedItem
    }


    fun setLoading(value: Boolean) {
        isLoading = value
    }

    fun getAllLive(): MutableLiveData<ArrayList<AppDetail>>? {
        return allAppsLive
    }

    fun getDownloadedLive(): MutableLiveData<ArrayList<AppDetail>>? {
        return downloadedAppsLive
    }

    fun getSystemLive(): MutableLiveData<ArrayList<AppDetail>>? {
        return systemAppsLive
    }

    fun getErrorList(): ArrayList<AppDetail>? {
        return errorList
    }

    /**
     * Replaces the shared failure list; flushErrors resends whatever list is set here.
     */
    fun setErrorList(errorList: ArrayList<AppDetail>?) {
        FetchData.errorList = errorList
    }

}
