package engine.app.listener;

/**
 * Stand-in for the engine's in-app update listener (stubs/, see the README). The stand-in never
 * finds an update, so only onUpdateNotAvailable is called.
 */
public interface InAppUpdateListener {
    void onUpdateAvailable();

    void onUpdateNotAvailable();
}
