/*
 * Checks that ServerDataHandler decodes an update answer and hands its app details to the callback
 * only when the status is "0". The answer helper builds the JSON, encrypts it with MCrypt,
 * hex-encodes the result and wraps it under a data key, so the handler has to undo both steps
 * before it can parse.
 */
package app.pnd.fourg.versionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.appnext.softwareupdateapi.response.AppDetailsResponse;

import engine.app.ecrypt.MCrypt;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: an update answer in the engine's data protocol. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataHandlerTest {

    /**
     * Only the status field differs between calls, and the two entries keep their order for the
     * index checks.
     */
    private static String answer(String status) throws Exception {
        String json = "{\"status\":\"" + status + "\",\"app_details\":["
                + "{\"version\":\"4.2.0\",\"package_name\":\"com.example.notes\"},"
                + "{\"version\":\"2.7.1\",\"package_name\":\"com.example.weather\"}]}";
        return "{\"data\":\"" + MCrypt.bytesToHex(new MCrypt().encrypt(json)) + "\"}";
    }

    @Test
    public void statusZeroCallsBackWithTheAppDetailsAndAnotherStatusDoesNot() throws Exception {
        List<AppDetailsResponse> found = new ArrayList<>();
        // found::addAll is the callback, so found ends up holding exactly the entries the handler
        // passed on.
        new ServerDataHandler().checkUpdate(answer("0"), found::addAll);
        assertEquals(2, found.size());
        assertEquals("com.example.notes", found.get(0).package_name);
        assertEquals("4.2.0", found.get(0).version);
        assertEquals("2.7.1", found.get(1).version);

        found.clear();
        // Same details with status "1": nothing may be passed on.
        new ServerDataHandler().checkUpdate(answer("1"), found::addAll);
        assertTrue(found.isEmpty());

        // An empty answer is a parse failure like any other: no callback, no crash.
        new ServerDataHandler().checkUpdate(" ", found::addAll);
        assertTrue(found.isEmpty());
    }
}
