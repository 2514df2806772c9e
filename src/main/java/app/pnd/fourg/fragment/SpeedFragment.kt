/*
 * Runs a user-started network speed check and shows the results on a pointer gauge and two value
 * labels. A Start click resets the display and launches CheckSpeedTest, which probes the test URL
 * off the main thread. If the probe succeeds, animateGauge sweeps the gauge, then SpeedTest probes
 * again and calls testDownload, whose completion or error calls testUpload. The socket listeners
 * do not touch views: they pack rates into SpeedInfo objects and post them to handler, which
 * updates labels and gauge. An upload result schedules finishMsg two seconds later, and finishMsg
 * resets the button, gauge and running flag so Start works again.
 */
package app.pnd.fourg.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.github.anastr.speedviewlib.PointerSpeedometer
import app.pnd.fourg.R

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError

import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.net.MalformedURLException
import java.net.URL
import java.text.DecimalFormat
import java.util.Locale

class SpeedFragment() : Fragment() {

    private var downloadValueView: TextView? = null
    private var uploadValueView: TextView? = null
    private var gauge: PointerSpeedometer? = null
    private var decimalFormat: DecimalFormat? = null
    /**
     * Set by measurePing: true once the test URL's input stream opens, false after an IOException.
     * CheckSpeedTest and SpeedTest read it to decide whether the run continues.
     */
    private var connected = false
    /**
     * Latest rate from the active socket in kilobits per second (bytes per second times 8, divided
     * by 1024). It is reset to 0.0 at the start of each test phase.
     */
    var downloadSpeed = 0.0
    /**
     * Always downloadSpeed divided by 1024 again; this is the value the labels and gauge show as
     * MBPS.
     */
    var uploadSpeed = 0.0
    /**
     * Holds the Context from the first onAttach only. The button drawables, toast strings and the
     * no-internet dialog all read it.
     */
    private var hostContext: Context? = null
    private var button: Button? = null
    /**
     * Fixed to MBPS, so handler takes the MBPS branch for both download and upload results.
     */
    private val unit = "MBPS"
    /**
     * What-codes for handler messages. pingMsg and testingMsg have no branch in handleMessage, so
     * they reach super.handleMessage.
     */
    private val downloadMsg = 1
    private val uploadMsg = 2
    private val updateMsg = 3
    private val testingMsg = 4
    private val networkErrorMsg = 5
    private val fileErrorMsg = 6
    private val finishMsg = 8

    private var pingMsg = 0
    /**
     * Multiplying by this divides by 1024; dividing by it, as the download progress log does,
     * multiplies by 1024.
     */
    private val kbToMbFactor = 1.0 / 1024.0
    /**
     * Default test address. When the system property fourg.speedtest.url is set, its value
     * replaces this for the probe and for both transfers.
     */
    private val speedTestUrl = "https://files.example/speedtest/assets/speedtest/TNFVUFmUEAgu7VOMAaR1QgNZEmmRcvAw.txt"

    /**
     * Gauge position written by animateGauge's thread, stepping from 0 up to 49.
     */
    private var progress:Int = 0



    private var downloadUnitView: TextView? = null
    private var uploadUnitView: TextView? = null

    /**
     * True from an accepted Start click until resetUi clears it; while true, onStartClick ignores
     * further clicks.
     */
    private var running = false

    fun clearViews() {
        views.clear()
    }

