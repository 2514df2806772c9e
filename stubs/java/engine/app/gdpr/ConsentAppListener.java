package engine.app.gdpr;

/**
 * Stand-in for the engine's ad-consent listener (stubs/, see the README): a() is called when the
 * consent step is over.
 */
public interface ConsentAppListener {
    void a();
}
