/*
 * Runs a VPN connect screen: it fetches a server list through VpnServerListModel, converts it on a
 * background task into Server objects kept in the shared companion serverList, and shows the
 * server saved in SessionManager. Connecting goes from toggleConnection through the VpnService
 * permission launcher to startVpnDownload, which downloads the server's .ovpn file into the cache,
 * passes its text to OpenVpnApi.a and then opens ConnectingActivity. Status arrives as
 * "connectionState" local broadcasts, which statusReceiver passes to onConnected and
 * onVpnStateChanged. Those update the views and the isConnected and isConnecting flags, which
 * toggleConnection, loadServer and onClick read to choose between connecting and disconnecting.
 * The receiver is registered in onResume and unregistered in onDestroy.
 */
package com.android.vpnapp.fragments

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.android.vpnapp.activity.ConnectingActivity
import com.android.vpnapp.activity.SelectServersActivity
import com.android.vpnapp.managers.SessionManager
import com.android.vpnapp.managers.UsageManager
import com.android.vpnapp.models.Server
import com.android.vpnapp.utils.AppAnalytics
import com.android.vpnapp.utils.Utils as AppUtils
import com.android.vpnapp.viewmodel.VpnServerListModel
import com.apps.vpn.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import engine.app.adshandler.AHandler
import engine.app.analytics.AppAnalyticsKt
import engine.app.server.v2.Slave
import engine.app.serviceprovider.Utils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import network.response.VpnServerItem
import network.response.VpnServerListResponse

/**
 * Implements View.OnClickListener so that connectLayout and statusText share onClick, which
 * branches on the view id.
 */
class VpnMainFragment : Fragment(), View.OnClickListener {

    // Views
    private var toolbar: Toolbar? = null
    private var statusText: TextView? = null
    private var actionText: TextView? = null
    private var flagImage: ImageView? = null
    private var serverNameText: TextView? = null
    private var connectButton: AppCompatButton? = null

    private var connectLayout: ConstraintLayout? = null
    private var buttonView: View? = null
    private var connectedIcon: LottieAnimationView? = null
    private var connectingAnimation: LottieAnimationView? = null
    private var connectedAnimation: LottieAnimationView? = null

    private var durationText: TextView? = null
    private var byteInText: TextView? = null
    private var byteOutText: TextView? = null

    // Data / State
    private var selectedServer: Server? = null
    private var sessionManager: SessionManager? = null
    private var usageManager: UsageManager? = null
    /**
     * Non-null once a list conversion has started; onServerListLoaded starts a new one only while
     * this is null, and onClick sets it back to null to allow a reload.
     */
    private var serverListTask: MyVpnListAysntask? = null
    private var viewModel: VpnServerListModel? = null
    /**
     * Set in onViewCreated and handed to SessionManager and UsageManager.
     */
    private var activity: Activity? = null
    /**
     * Built in onViewCreated; dismissProgressDialog sets it back to null.
     */
    private var progressDialog: Dialog? = null

    /**
     * toggleConnection connects only while both flags are false. "CONNECTED" and onConnected set
     * both to true. "DISCONNECTED" always clears isConnecting and uses isConnected to decide
     * whether the connected views need a full reset.
     */
    private var isConnected = false
    private var isConnecting = false

