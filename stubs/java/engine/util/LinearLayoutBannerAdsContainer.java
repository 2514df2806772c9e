package engine.util;

import android.content.Context;
import android.widget.LinearLayout;

import engine.app.listener.OnBannerAdsIdLoaded;

/**
 * Stand-in for the engine's banner container (stubs/, see the README): a plain LinearLayout. The
 * banner view added to it reports to its own listener.
 */
public class LinearLayoutBannerAdsContainer extends LinearLayout {

    public LinearLayoutBannerAdsContainer(Context context, OnBannerAdsIdLoaded listener) {
        super(context);
    }
}