    val views: MutableMap<Int, View> = mutableMapOf()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_speed, container, false)
        bindViews(view)
        // The pattern ##.## prints at most two fraction digits and drops trailing zeros, so 10.0
        // shows as 10 and 12.35 as 12.35. The decimal separator follows the default locale.
        decimalFormat = DecimalFormat("##.##")

        return view
    }

    /**
     * Zeroes the labels and the gauge, then starts the connectivity probe. The rest of the run
     * continues from CheckSpeedTest.onPostExecute.
     */
    private fun resetDisplay() {
        uploadValueView?.text = "0"
        downloadValueView?.text = "0"
        downloadUnitView?.text = "MBPS"
        uploadUnitView?.text = "MBPS"
        gauge?.speedTo(0.0f)
        CheckSpeedTest(this).execute()
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment. Socket callbacks and AsyncTask threads post here so that view
     * changes happen on that looper.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(message: Message) {
            // Download result from testDownload's onCompletion or onError. Example: 10240.0 kbit/s
            // arrives as speedMbps 10.0; it is rounded, written to the label, and the gauge moves
            // to it.
            if (message.what == downloadMsg) {
                try {
                    val downloadInfo = message.obj as SpeedInfo
                    println("SpeedFragment.handleMessag mDOWNLOAD " + decimalFormat?.format(downloadInfo.speedMbps) + ".,.," + this@SpeedFragment.unit)

                    if (unit.equals("KBPS", ignoreCase = true)) {
                        downloadValueView?.text = "" + decimalFormat?.format(downloadInfo.speedKbps)
                        downloadUnitView?.text = "MBPS"
                    } else if (unit.equals("MBPS", ignoreCase = true)) {
                        // speedMbps carries the uploadSpeed-derived value, rounded to two decimals.
                        val adjustedSpeed = roundToTwoDecimals(downloadInfo.speedMbps)

                        downloadValueView?.text = "" + decimalFormat?.format(adjustedSpeed)
                        downloadUnitView?.text = "MBPS"

                        // requireActivity throws once the fragment is detached; the surrounding
                        // catch only logs that, so a late result is dropped.
                        requireActivity().runOnUiThread {
                            updateDownloadGauge(this@SpeedFragment, adjustedSpeed)
                        }
                    }

                } catch (e: Exception) {
                    println("SpeedFragment.handleMessage mDOWNLOAD " + e.message)
                }
            } else if (message.what == uploadMsg) {
                try {
                    // Upload result from testUpload's onCompletion or onError. It is displayed the
                    // same way as a download result, and then it ends the run.
                    val uploadInfo = message.obj as SpeedInfo
                    println("SpeedFragment.handleMessag mUPLOAD " + decimalFormat?.format(uploadInfo.speedMbps) + ".,.," + this@SpeedFragment.unit)

                    if (unit.equals("KBPS", ignoreCase = true)) {
                        uploadValueView?.text = "" + decimalFormat?.format(uploadInfo.speedKbps)
                        uploadUnitView?.text = "MBPS"
                    } else if (unit.equals("MBPS", ignoreCase = true)) {
                        val adjustedUploadSpeed = roundToTwoDecimals(uploadInfo.speedMbps)

                        uploadValueView?.text = "" + decimalFormat?.format(adjustedUploadSpeed)
                        uploadUnitView?.text = "MBPS"

                        requireActivity().runOnUiThread {
                            updateUploadGauge(this@SpeedFragment, adjustedUploadSpeed)
                        }
                    }

                    println("SpeedFragment.onCompletion ")
                    // The finish is delayed two seconds, so the gauge holds the upload value
                    // briefly before resetUi returns it to 0.
                    sendMessageDelayed(Message.obtain(this, finishMsg, uploadInfo), 2000)
                } catch (e: Exception) {
                    println("SpeedFragment.handleMessage mUPLOAD " + e.message)
                }

            } else if (message.what == updateMsg) {
                try {
                    // Progress updates from either socket are only cast here. The labels and gauge
                    // change only on download and upload results.
                    val speedInfo = message.obj as SpeedInfo
                } catch (e: Exception) {
                    println("SpeedFragment.handleMessage mUPDATE " + e.message)
                }

            } else if (message.what == networkErrorMsg) {
                // Posted by measurePing when opening the test URL fails with an IOException.
                try {
                    Toast.makeText(
                        activity, "" + hostContext?.resources?.getString(R.string.sorry_network_not_connected_yet), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    println("SpeedFragment.handleMessage mNETWORK " + e.message)
                }

            } else if (message.what == fileErrorMsg) {
                try {
                    Toast.makeText(
                        activity, "" + hostContext?.resources?.getString(R.string.sorry_file_not_downloaded_yet), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    println("SpeedFragment.handleMessage mFileError " + e.message)
                }

            } else if (message.what == finishMsg) {
                // Drops every message and callback still queued on this handler, such as late
                // progress updates, so none of them is handled after the reset.
                removeCallbacksAndMessages(null)
                println("SpeedFragment.handleMessag mFINISH")

                // requireActivity would throw if the fragment were no longer added, so the reset
                // is skipped in that case.
                if (this@SpeedFragment.isAdded) {
                    requireActivity().runOnUiThread {
                        resetUi(this@SpeedFragment)
                    }
                }
            } else {
                super.handleMessage(message)
            }
        }

        private fun updateDownloadGauge(speedFragment: SpeedFragment, adjustedSpeed: Double) {
            speedFragment.gauge?.speedTo(adjustedSpeed.toFloat())
        }

        private fun updateUploadGauge(speedFragment: SpeedFragment, adjustedUploadSpeed: Double) {
            speedFragment.gauge?.speedTo(adjustedUploadSpeed.toFloat())
        }

        // Restores the idle button drawable and clears running, which lets onStartClick accept the
        // next Start.
        private fun resetUi(speedFragment: SpeedFragment) {
            // Reset UI to initial state
            speedFragment.button?.setBackground(speedFragment.hostContext?.resources?.getDrawable(R.drawable.bg_speed_bottom));
            speedFragment.running = false
            speedFragment?.gauge?.speedTo(0f) // Reset gauge to 0
            speedFragment.gauge?.clearAnimation()
            speedFragment?.gauge?.v()
            speedFragment?.gauge?.invalidate()

        }

}

    /**
     * Called from SpeedTest.doInBackground. Progress callbacks post updateMsg. Completion or error
     * posts downloadMsg and then calls testUpload directly, so the upload phase runs even after a
     * download error.
     */
    private fun testDownload() {
        downloadSpeed = 0.0
        uploadSpeed = 0.0
        val speedTestSocket = SpeedTestSocket()

        speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {
            override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
                println("SpeedTestFragment.onError " + speedTestError)
                // Reports the rates the last onProgress left, or 0.0 for both if none arrived
                // after this method reset them.
                var info = SpeedInfo();
                try {

                    // elapsedMs is filled from the rate, not from a clock: a downloadSpeed of
                    // 10240.0 gives 10240000.0 after truncation to Long.
                    var downloadTime:Long = (downloadSpeed  * 1000).toLong();




                    info.elapsedMs = downloadTime.toDouble();
                    info.speedKbps = downloadSpeed;
                    info.speedMbps = uploadSpeed;

                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }
                val downloadMessage = Message.obtain(handler, downloadMsg, info)
                handler.sendMessage(downloadMessage)
                testUpload()
            }

            override fun onProgress(percent: Float, report: SpeedTestReport) {
                val elapsedTime = (System.nanoTime() - report.startTime) / 1000000000
                downloadSpeed = 0.0
                // transferRateOctet is bytes per second, so times 8 over 1024 gives kilobits per
                // second. For example, 1310720 bytes/s gives 10240.0, and uploadSpeed then becomes
                // 10.0.
                downloadSpeed = report.transferRateOctet.toDouble() * 8 / 1024
                uploadSpeed = downloadSpeed / 1024
                val speedInfo = SpeedInfo()
                try {

                    var downloadTime:Long = (downloadSpeed  * 1000).toLong();

                    speedInfo.elapsedMs = downloadTime.toDouble();
                    speedInfo.speedKbps = downloadSpeed;
                    speedInfo.speedMbps = uploadSpeed;
                    Log.i(
                        "Speed",
                        "" + speedInfo.speedKbps + "::Speed:" + speedInfo.speedMbps / kbToMbFactor)



                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }
                val message = Message.obtain(handler, updateMsg, speedInfo)
                handler.sendMessage(message)
            }

            override fun onCompletion(report: SpeedTestReport) {
                // The report's final rate replaces the last progress value. downloadMsg carries it
                // to the handler before the upload phase starts.
                downloadSpeed = report.transferRateOctet.toDouble() * 8 / 1024
                uploadSpeed = downloadSpeed / 1024
                val speedInfo = SpeedInfo()

                try {

                    var downloadTime:Long = (downloadSpeed  * 1000).toLong();
                    speedInfo.elapsedMs = downloadTime.toDouble();
                    speedInfo.speedKbps = downloadSpeed;
                    speedInfo.speedMbps = uploadSpeed;

                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }

                val downloadMessage = Message.obtain(handler, downloadMsg, speedInfo)
                handler.sendMessage(downloadMessage)
                testUpload()
            }
        })

        // Results reach the fragment only through the listener registered above.
        speedTestSocket.startDownload(System.getProperty("fourg.speedtest.url", speedTestUrl))
    }

    /**
     * Runs right after the download phase, on the thread that delivered the download listener's
     * callback. It measures with startDownload on the same URL and the same rate formula, and its
     * completion or error posts uploadMsg, which ends the run.
     */
    private fun testUpload() {
        downloadSpeed = 0.0
        uploadSpeed = 0.0
        val speedTestSocket = SpeedTestSocket()

        speedTestSocket.addSpeedTestListener(object : ISpeedTestListener {
            // Posts uploadMsg with the last progress rates, so an error still leads to finishMsg
            // and a reset screen.
            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                val speedInfo = SpeedInfo()
                try {

                    var downloadTime:Long = (downloadSpeed  * 1000).toLong();
                    speedInfo.elapsedMs = downloadTime.toDouble();
                    speedInfo.speedKbps = downloadSpeed;
                    speedInfo.speedMbps = uploadSpeed;




                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }
                val uploadMessage = Message.obtain(handler, uploadMsg, speedInfo)
                handler.sendMessage(uploadMessage)
            }

            override fun onProgress(percent: Float, report: SpeedTestReport) {
                downloadSpeed = 0.0
                downloadSpeed = report.transferRateOctet.toDouble() * 8 / 1024
                uploadSpeed = downloadSpeed / 1024
                val speedInfo = SpeedInfo()

                try {

                    var uploadTime:Long = (downloadSpeed  * 1000).toLong();

                    speedInfo.elapsedMs = uploadTime.toDouble();
                    speedInfo.speedKbps = downloadSpeed;
                    speedInfo.speedMbps = uploadSpeed;

                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }

                val message = Message.obtain(handler, updateMsg, speedInfo)
                handler.sendMessage(message)
            }

            override fun onCompletion(report: SpeedTestReport) {
                downloadSpeed = report.transferRateOctet.toDouble() * 8 / 1024
                uploadSpeed = downloadSpeed / 1024
                val speedInfo = SpeedInfo()

                try {

                    var uploadTime:Long = (downloadSpeed  * 1000).toLong();
                    speedInfo.elapsedMs = uploadTime.toDouble();
                    speedInfo.speedKbps = downloadSpeed;
                    speedInfo.speedMbps = uploadSpeed;

                } catch (ex: Exception) {
                    Log.e("Speed", "Excpetion" + ex);
                }

                val uploadMessage = Message.obtain(handler, uploadMsg, speedInfo)
                handler.sendMessage(uploadMessage)
            }
        })

        speedTestSocket.startDownload(System.getProperty("fourg.speedtest.url", speedTestUrl))
    }

    /**
     * First step of a run: the probe runs in doInBackground so that the network call stays off the
     * main thread.
     */
    class CheckSpeedTest(private val speedFragment: SpeedFragment) : AsyncTask<String, String, String>() {


        override fun doInBackground(vararg params: String?): String? {
            // measurePing writes connected, and onPostExecute reads it after doInBackground has
            // returned.
            speedFragment.measurePing()
            return null
        }

        override fun onPostExecute(resp: String?) {
            // This runs on the main thread after measurePing has set connected in the background.
            // When the check fails, the run stops here and the screen is reset for the next Start.
            if (speedFragment.connected) {
                speedFragment.animateGauge()
            } else {
                speedFragment.handler.sendEmptyMessage(speedFragment.finishMsg)
            }

            super.onPostExecute(resp)

        }
    }
    /**
     * Opens the test URL's input stream to learn whether the server is reachable, then closes it
     * without reading any data. It posts testingMsg first, and after the stream opens it posts
     * pingMsg with elapsed milliseconds in arg1. A MalformedURLException is only logged and leaves
     * connected at its previous value.
     */
    private fun measurePing() {
            var inputStream: InputStream? = null
            try {
                val startTimer = System.currentTimeMillis()
                val message = Message.obtain(handler, testingMsg)
                handler.sendMessage(message)
                // getInputStream is where the connection is actually made, so that is where a
                // network failure throws IOException.
                val connection = URL(System.getProperty("fourg.speedtest.url", speedTestUrl)).openConnection()
                connection.useCaches = false
                val responseTime = System.currentTimeMillis() - startTimer
                inputStream = connection.getInputStream()
                connected = true
                val pingMessage = Message.obtain(handler, pingMsg)
                pingMessage.arg1 = responseTime.toInt()
                handler.sendMessage(pingMessage)
                if (inputStream == null) {
                    return
                }
            } catch (e: MalformedURLException) {
                Log.d("SpeedFragment", "getPingSpeed A13 : >>>00>>" + e.message)
                e.printStackTrace()
            } catch (e: IOException) {
                    Log.d("SpeedFragment", "getPingSpeed A13 : >>>11>>" + e.message)
                    e.printStackTrace()
                    connected = false
                    val errorMessage = Message.obtain(handler, networkErrorMsg)
                    handler.sendMessage(errorMessage)
                } finally {
                // Runs on every path and closes the stream if it was opened. A failure while
                // closing is logged and not rethrown.
                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (closeError: Exception) {
                        Log.d("SpeedFragment", "getPingSpeed A13 : >>>22>>" + closeError.message)
                        closeError.printStackTrace()
                    }
                }
            }

    }

    /**
     * Message payload: speedKbps is kilobits per second, speedMbps is that value over 1024, and
     * elapsedMs is the kilobit rate times 1000.
     */
    private class SpeedInfo {
        var speedMbps: Double = 0.0
        var elapsedMs: Double = 0.0
        var speedKbps: Double = 0.0
    }

    /**
     * Looks up the result views and wires the Start button. setMinSpeed(0) fixes the gauge's lower
     * bound at zero.
     */
    private fun bindViews(view: View) {
        uploadValueView = view.findViewById(R.id.tvUploadValue)
        downloadValueView = view.findViewById(R.id.tvDownloadValue)
        downloadUnitView = view.findViewById(R.id.tvDownloadUnit)
        uploadUnitView = view.findViewById(R.id.tvUploadUnit)
        gauge = view.findViewById(R.id.gauge)
        gauge?.setMinSpeed(0.0f)
        button = view.findViewById(R.id.btnStart)
        button?.setOnClickListener { view -> onStartClick(view) }
    }

    private fun onStartClick(view: View) {
        // When this check reports no network, a dialog is shown whose Okay button finishes the
        // host activity. Clicks during a run change nothing.
        if (engine.app.serviceprovider.Utils.isNetworkAvailable(context)) {
            if (!running) {
                button?.setBackground(hostContext?.resources?.getDrawable(R.drawable.bg_speed_bottom_clicked))
                resetDisplay()
                running = true
            }
        } else {
            // hostContext!! throws if onAttach has never run.
            showDialog(hostContext!!, resources.getString(R.string.no_internet))
        }
    }

    // Rounds the value to two decimals
    private fun roundToTwoDecimals(value: Double): Double {
        val bigDecimal = BigDecimal(value)
        return "%.2f".format(Locale.US, bigDecimal).toDouble()
    }

    /**
     * Called from CheckSpeedTest.onPostExecute after a successful probe. A plain thread moves the
     * gauge one unit every 50 ms for 50 steps, about 2.5 s, and then executes SpeedTest from that
     * thread. While the fragment is not added the sleep is skipped, so the loop ends almost at
     * once.
     */
    private fun animateGauge() {
        object : Thread() {
            override fun run() {
                progress = 0
                while (progress < 50) {
                    try {
                        if (this@SpeedFragment.isAdded) {
                            requireActivity().runOnUiThread {
                                updateGaugeFromProgress(this@SpeedFragment)
                            }

                            sleep(50)
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    progress++
                }

                val speedTest = SpeedTest(this@SpeedFragment)
                speedTest.execute("")
            }

            private fun updateGaugeFromProgress(speedFragment: SpeedFragment) {
                speedFragment.gauge?.speedTo(progress.toFloat())
            }
        }.start()
    }


    /**
     * Cancelable dialog titled with app_name. Only the positive button finishes the activity;
     * cancelling just closes the dialog.
     */
    private fun showDialog(context: Context, msg: String) {
        val builder = AlertDialog.Builder(context).setTitle(context.applicationContext.resources.getString(R.string.app_name)).setMessage(msg).setPositiveButton("Okay") { dialog, which ->
            onDialogOk(dialog, which)
        }
        builder.setCancelable(true)

        builder.show()
    }

    private fun onDialogOk(dialog: DialogInterface, which: Int) {
        val activity = activity
        activity?.finish()
    }


    /**
     * Keeps only the first context; later attaches leave hostContext unchanged.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (hostContext == null) {
            hostContext = context
        }
    }

    /**
     * Returns wifi before mobile when both are connected, and noNetwork when neither is, using the
     * per-type getNetworkInfo lookups.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        val cellularInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)

        return if (wifiInfo!!.isConnected) {
            "wifi"
        } else if (cellularInfo!!.isConnected) {
            "mobile"
        } else {
            "noNetwork"
        }
    }

    /**
     * Second step of a run, executed by animateGauge's thread once the sweep ends.
     */
    class SpeedTest(private val speedFragment: SpeedFragment) : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String?): String? {
            // Connectivity is checked again; when it fails, the run ends untested, as after the first.
            speedFragment.measurePing()
            if (speedFragment.connected) {
                // testDownload only registers the listener and starts the socket; the rest of the
                // run proceeds through listener callbacks and handler messages.
                speedFragment.testDownload()
            } else {
                speedFragment.handler.sendEmptyMessage(speedFragment.finishMsg)
            }

            return null
        }

    }

    /**
     * Empties the views map when the fragment's view hierarchy is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }


}