    // Launchers
    private val serverSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A non-null argument makes loadServer re-read the saved server and start a connection
            // to it, dropping a live tunnel first.
            sessionManager?.let {
                it.getSelectedServer()
                loadServer("server1")
            }
        }
    }

    /**
     * Launched only when VpnService.prepare returned a consent intent; on consent the config
     * download starts.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->


        if (result.resultCode == Activity.RESULT_OK) {
            try {
                startVpnDownload()
            }catch (ex:Exception){
                Utils.e(ex)
            }
        }else{
            // Setting isConnected first makes the "DISCONNECTED" branch run its full reset, which
            // undoes the connecting text and animations that toggleConnection already started.
            isConnected=true
            onVpnStateChanged("DISCONNECTED")
            Utils.E(getString(R.string.strPermissionDenied))
        }
    }

    /**
     * Receives the result of the ConnectingActivity that connectWithConfigFile opens; RESULT_OK
     * from it drops the tunnel.
     */
    private val connectingLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->


        if (result.resultCode == Activity.RESULT_OK) {
            try {
                disconnectVpn()
            }catch (ex:Exception){
                Utils.e(ex)
            }
        }
    }

    /**
     * Set in initViews from the current day as day, three-letter English month and four-digit year
     * joined by hyphens; it prefixes the per-day usage key.
     */
    private var dateText: String? = null

    /**
     * Adds one to both the per-day key "<dateText>_connections" and "totalConnections"; each write
     * is skipped when usageManager is null. It is called only from the "CONNECTED" branch, so the
     * repeated onConnected broadcasts do not count.
     */
    private fun incrementConnectionCount() {
        val todayCount = usageManager?.getLong("${dateText}_connections")
        val totalCount = usageManager?.getLong("totalConnections")
        if (todayCount != null) {
            usageManager?.putLong("${dateText}_connections", todayCount + 1)
        }
        if (totalCount != null) {
            usageManager?.putLong("totalConnections", totalCount + 1)
        }
    }

    /**
     * Created by startGrowAnimation and startShrinkAnimation during a connect; stopAnimations ends
     * them and sets them back to null.
     */
    private var growAnimator: ValueAnimator? = null
    private var shrinkAnimator: ValueAnimator? = null

    /**
     * Each "connectionState" broadcast may carry duration, byteIn, byteOut and state extras; the
     * traffic fields and the state are handled in separate try blocks.
     */
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("MainActivity", "Test onReceive status..." + intent.getStringExtra("state"))

            try {
                val duration = intent.getStringExtra("duration")
                if (duration != null) {
                    onConnected(duration)
                }

                val byteInRaw = intent.getStringExtra("byteIn")
                val byteOutRaw = intent.getStringExtra("byteOut")

                // Keeps the text before the first "-" and drops its first character, so a value
                // "x12 kB-3 kB" becomes "12 kB". A missing extra falls back to
                // R.string.strStaticSpeed. An empty leading part makes substring throw, and the
                // catch below skips the traffic update.
                val byteIn = (byteInRaw ?: getString(R.string.strStaticSpeed)).split("-")[0].substring(1)
                val byteOut = (byteOutRaw ?: getString(R.string.strStaticSpeed)).split("-")[0].substring(1)

                updateTraffic(byteIn, byteOut)

            }catch (ex:Exception){
                ex.printStackTrace()
            }


                // Because this try is separate, a malformed traffic extra does not stop the state
                // from being applied.
                try {


                    val status = intent.getStringExtra("state")
                    onVpnStateChanged(status)
                }catch (ex:Exception){
                    Utils.e(ex)
                }
        }
    }

    /**
     * Holds the last non-null state; checkNetworkAgain compares against it after its delay.
     */
    private var lastState = ""

    fun updateTraffic(inBytes: String?, outBytes: String?) {
        byteInText?.text = inBytes
        byteOutText?.text = outBytes
    }

    /**
     * Shows the connected screen as the "CONNECTED" branch of onVpnStateChanged does, without
     * counting a connection, and also shows the elapsed time. It runs on every broadcast that
     * carries a duration.
     */
    fun onConnected(time: String?) {
        isConnected = true
        isConnecting = true
        statusText?.text = getString(R.string.strStatusConnected)
        actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connected, 0, 0, 0)
        actionText?.text =
            getString(R.string.strConnected)



        connectButton?.visibility = View.GONE
        connectedIcon?.visibility = View.VISIBLE
        setButtonVisible(false)

        connectingAnimation?.playAnimation()
        connectedAnimation?.playAnimation()


        connectButton?.visibility = View.GONE
        durationText?.visibility = View.VISIBLE

       durationText!!.text =
            time
        sendStateAnimBroadcast()
    }

    /**
     * Sends a "connectionStateAnim" local broadcast with no extras; nothing is sent while the
     * fragment has no activity.
     */
    fun sendStateAnimBroadcast() {
        val intent = Intent("connectionStateAnim")
        val fragmentActivity = getActivity() ?: return
        LocalBroadcastManager.getInstance(fragmentActivity)
            .sendBroadcast(intent)
    }

    /**
     * A null state is ignored. Any state not listed below only updates lastState.
     */
    fun onVpnStateChanged(state: String?) {

        Log.d("MainActivity", "Test onReceive status 111..." + state)
        if (state == null) return
        lastState = state

        when (state) {

            "CONNECTED" -> {
                isConnected = true
                isConnecting = true
                statusText?.text = getString(R.string.strStatusConnected)
                actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connected, 0, 0, 0)
                actionText?.text = getString(R.string.strConnected)
                connectButton?.visibility = View.GONE
                connectedIcon?.visibility = View.VISIBLE
                setButtonVisible(false)
                connectingAnimation?.playAnimation()
                connectedAnimation?.playAnimation()
                // Hidden again because setButtonVisible(false) just above made the button visible.
                connectButton?.visibility = View.GONE
                durationText?.visibility = View.VISIBLE
                // Update main and daily counts
                incrementConnectionCount()
                sendStateAnimBroadcast()
            }
            "DISCONNECTED" -> {
                // Repeated "DISCONNECTED" broadcasts skip the reset below once isConnected is
                // false, and only show the connect button again.
                isConnecting = false
                if (isConnected) {
                    isConnected = false
                    OpenVPNService.Y0()
                    connectedIcon?.visibility = View.GONE
                    statusText?.text = getString(R.string.strStatusDisconnected)
                    actionText?.text = getString(R.string.strDisconnected)
                    actionText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    stopAnimations()
                    stopConnectAnimations()
                }
                connectButton?.visibility = View.VISIBLE
                connectedIcon?.visibility = View.GONE
                // setButtonVisible(false) leaves connectButton visible, which is the idle layout.
                setButtonVisible(false)
            }
            "USERPAUSE" -> {
                actionText?.text = getString(R.string.strPaused)
                actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_paused, 0, 0, 0)
            }
            "NONETWORK" -> {
                // Re-checks after 10000 ms on the main looper instead of changing the views now.
                Handler(Looper.getMainLooper()).postDelayed({
                    checkNetworkAgain()
                }, 10000)
            }
            "RECONNECTING" -> {
                actionText?.text = getString(R.string.strReconnecting)
                actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connecting, 0, 0, 0)
                setButtonVisible(true)
            }
            "WAIT" -> {
                actionText?.text = getString(R.string.strConnecting)
                actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connecting, 0, 0, 0)
                setButtonVisible(true)
            }
            "AUTH" -> {
                actionText?.text = getString(R.string.strConnecting)
                // This overwrites the text set just above, so the label ends as strAuthenticating
                // and the drawable keeps its previous value.
                actionText?.text =
                    getString(R.string.strAuthenticating)
                setButtonVisible(true)
            }
            "AUTH_FAILED" -> {
                // Only the label and icon change here; isConnected and isConnecting keep their
                // values.
                actionText?.text = getString(R.string.strAuthFailed)
                actionText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                sendStateAnimBroadcast()
            }
        }
    }

    private fun checkNetworkAgain() {
        // Acts only if no other state arrived during the 10 s wait and the tab is still attached.
        if (lastState.equals("NONETWORK", true) && isAdded) {
            actionText?.setText(getString(R.string.strNoNetwork))
            actionText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            setButtonVisible(true)
            stopConnectAnimations()
        }
    }


    // =========================
    // VIEW INIT
    // =========================
    fun initViews(view: View) {
        // Besides binding views, this records today's date for usage keys and loads the server
        // named by the activity intent's "key_server" extra. A non-null extra makes loadServer
        // start a connection.
        val now: Date = Calendar.getInstance().getTime()
        val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
        dateText = sdf.format(now)


        toolbar = view.findViewById(R.id.toolbar)
        statusText = view.findViewById(R.id.statusText)
        actionText = view.findViewById(R.id.actionText)
        connectLayout = view.findViewById(R.id.connectLayout)

        buttonView = view.findViewById(R.id.buttonView)
        connectButton = view.findViewById(R.id.connectButton)
        connectedIcon = view.findViewById(R.id.connectedIcon)
        durationText = view.findViewById(R.id.durationText)


        flagImage = view.findViewById(R.id.flagImage)
        serverNameText = view.findViewById(R.id.serverNameText)

        connectingAnimation = view.findViewById(R.id.connectingAnimation)
        connectedAnimation = view.findViewById(R.id.connectedAnimation)

        byteInText = view.findViewById(R.id.byteInText)
        byteOutText = view.findViewById(R.id.byteOutText)
        // With the extra absent, loadServer receives null and only shows the saved server.
        if (getActivity()?.intent != null) {
            loadServer(getActivity()?.intent?.getStringExtra("key_server"))
        }
        setClickListeners()
    }

    /**
     * A null sessionManager makes the !! throw inside the try. The catch passes it to Utils.e, and
     * only the VpnStatus.k call below runs.
     */
    fun loadServer(server: String?) {
        try {
            sessionManager!!.let { manager ->
                selectedServer = manager.getSelectedServer()
                // A non-null server means "connect now". A live tunnel is dropped and the screen
                // reset first, so toggleConnection takes its connect branch.
                server?.let {
                    if (isConnected) {
                        disconnectVpn() // Disconnect before connecting to a new server
                        onVpnStateChanged("DISCONNECTED")
                    }
                    toggleConnection()
                }

                // The saved server's country and flag are shown whether or not a connection was
                // started.
                serverNameText?.text = selectedServer?.country
                Picasso.get().load(selectedServer?.flagUrl).into(flagImage)
            }
        }catch (ex:Exception){
            Utils.e(ex)
        }
        // Runs after the try on every call, with the activity cache directory, or null when
        // detached.
        VpnStatus.k(getActivity()?.cacheDir)
    }

    /**
     * Both views route to onClick; the toolbar navigation goes to onNavigationClick, which is
     * empty.
     */
    fun setClickListeners() {
        connectLayout?.setOnClickListener(this)
        statusText?.setOnClickListener(this)
        toolbar?.setNavigationOnClickListener { onNavigationClick() }
    }

    // =========================
    // SERVER LOGIC
    // =========================
    private fun observeServerList() {
        // The observer is bound to viewLifecycleOwner, and each emitted response goes to
        // onServerListLoaded.
        viewModel?.getServerListLiveData()?.observe(viewLifecycleOwner) { response ->
            onServerListLoaded(response)
        }
    }

    /**
     * serverList belongs to the class, not to an instance, so a recreated fragment still sees
     * servers from earlier loads; onClick checks its size to choose between refetching and opening
     * the server picker.
     */
    companion object {
        private const val TAG = "VpnFragment"

        var serverList: ArrayList<Server> = ArrayList()
    }

    /**
     * Downloads the selected server's config into "VpnServer.ovpn" in the activity cache
     * directory. On success it connects with that file on the main thread; on any failure it
     * returns null and does nothing more beyond an error toast.
     */
    private class WriteVpnFileToCacheAynstask(
        weakReference: WeakReference<VpnMainFragment>,
        private val ovpnUrl: String
    ) : AsyncTask<Void, Void, File?>() {

        /**
         * The weak reference is resolved once, when the task is built.
         */
        private val fragment = weakReference.get()

        override fun onPreExecute() {
            super.onPreExecute()
            fragment?.context?.let { fragment.showProgressDialog(it) }
        }

        override fun doInBackground(vararg voids: Void?): File? {
            try {
                fragment!!
                val vpnFile = File(fragment.getActivity()?.cacheDir, "VpnServer.ovpn")
                // An old config is removed first, so a failed download cannot leave the previous
                // server's file behind.
                if (vpnFile.exists()) vpnFile.delete()

                var inputStream: InputStream? = null
                var outputStream: FileOutputStream? = null

                try {
                    val url = toUrl(ovpnUrl)
                    try {
                        // A malformed URL comes back from toUrl as null and is rethrown as
                        // MalformedURLException, which is an IOException. It is caught here, so
                        // inputStream stays null and the read loop returns null on its first pass.
                        val connection = (url ?: throw MalformedURLException(ovpnUrl)).openConnection() as HttpURLConnection
                        connection.connect()
                        inputStream = connection.inputStream
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Toasts must run on the main thread, while doInBackground runs on a
                        // worker thread.
                        fragment.getActivity()?.runOnUiThread { showConnectErrorToast() }
                        inputStream = null
                    }

                    // The file is copied in 4096-byte chunks until read returns -1.
                    val data = ByteArray(4096)
                    // This is the length of the URL text, not of the file, and is only written to
                    // the log.
                    val urlLength = ovpnUrl.length.toLong()
                    outputStream = FileOutputStream(vpnFile)
                    var total: Long = 0

                    try {
                        while (true) {
                            // No stream could be opened, nothing to download
                            val count = inputStream?.read(data) ?: return null
                            if (count == -1) break
                            outputStream.write(data, 0, count)
                            total += count
                            Log.d("TAG", "file download: $total of $urlLength")
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        fragment.getActivity()?.runOnUiThread { showWriteErrorToast() }
                        // A partly written config is not used.
                        return null
                    }

                    outputStream.flush()
                    return vpnFile
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }
            } catch (e: IOException) {
                return null
            }
        }

        /**
         * Runs on the main thread. The progress dialog is dismissed whatever the outcome, and the
         * connection starts only when a file was written.
         */
        override fun onPostExecute(vpnFile: File?) {
            super.onPostExecute(vpnFile)
            fragment?.dismissProgressDialog()
            vpnFile?.let { connectWithConfigFile(it) }
        }

        private fun toUrl(spec: String): URL? {
            return try {
                URL(spec)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Reads the whole config as text, adding "\n" after every line, so a file without a
         * trailing newline gains one. It passes that text with the selected server's country,
         * username and password to OpenVpnApi.a, updates the server views and opens
         * ConnectingActivity through the fragment's connectingLauncher.
         */
        private fun connectWithConfigFile(ovpnFile: File) {
            try {
                val reader = BufferedReader(InputStreamReader(FileInputStream(ovpnFile)))
                var line: String?
                val content = StringBuilder()
                while (reader.readLine().also { line = it } != null) {
                    content.append(line).append("\n")
                }
                reader.readLine()
                reader.close()
                OpenVpnApi.a(
                    fragment?.getActivity(),
                    content.toString(),
                    fragment?.selectedServer?.country,
                    fragment?.selectedServer?.vpnUsername,
                    fragment?.selectedServer?.vpnPassword
                )
                // With isConnecting set, the next tap on statusText takes toggleConnection's
                // disconnect branch until a "DISCONNECTED" state clears it.
                fragment?.isConnecting=true

                fragment?.serverNameText?.text = fragment?.selectedServer?.country
                Picasso.get().load(fragment?.selectedServer?.flagUrl).into(fragment?.flagImage)
                fragment?.statusText?.text =
                    fragment?.getString(R.string.strConnecting)


                fragment?.getConnectingLauncher()?.launch(
                    Intent(fragment?.getActivity(), ConnectingActivity::class.java)
                )

            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        /**
         * Both error toasts show the fixed text "Error" for Toast.LENGTH_LONG.
         */
        private fun showConnectErrorToast() {
            Toast.makeText(
                fragment?.getActivity(),
                "Error",
                Toast.LENGTH_LONG
            ).show()
        }

        private fun showWriteErrorToast() {
            Toast.makeText(
                fragment?.getActivity(), "Error",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Update listeners are removed before end(), so ending pushes no further scale value to the
     * views. The views keep the scale they last had.
     */
    private fun stopAnimations() {
        durationText?.visibility = View.GONE
        growAnimator?.removeAllUpdateListeners()
        growAnimator?.end()
        growAnimator?.cancel()
        growAnimator = null
        shrinkAnimator?.removeAllUpdateListeners()
        shrinkAnimator?.end()
        shrinkAnimator?.cancel()
        shrinkAnimator = null

    }

    // =========================
    // VPN ACTIONS
    // =========================
    private fun toggleConnection() {
        if (!isConnected && !isConnecting) {
            if (AppUtils.isNetworkAvailable(getActivity())) {
                // VpnService.prepare returns an intent when the user must still grant consent and
                // null otherwise. Since let returns Unit after launching, the elvis branch runs
                // only in the null case.
                VpnService.prepare(getActivity())?.let { intent ->
                    vpnPermissionLauncher.launch(intent)
                } ?: startVpnDownload()
                actionText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_connecting, 0, 0, 0)
                actionText?.text = getString(R.string.strConnecting)

                // statusText pulses between scale 1.0 and 1.5 while buttonView pulses between 1.0
                // and 0.8.
                startGrowAnimation(statusText)
                startShrinkAnimation(buttonView)
                setButtonVisible(true)
            } else {
                // Without a network, only the activity and the no-internet string are passed to
                // Utils.D; flags and views stay unchanged.
                Utils.D(
                    getActivity(),
                    getString(R.string.strNoInternet)
                )
            }
        } else {
            // Clearing isConnecting here lets the next tap connect again even before a
            // "DISCONNECTED" state arrives.
            isConnecting = false
            disconnectVpn()
        }
    }

    /**
     * Does nothing when no server or no config URL is selected.
     */
    private fun startVpnDownload() {
        selectedServer?.ovpnUrl?.let { url ->
            WriteVpnFileToCacheAynstask(WeakReference(this), url).execute()
        }
    }

    /**
     * Stops both Lottie views and rewinds them to frame 0, so the next connect plays them from the
     * start.
     */
    private fun stopConnectAnimations() {

            try {
                connectingAnimation?.cancelAnimation()
                connectedAnimation?.cancelAnimation()
                connectingAnimation?.setFrame(0)
                connectedAnimation?.setFrame(0)

            }catch (ex:Exception) {
                Utils.E(ex.message)
            }
    }

    /**
     * Passes true to OpenVPNService.e0, calls ProfileManager.s and OpenVPNThread.d, then resets
     * the labels and the pulse animations. isConnected is left unchanged here; only the
     * "DISCONNECTED" state clears it.
     */
    fun disconnectVpn() {
        try {
            setButtonVisible(false)
            OpenVPNService.e0 = true
            ProfileManager.s(context)
            OpenVPNThread.d()
            statusText?.text =getString(R.string.strStatusDisconnected)
            actionText?.text = getString(R.string.strDisconnected)
            actionText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            stopAnimations()

        }catch (ex:Exception){
            ex.printStackTrace()
        }

    }
    fun onNavigationClick() { }

    /**
     * Only false has an effect, which makes connectButton visible; true leaves the button as it
     * is.
     */
    private fun setButtonVisible(ifVisible: Boolean) {

        if (!ifVisible) connectButton?.visibility = View.VISIBLE
    }

    /**
     * Each pass lasts 2000 ms and reverses without end, so one full grow-and-return cycle of 1.0
     * to 1.5 to 1.0 takes 4000 ms.
     */
    private fun startGrowAnimation(view: View?) {
        growAnimator = ValueAnimator.ofFloat(1.0f, 1.5f).apply {
            duration = 2000
            addUpdateListener { updateGrowScale(view, it) }
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    /**
     * animatedValue is a Float because the animator was built with ofFloat.
     */
    private fun updateGrowScale(view: View?, animation: ValueAnimator) {
        view?.scaleX = animation.animatedValue as Float
        view?.scaleY = animation.animatedValue as Float
    }

      private fun startShrinkAnimation(view: View?) {
          shrinkAnimator = ValueAnimator.ofFloat(1.0f, 0.8f).apply {
              duration = 2000
              addUpdateListener { updateShrinkScale(view,it) }
              repeatCount = ValueAnimator. INFINITE
              repeatMode = ValueAnimator.REVERSE
              start()
          }
      }

      private fun updateShrinkScale(view: View?,animation: ValueAnimator) {
          view?.scaleX = animation.animatedValue as Float
          view?.scaleY = animation.animatedValue as Float
      }

    /**
     * Converts the response items into Server objects on a worker thread, then publishes them to
     * serverList on the main thread. The constructor copies the given list into serverItems, and a
     * null list throws at the !! during construction.
     */
    private class MyVpnListAysntask(
        weakReference: WeakReference<VpnMainFragment>,
        list: List<VpnServerItem>?
    ) : AsyncTask<Void, Void, ArrayList<Server>>() {

        private val fragment: VpnMainFragment? = weakReference.get()
        private var servers: ArrayList<Server>? = ArrayList()
        private val serverItems: MutableList<VpnServerItem> = mutableListOf()
        init {
            serverItems.addAll(list!!)
        }

        override  fun onPreExecute() {
            super.onPreExecute()
            fragment?.context?.let { context:Context -> fragment.showProgressDialog(context) }
        }

        /**
         * Builds one Server per item in response order, numbers them, and saves the first as the
         * selected server when none is saved yet.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<Server> {
            Log.d(TAG, "checking serverlist Test observeVpnServerList..  ${serverItems.size}")
            if (servers == null) servers = ArrayList()
            servers?.clear()
            for (item in serverItems) addServer(item)
            if (serverList == null) {
                serverList = ArrayList()
            }
            if (fragment != null) {
                // Indexes follow response order; onPostExecute refills the shared list with them,
                // on the main thread that reads it.
                fragment.assignServerIndexes(servers!!)
            }
            try {
                // With an empty list, servers!![0] throws, and the catch passes the exception to
                // Utils.e.
                if(fragment?.sessionManager?.getSelectedServer()==null){
                    // select first by default
                    fragment?.sessionManager?.setSelectedServer(servers!![0])
                }
            }catch (ex:Exception){
                Utils.e(ex)
            }

            return servers!!
        }

        /**
         * The shared list is cleared and refilled with this task's servers, then the selected
         * server comes from SessionManager when one exists.
         */
        override fun onPostExecute(servers: ArrayList<Server>) {
            super.onPostExecute(servers)
            Log.d(TAG, "checking serverlist Test observeVpnServerList..333  ${serverItems.size}  ${serverList.size}")

            fragment!!
            serverList.clear()
            serverList.addAll(servers)
            fragment.selectedServer = if (fragment.sessionManager != null) fragment.sessionManager?.getSelectedServer() else serverList[0]

            fragment.serverNameText?.text = fragment.selectedServer?.country
            // The flag is loaded only for a non-null, non-empty URL.
            if (fragment.selectedServer?.flagUrl != null && fragment.selectedServer
                    ?.flagUrl != ""
            ) Picasso.get().load(fragment.selectedServer?.flagUrl).into(fragment.flagImage)

            fragment.dismissProgressDialog()
            Log.d(TAG, "checking serverlist Test observeVpnServerList..333  ${serverItems.size}  ${serverList.size}")
        }

        /**
         * Passes the item's vpnname, vpn_flag, file_location, username and password to the Server
         * constructor, in that order.
         */
        private fun addServer(vpnServerItem: VpnServerItem) {
            servers?.add(Server(
                vpnServerItem.vpnname,
                vpnServerItem.vpn_flag,
                vpnServerItem.file_location,
                vpnServerItem.username,
                vpnServerItem.password
            ))
        }

    }

    /**
     * Requests a fresh list, then attaches the observer that hands each response to
     * onServerListLoaded.
     */
    private fun loadServers() {
        viewModel?.fetchServerList()
        observeServerList()
    }

    /**
     * Exposes the launcher so the nested download task can open ConnectingActivity with it.
     */
    fun getConnectingLauncher(): ActivityResultLauncher<Intent> = connectingLauncher

    /**
     * Writes index values on the Server objects themselves, so the caller's list sees them; three
     * servers get 0, 1 and 2.
     */
    private fun assignServerIndexes(list: List<Server>): List<Server> {
        val indexedList = mutableListOf<Server>()
        var index = 0
        for (server in list) {
            server.index = index
            indexedList.add(server)
            index++
        }
        return indexedList
    }
    /**
     * The ViewModel is scoped to this fragment. Without a context, viewModel is still assigned but
     * is neither initialized nor asked for servers.
     */
    private fun initViewModel() {
        val model = ViewModelProvider(this)[VpnServerListModel::class.java]
        viewModel = model
        val ctx = context ?: return
        model.initialize(ctx)
        loadServers()
    }

    // =========================
    // FRAGMENT LIFECYCLE
    // =========================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * The managers are created before initViews because loadServer reads sessionManager, and the
     * dialog exists before either background task can run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity = getActivity()
        sessionManager = SessionManager(activity)
        usageManager = UsageManager(activity)
        val ctx = context ?: return
        progressDialog = Dialog(ctx, R.style.ProgressDialogTheme)
        initViews(view)
        initViewModel()
    }

    /**
     * Returns at once whenever progressDialog is non-null.
     */
    fun showProgressDialog(context: Context) {
        if (progressDialog!=null) {
            println("VpnMainFragment.showProgressDialogs " + progressDialog)
            return
        }
        println("VpnMainFragment.showProgressDialogs 222 " + progressDialog)

        try {
            progressDialog?.setContentView(R.layout.dialog_progress)
            progressDialog?.setCancelable(true)
            progressDialog?.show()
        }catch (ex:Exception){
            ex.printStackTrace()
        }


    }

    /**
     * progressDialog is set to null afterwards even when it was not showing or dismiss threw.
     */
    private fun dismissProgressDialog() {
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        progressDialog = null
    }


    /**
     * Builds a new bottom sheet each time, with a view from AHandler.P().N in its container.
     * Disconnect runs disconnectVpn, closes the sheet, then calls AHandler.P().A0 with true only
     * when Slave.l3 equals "1" ignoring case. Cancel only closes the sheet.
     */
    private fun showOptionsSheet() {
        val ctx = context ?: return
        val sheet = BottomSheetDialog(ctx)
        sheet.setContentView(R.layout.bottom_sheet_disconnect)

        val adContainer = sheet.findViewById<LinearLayoutCompat>(R.id.adContainer)
        adContainer?.removeAllViews()
        adContainer?.addView(AHandler.P().N(getActivity()))

        val btnDisconnect = sheet.findViewById<TextView>(R.id.btnDisconnect)
        val btnCancel = sheet.findViewById<TextView>(R.id.btnCancel)

        btnDisconnect!!.setOnClickListener {
            disconnectVpn()
            sheet.dismiss()
            if (Slave.l3.equals("1",true))
                AHandler.P().A0(getActivity(), true)
            else
                AHandler.P().A0(getActivity(), false)
        }

        btnCancel!!.setOnClickListener { sheet.dismiss() }

        sheet.show()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // With an empty shared list, this tap creates and initializes the ViewModel when
            // needed and fetches the list again. With servers loaded, it opens
            // SelectServersActivity, whose RESULT_OK connects through serverSelectLauncher.
            R.id.connectLayout -> {
                getActivity()?.let { AppAnalyticsKt.a(it, AppAnalytics.SERVER_LIST_CLICK) }
                Log.d(TAG, "Test onClick sjdcgjs...111 "+ serverList.size)

                if (serverList.size <= 0) {
                    Log.d(TAG, "Test onClick sjdcgjs...111 "+ viewModel)
                    if (viewModel == null) {
                        val model =
                            ViewModelProvider(this).get(VpnServerListModel::class.java)
                        viewModel = model
                        val ctx = context ?: return
                        model.initialize(ctx)
                    }
                        // Clearing the task lets onServerListLoaded start a new conversion for the
                        // response this fetch produces.
                        serverListTask=null
                    loadServers()
                } else {
                    Log.d(TAG, "Test onClick sjdcgjs...3333 "+ serverList.size)
                    serverSelectLauncher.launch(
                        Intent(
                            requireActivity(),
                            SelectServersActivity::class.java
                        )
                    )

                    // Same true or false choice on Slave.l3 as in the disconnect sheet.
                    if (Slave.l3.equals("1",true))
                        AHandler.P().A0(getActivity(), true)
                    else
                        AHandler.P().A0(getActivity(), false)
                }
            }

            R.id.statusText -> {
                // While disconnected the tap connects; once connected it asks through the sheet
                // instead of disconnecting at once.
                if (!isConnected) {
                    toggleConnection() // Start VPN if not connected
                    getActivity()?.let { AppAnalyticsKt.a(it, AppAnalytics.CONNECT_CLICK) }
                } else {
                    showOptionsSheet() // Show sheet only if already connected
                    getActivity()?.let { AppAnalyticsKt.a(it, AppAnalytics.DISCONNECT_CLICK) }
                }
            }

        }

    }

    /**
     * cancel(true) means an unfinished list task skips onPostExecute and does not write to the
     * destroyed views; the receiver registered in onResume is removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        println("VpnMainFragment.onDestroy ")
        stopConnectAnimations()
        serverListTask?.let {
            it.cancel(true)
            serverListTask = null
        }

        getActivity()?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(statusReceiver) }
    }

    override fun onPause() {
        super.onPause()
        println("VpnMainFragment.onPause  ")

    }

    override fun onResume() {
        val fragmentActivity = getActivity() ?: return
        // The receiver is set up before reading the session, so the saved server is restored even
        // when nothing has loaded it yet. It is dropped first, so however often the tab resumes it
        // is registered once; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(fragmentActivity).unregisterReceiver(statusReceiver)
        LocalBroadcastManager.getInstance(fragmentActivity).registerReceiver(statusReceiver, IntentFilter("connectionState"))

        // The saved server is read only when none is set, so a server already chosen on this
        // screen is kept.
        if (selectedServer == null) selectedServer = sessionManager?.getSelectedServer()
        println("VpnMainFragment.onResume ")

        super.onResume()
        println("VpnMainFragment.onResume 11 ")

    }

    override fun onStop() {
        super.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        println("Onactivity reuslt checking.. $resultCode  $requestCode")
        // Any result other than Activity.RESULT_OK for request 200 disconnects.
        if (requestCode == 200 && resultCode != Activity.RESULT_OK) {
            disconnectVpn()
        }
    }

    /**
     * Only the first response starts a conversion. Later ones are ignored until onClick sets
     * serverListTask back to null.
     */
    private fun onServerListLoaded(response: VpnServerListResponse) {

        val list = response.countriesList.toMutableList()
        if (serverListTask == null) {
            serverListTask = MyVpnListAysntask(WeakReference(this), list)
                .apply {
                    execute()
                }
        }
        Log.d(TAG, "checking serverlist Test observeVpnServerList..222  ${list.size}  ${serverList.size}")


    }

}
