package app.pnd.fourg;

public final class BuildConfig {
}
