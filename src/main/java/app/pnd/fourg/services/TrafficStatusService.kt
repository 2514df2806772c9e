/*
 * Runs as a foreground service that keeps an ongoing notification showing upload and download
 * speed and the current network name. onCreate sets up the channel, posts the first notification,
 * and creates the timer and the measurer. onStartCommand then schedules the timer to register this
 * service with the measurer every minute. Each onTrafficSpeed callback formats the speeds and
 * reposts the notification under the same id. onDestroy cancels the timer, removes the
 * notification and unregisters the listener.
 */
package app.pnd.fourg.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import app.pnd.fourg.R
import app.pnd.fourg.activities.SplashActivity
import app.pnd.fourg.trafficspeed.ITrafficSpeedListener
import app.pnd.fourg.trafficspeed.TrafficSpeedMeasurer
import app.pnd.fourg.trafficspeed.TrafficUtils
import app.pnd.fourg.utils.AppUtils
import engine.app.serviceprovider.Utils
import java.util.Timer
import java.util.TimerTask

class TrafficStatusService : Service(), ITrafficSpeedListener {
    private val notificationId = 1101
    private val channelId = "traffic_service"
    /**
     * This is set as a side effect of the lazy builder below, so it stays null until
     * getNotificationBuilder is first called. onCreate makes that call before any speed update can
     * arrive.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var speedMeasurer: TrafficSpeedMeasurer? = null
    private var timer: Timer? = null
    private val notificationManagerLazy by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    /**
     * Builds the ongoing notification once and reuses it; later updates change only its title and
     * text, and alert only the first time.
     */
    private val notificationBuilderLazy by lazy {
        notificationBuilder = NotificationCompat.Builder(this, channelId)
                .apply {
                    setSmallIcon(R.drawable.status_app_icon)
                    setShowWhen(false)
                    setOngoing(true)
                    setOnlyAlertOnce(true)
                    setContentTitle(resources.getString(R.string.app_name))
                    setContentIntent(createContentIntent())
                }
        notificationBuilder
    }

    /**
     * Channels exist only from API 26, which is why onCreate checks the version before calling
     * this.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val channel = NotificationChannel(channelId, "Traffic Status Service", NotificationManager.IMPORTANCE_DEFAULT).apply {
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        getNotificationManager().createNotificationChannel(channel)
    }

    private fun createContentIntent(): PendingIntent? {
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Request code 0 with the same intent means every build shares one PendingIntent. From API
        // 26 it is immutable; below that, it updates the extras of an existing one.
        val pendingIntent: PendingIntent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        return pendingIntent
    }

    /**
     * Title choice, traced: with a network and Wi-Fi on, a readable SSID gives "Connected to
     * <ssid>", while a null or "unknown ssid" value falls back to the app name. With a network but
     * Wi-Fi off, the title names the mobile operator. With no network, it shows the app name.
     */
    private fun updateNotification(uploadSpeed: String, downloadSpeed: String) {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (Utils.isNetworkAvailable(this)) {
            if (wifiManager.isWifiEnabled) {
                val ssid = AppUtils.getWifiSsid(this@TrafficStatusService)
                if (ssid != null && !ssid.contains("unknown ssid")) {
                    notificationBuilder?.setContentTitle("Connected to $ssid")
                } else {
                    notificationBuilder?.setContentTitle(resources.getString(R.string.app_name))
                }
            } else {
                notificationBuilder?.setContentTitle("Connected to " + AppUtils.getNetworkOperatorName(this))
            }
        } else {
            notificationBuilder?.setContentTitle(resources.getString(R.string.app_name))
        }
        notificationBuilder
            ?.setContentText(resources.getString(R.string.text_speed, uploadSpeed, downloadSpeed))
        lastDownloadSpeed = downloadSpeed
        lastUploadSpeed   = uploadSpeed
        // Posting again under the same id replaces the current foreground notification instead of
        // adding another.
        getNotificationManager().notify(notificationId, getNotificationBuilder()?.build())
    }

    override fun onTrafficSpeed(uploadSpeed: Double, downloadSpeed: Double) {
        try {
            // Speeds are truncated to whole numbers before formatting. Any exception from
            // formatting or posting is printed, and that update is skipped.
            TrafficUtils.formatSpeed(uploadSpeed.toLong(), false).also { updatedUploadSpeedText ->

                TrafficUtils.formatSpeed(downloadSpeed.toLong(), false).also { updatedDownloadSpeedText ->
                    updateNotification(updatedUploadSpeedText,updatedDownloadSpeedText)
                }

            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The timer is created in onCreate, which runs first, so it is non-null here. The first
        // registration happens immediately, then again every 60 seconds.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                speedMeasurer?.registerListener(this@TrafficStatusService)
            }
        }, 0, 60_000)
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) createNotificationChannel()
        // startForeground has to run soon after a foreground start, so the first notification is
        // posted here before any speed data exists.
        startForeground(notificationId, getNotificationBuilder()?.build())

        timer = Timer()
        speedMeasurer = TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        stopForeground(true)
        speedMeasurer?.unregisterListener(this)
    }

    private fun getNotificationBuilder()
            = notificationBuilderLazy

    private fun getNotificationManager()
            = notificationManagerLazy


    companion object{
        private    var lastDownloadSpeed = ""
        private  var lastUploadSpeed    = ""
    }
}
