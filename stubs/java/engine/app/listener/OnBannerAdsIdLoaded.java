package engine.app.listener;

/**
 * Stand-in for the ad engine's banner listener (stubs/, see the README). The stand-in's banners
 * never load, so only onBannerFailed is ever called.
 */
public interface OnBannerAdsIdLoaded {
    void onBannerLoaded();

    void onBannerFailed();
}
