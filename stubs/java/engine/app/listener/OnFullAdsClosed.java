package engine.app.listener;

/**
 * Stand-in for the ad engine's close listener of the launch full-screen ad (stubs/, see the
 * README). No ad is ever shown, so it is called as soon as the ad is asked for.
 */
public interface OnFullAdsClosed {
    void onFullAdsClosed();
}
