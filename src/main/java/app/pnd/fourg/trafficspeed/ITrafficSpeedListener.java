package app.pnd.fourg.trafficspeed;

/**
 * Receives the traffic speeds a TrafficSpeedMeasurer measured, in bytes per second.
 */
public interface ITrafficSpeedListener {
    void onTrafficSpeed(double uploadBps, double downloadBps);
}
