package engine.app.gdpr;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import engine.app.rest.rest_utils.RestUtils;

/**
 * Stand-in for the engine's ad-consent request (stubs/, see the README). No consent form is
 * shown: the listener's a() is posted to the main looper, so it runs after the caller's current
 * step. The app's splash makes one per launch, so the launch count of RestUtils grows here.
 */
public class ConsentRequestHandler {

    public ConsentRequestHandler(Activity activity, ConsentAppListener listener) {
        RestUtils.countLaunch(activity);
        new Handler(Looper.getMainLooper()).post(listener::a);
    }
}
