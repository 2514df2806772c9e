/*
 * Checks Rule.getRules against packages added to the shadow package manager and values in
 * preference files. install() is shared with the blocker and sinkhole tests to add a labelled
 * package under a chosen uid. The test turns on Wi-Fi whitelist mode, saves values for some
 * packages in the wifi, other and apply files, and expects one Rule per package in name order,
 * with saved values winning over defaults and related listing the other packages of the same uid.
 */
package app.pnd.fourg.netblocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules job 14 rests on: saved values over defaults, the packages of one uid. */
@RunWith(RobolectricTestRunner.class)
public class RuleTest {

    /**
     * Builds a minimal enabled package whose label is nonLocalizedLabel, so no resources are
     * needed; two calls with the same uid make those packages related.
     */
    public static void install(String pkg, String label, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void savedValuesOverDefaultsAndRelatedOfTheSameUid() {
        Context app = RuntimeEnvironment.getApplication();
        // Installed out of name order, so the result order shows that getRules sorts them.
        install("com.example.c", "Gamma", 10101);
        install("com.example.b", "Beta", 10100);
        install("com.example.a", "Alpha", 10100);
        // Wi-Fi whitelist mode: every app blocked on Wi-Fi unless saved otherwise
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("whitelist_wifi", true).commit();
        // Alpha's saved false on wifi overrides the whitelist default; Beta and Gamma have nothing
        // saved and stay blocked.
        app.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit().putBoolean("com.example.a", false).commit();
        // On other networks nothing defaults to blocked, so only Gamma's saved true blocks it.
        app.getSharedPreferences("other", Context.MODE_PRIVATE).edit().putBoolean("com.example.c", true).commit();
        // Gamma's apply is saved false; the others have no entry and read as true.
        app.getSharedPreferences("apply", Context.MODE_PRIVATE).edit().putBoolean("com.example.c", false).commit();

        List<Rule> rules = Rule.getRules(false, app);

        assertEquals(3, rules.size());
        Rule a = rules.get(0), b = rules.get(1), c = rules.get(2);
        assertEquals("Alpha Beta Gamma", a.name + " " + b.name + " " + c.name);
        assertFalse(a.wifi_blocked);
        assertTrue(b.wifi_blocked && c.wifi_blocked);
        assertFalse(a.other_blocked || b.other_blocked);
        assertTrue(c.other_blocked);
        assertTrue(a.apply && b.apply);
        assertFalse(c.apply);
        // related never holds the package itself; Gamma is alone on uid 10101, so its array is
        // empty.
        assertArrayEquals(new String[]{"com.example.b"}, a.related);
        assertArrayEquals(new String[]{"com.example.a"}, b.related);
        assertEquals(0, c.related.length);
    }
}
