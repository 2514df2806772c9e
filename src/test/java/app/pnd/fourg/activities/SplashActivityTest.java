/*
 * Covers the launch screen's consent and hand-off paths. A first run must wait for the privacy box
 * to be ticked before opening the tutorial, and when the ad calls never answer a fallback timer
 * must still reveal the privacy button. A returning user, set up by returningUser, goes on to the
 * full-screen ad screen with the launch extras, and nothing starts if the splash is left first.
 * SilentAds replaces two AHandler methods so that a test can keep the ads from ever answering.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import app.pnd.fourg.R;
import com.calldorado.Calldorado;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import app.pnd.fourg.engine.TransLaunchFullAdsActivity;
import app.pnd.fourg.utils.AppSharedPreferences;
import engine.app.adshandler.AHandler;
import engine.app.fcm.GCMPreferences;
import engine.app.listener.OnBannerAdsIdLoaded;
import engine.app.listener.OnCacheFullAdLoaded;

/** Job 1: launch and consent. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The launcher intent the system would use to start the splash.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void firstRunWaitsForTheTickedPrivacyBoxThenOpensTheTutorial() {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View privacy = splash.findViewById(R.id.rlSplashLayout);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        // Nothing may start before consent is given.
        assertNull(shadowOf(app).getNextStartedActivity());

        privacy.performClick();
        // A click with the box unticked shows a toast and still starts nothing.
        assertEquals("Please Check privacy policy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((CheckBox) splash.findViewById(R.id.cbPrivacy)).setChecked(true);
        privacy.performClick();
        // After the ticked click, the map read back must hold both EULA and PRIVACY_POLICY as
        // true.
        Map<Calldorado.Condition, Boolean> accepted = Calldorado.e(app);
        assertTrue(accepted.get(Calldorado.Condition.EULA) && accepted.get(Calldorado.Condition.PRIVACY_POLICY));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(app.pnd.fourg.tutorial.TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Ads that never answer: neither the banner nor the full-screen ad calls back. */
    @Implements(AHandler.class)
    public static class SilentAds {
        /**
         * Empty body, so the full-ad listener is never called.
         */
        @Implementation
        public void F0(Activity activity, OnCacheFullAdLoaded listener) {
        }

        /**
         * Returns a blank view and never calls the banner listener.
         */
        @Implementation
        public View K(Activity activity, OnBannerAdsIdLoaded listener) {
            return new View(activity);
        }
    }

    @Test
    @Config(shadows = SilentAds.class, instrumentedPackages = "engine.app.adshandler")
    public void firstRunShowsThePrivacyButtonAfterTheFallbackWhenTheAdsNeverAnswer() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        View privacy = splash.findViewById(R.id.rlSplashLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The fallback has not fired at 4 s and has by 7 s, so its delay lies between the two.
        assertEquals(View.INVISIBLE, privacy.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, privacy.getVisibility());
    }

    /**
     * Records both consent conditions as accepted and sets two stored preferences before the
     * splash is built, so the consent step is passed.
     */
    private static Application returningUser() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Calldorado.Condition, Boolean> conditions = new HashMap<>();
        conditions.put(Calldorado.Condition.EULA, true);
        conditions.put(Calldorado.Condition.PRIVACY_POLICY, true);
        Calldorado.a(app, conditions);
        new GCMPreferences(app).J(false);
        new AppSharedPreferences(app).setNavigationDashboard(true);
        return app;
    }

    @Test
    @Config(shadows = SilentAds.class, instrumentedPackages = "engine.app.adshandler")
    public void returningUserWhoLeavesBeforeTheAdsAnswerIsNotTakenOnLater() {
        Application app = returningUser();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // The splash is left with back and taken through destroy; after 7 simulated seconds,
        // enough for the fallback seen above, no activity may have started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void returningUserGoesOnByItselfWithTheClickExtras() {
        Application app = returningUser();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                launcher().putExtra("click_type", "deeplink").putExtra("click_value", "speedtest")).setup().get();
        // For a returning user the privacy view stays hidden.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.rlSplashLayout).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TransLaunchFullAdsActivity.class.getName(), next.getComponent().getClassName());
        // The hand-off goes through TransLaunchFullAdsActivity with full_ads_type Launch and
        // carries on the click_value from the launch intent.
        assertEquals("Launch", next.getStringExtra("full_ads_type"));
        assertEquals("speedtest", next.getStringExtra("click_value"));
        assertTrue(splash.isFinishing());
    }
}
