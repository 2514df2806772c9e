package app.pnd.fourg.trafficspeed;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Measures the device's traffic from the TrafficStats totals: each sample gives the bytes sent and
 * received per second since the previous sample, handed to every listener. A caller can sample
 * itself with measure(), or register a listener, which samples once a second on the main thread
 * until the last listener is unregistered.
 */
public class TrafficSpeedMeasurer {

    /**
     * ALL counts the traffic of every network interface.
     */
    public enum TrafficType {
        ALL
    }

    private static final long SAMPLE_INTERVAL_MS = 1000;

    private final Set<ITrafficSpeedListener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            takeSample();
            handler.postDelayed(this, SAMPLE_INTERVAL_MS);
        }
    };
    private boolean sampling;

    private boolean hasSample;
    private long lastTxBytes;
    private long lastRxBytes;
    private long lastSampleTime;

    public TrafficSpeedMeasurer(TrafficType trafficType, ITrafficSpeedListener listener) {
        listeners.add(listener);
    }

    public void measure(Context context) {
        takeSample();
    }

    public void stopMeasuring(Context context) {
        stopSampling();
        hasSample = false;
    }

    public void registerListener(ITrafficSpeedListener listener) {
        listeners.add(listener);
        // Called from any thread; the sampling itself runs on the main thread.
        handler.post(this::startSampling);
    }

    public void unregisterListener(ITrafficSpeedListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            handler.post(this::stopSampling);
        }
    }

    private void startSampling() {
        if (!sampling && !listeners.isEmpty()) {
            sampling = true;
            handler.post(sampler);
        }
    }

    private void stopSampling() {
        sampling = false;
        handler.removeCallbacks(sampler);
    }

    /**
     * The first sample, and one taken in the same millisecond as the previous, only sets the
     * starting point.
     */
    private synchronized void takeSample() {
        long txBytes = TrafficStats.getTotalTxBytes();
        long rxBytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastSampleTime;
        if (hasSample && elapsed <= 0) {
            return;
        }
        boolean report = hasSample;
        double uploadBps = report ? Math.max(0, txBytes - lastTxBytes) * 1000.0 / elapsed : 0;
        double downloadBps = report ? Math.max(0, rxBytes - lastRxBytes) * 1000.0 / elapsed : 0;
        hasSample = true;
        lastTxBytes = txBytes;
        lastRxBytes = rxBytes;
        lastSampleTime = now;
        if (report) {
            for (ITrafficSpeedListener listener : listeners) {
                listener.onTrafficSpeed(uploadBps, downloadBps);
            }
        }
    }
}
