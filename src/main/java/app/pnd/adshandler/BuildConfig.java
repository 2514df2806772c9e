package app.pnd.adshandler;

public final class BuildConfig {
}
