package com.android.vpnapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.time.Duration;

import network.RetrofitAPIClient;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import engine.app.server.v2.Slave;

/** What the VPN tests share: a fresh server-list client, Picasso, waiting, the consent answer. */
public final class VpnTestSupport {

    /** A user who has bought the VPN: the billing stand-in answers paid, for the tests alone. */
    @Implements(Slave.class)
    public static class PaidUser {
        @Implementation
        public static boolean isVpnAllowed(android.content.Context context) {
            return true;
        }
    }

    private VpnTestSupport() {
    }

    /** Drops the cached API service, so the next fetch reads fourg.vpnserver.url again. */
    public static void resetApiClient() throws Exception {
        Field field = RetrofitAPIClient.class.getDeclaredField("apiService");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Installs Picasso's ContentProvider, as the app's merged manifest does on a device. */
    public static void picasso() {
        try {
            Picasso.get();
        } catch (IllegalStateException e) {
            Robolectric.setupContentProvider(PicassoProvider.class);
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the VPN consent screen that the activity asked for with OK. */
    public static void grantConsent(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
    }
}
