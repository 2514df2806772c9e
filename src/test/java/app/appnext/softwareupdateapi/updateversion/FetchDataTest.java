/*
 * Robolectric tests of FetchData's version check: fake packages are put into the shadowed package
 * manager, VersionServer answers on a local HTTP port, and the tests wait for FetchData to map
 * versions, batch requests, keep failed apps in its error list, resend them and report completion.
 * FetchData.INSTANCE keeps state between checks and between tests, so its error list is reset
 * first, and each server is started before a request and stopped afterwards.
 */
package app.appnext.softwareupdateapi.updateversion;

import static app.pnd.fourg.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubservers.VersionServer;

/** Job 23: the update check of installed apps against the version-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FetchDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void install(String pkg, String version) {
        install(pkg, version, 0);
    }

    /**
     * Every fake package gets the test application's own publicSourceDir instead of no source
     * path.
     */
    private void install(String pkg, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.publicSourceDir = context.getApplicationInfo().publicSourceDir;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The version the app shows for pkg, as its list adapters ask for it. */
    private static String shownVersion(String pkg) {
        // applyMappedValue takes a position within the named list, so the app's index in the
        // downloaded list is looked up first.
        List<AppDetail> apps = FetchData.INSTANCE.getDownloadedLive().getValue();
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getPkgName().equals(pkg)) {
                return FetchData.INSTANCE.applyMappedValue(pkg, "Downloaded_Apps", i);
            }
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void installedAppsGetTheServersVersionsInBatchesAndFailuresAreKeptAndResent() throws Exception {
        // Ten extra apps push the list past one batch of 10, which the batch-size assertion below
        // relies on.
        for (int i = 0; i < 10; i++) {
            install("com.example.other" + i, "1.0");
        }
        install("com.example.notes", "4.1.0");
        install("com.example.maps", "6.0.2");
        install("com.example.camera", "1.9.0", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        HttpServer server = VersionServer.start();
        // Clears any error list left behind in the singleton by an earlier check.
        FetchData.INSTANCE.setErrorList(null);

        FetchData.INSTANCE.loadInstalledApps(context);
        // Each of the three apps must have a non-empty mapped value before the assertions run.
        waitFor(() -> FetchData.INSTANCE.applyMappedValue("com.example.maps", "", 0).length() > 0
                && FetchData.INSTANCE.applyMappedValue("com.example.notes", "", 0).length() > 0
                && FetchData.INSTANCE.applyMappedValue("com.example.camera", "", 0).length() > 0);
        // The server stays down from here, so the second check below fails for every app.
        server.stop(0);

        // The updated system app comes after the downloaded apps in the update list.
        List<AppDetail> all = FetchData.INSTANCE.getAllLive().getValue();
        int camera = all.size() - 1;
        assertEquals("com.example.camera", all.get(camera).getPkgName());
        // The filePath assertion reads the value after this call has run for the camera's
        // position.
        FetchData.INSTANCE.applyMappedValue("com.example.camera", "Update_Found", camera);
        assertEquals("1.9.5", all.get(camera).getFilePath());

        int apps = FetchData.INSTANCE.getAllLive().getValue().size();
        List<Integer> batches = new ArrayList<>(VersionServer.batchSizes());
        Collections.sort(batches, Collections.reverseOrder());
        // Sorted in descending order, the sizes must be exactly one full batch of 10 followed by
        // the remainder.
        assertEquals(Arrays.asList(10, apps - 10), batches);
        assertEquals("4.2.0", shownVersion("com.example.notes"));
        assertEquals("6.0.2", shownVersion("com.example.maps"));
        assertEquals("", shownVersion("com.example.other3"));
        assertNull(FetchData.INSTANCE.getErrorList());

        // The first check has completed, so a second one starts: with the server down, every app
        // lands in the error list.
        FetchData.INSTANCE.loadInstalledApps(context);
        // The wait ends once the error list holds one entry per listed app.
        waitFor(() -> FetchData.INSTANCE.getErrorList() != null && FetchData.INSTANCE.getErrorList().size() == apps);
        assertNotNull("the second check did not start", FetchData.INSTANCE.getErrorList());
        assertEquals(apps, FetchData.INSTANCE.getErrorList().size());
        assertEquals("", shownVersion("com.example.notes"));

        // flushErrors resends them once the server is back; both batches are answered.
        server = VersionServer.start();
        FetchData.INSTANCE.flushErrors(context);
        // The total count reaching the number of apps means both resent batches were answered.
        waitFor(() -> VersionService.Companion.getTotalCount() == apps);
        server.stop(0);
        assertEquals("4.2.0", shownVersion("com.example.notes"));
        assertNull(FetchData.INSTANCE.getErrorList());

        // A check of three batches completes exactly once.
        server = VersionServer.start();
        // 25 apps go out as three batches (10, 10, 5), yet the listener must be told once.
        FetchData.INSTANCE.requestVersionApi(context, apps(25), counter);
        waitForCompletion();
        server.stop(0);
        assertEquals(1, completions[0]);
    }

    private static ArrayList<AppDetail> apps(int count) {
        ArrayList<AppDetail> apps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AppDetail app = new AppDetail();
            app.setPkgName("com.example.app" + i);
            app.setCurrentVersion("1.0");
            apps.add(app);
        }
        return apps;
    }

    /**
     * A one-element array lets the anonymous listener count completions; JUnit makes a new test
     * instance per test, so each test starts from 0.
     */
    private final int[] completions = {0};
    private final FetchData.FetchResponseListener counter = new FetchData.FetchResponseListener() {
        @Override
        public void onComplete(boolean complete) {
            completions[0]++;
        }

        @Override
        public void onPending(boolean pending) {
        }
    };

    /** Waits for the first completion, then a little more for any further one. */
    private void waitForCompletion() throws InterruptedException {
        waitFor(() -> completions[0] > 0);
        // The pause and the main-looper idle let any late extra completion run before the count is
        // asserted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An error answer (here 404) keeps the batch as failed and still lets the check complete. */
    @Test
    public void anErrorAnswerKeepsTheAppsAndCompletes() throws Exception {
        HttpServer server = VersionServer.start();
        // Appending "missing/" to the service URL makes the server answer 404 for this request.
        System.setProperty("fourg.versionservice.url", System.getProperty("fourg.versionservice.url") + "missing/");
        FetchData.INSTANCE.setErrorList(null);
        FetchData.INSTANCE.requestVersionApi(context, apps(13), counter);
        waitForCompletion();
        server.stop(0);

        assertEquals(1, completions[0]);
        assertEquals(13, FetchData.INSTANCE.getErrorList().size());
    }
}
