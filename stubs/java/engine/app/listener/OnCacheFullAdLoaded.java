package engine.app.listener;

/**
 * Stand-in for the ad engine's full-screen ad caching listener (stubs/, see the README): a() is
 * the failed member, b() the loaded one. No full-screen ad is ever available, so only a() is
 * called.
 */
public interface OnCacheFullAdLoaded {
    void a();

    void b();
}
