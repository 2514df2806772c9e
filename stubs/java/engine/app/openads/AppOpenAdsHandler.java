package engine.app.openads;

/**
 * Stand-in for the ad engine's app-open ad handler (stubs/, see the README): the flags the app
 * lowers before it sends the user to a system screen. No app-open ad is ever shown.
 */
public class AppOpenAdsHandler {
    public static boolean adEnabled = true;
    public static boolean canShowAd = true;
    public static boolean canShowAppOpenAd = true;
    public static boolean showAppOpenAd = true;
}
