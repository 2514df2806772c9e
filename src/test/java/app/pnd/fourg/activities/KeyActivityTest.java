/*
 * Opens the key generator as the Wi-Fi list would, with a list of scan results and a chosen
 * position, then checks the shown details, the key length for two spinner choices, and the
 * password prompt for a secured network. The networks come from WifiListActivityTest.scan, which
 * sets their MAC, level and frequency.
 */
package app.pnd.fourg.activities;

import static org.junit.Assert.*;
import static app.pnd.fourg.TestDevice.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.wifi.*;
import android.os.*;
import android.util.Base64;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.pnd.fourg.R;

/** Job 8: the key generator, opened on a network of the Wi-Fi list. */
@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest {

    @Test
    public void keyOfTheChosenSizeAndDetailsOfThePassedNetwork() {
        ArrayList<ScanResult> networks = new ArrayList<>(Arrays.asList(
                WifiListActivityTest.scan("Open", "[ESS]"), WifiListActivityTest.scan("Cafe", "[WPA2-PSK-CCMP][ESS]")));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeyActivity.class)
                .putExtra("key_where", 1).putParcelableArrayListExtra("key_list_value", networks).putExtra("key_list_pos", 1);
        KeyActivity activity = Robolectric.buildActivity(KeyActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("Cafe", "00:11:22:33:44:55", "-61 dB", "2437 MHz", "WPA2"),
                Arrays.asList(text(activity, R.id.txtSsid), text(activity, R.id.tvMacAddress), text(activity, R.id.txtSignalLevel),
                        text(activity, R.id.txtFrequency), text(activity, R.id.txtCapabilities)));
        // The default spinner choice is expected to give a 256-bit key; position 0 gives 128.
        assertEquals(256, keyBits(activity));

        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(0);
        // Idling lets the spinner's selection callback run and replace the key before it is
        // measured.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(128, keyBits(activity));

        // A secured network asks for its password.
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("Enter the password of Cafe", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_Header));
    }

    private static int keyBits(KeyActivity activity) {
        // Key size is read back from the shown text as base64-decoded bytes times 8; for example,
        // 32 bytes give 256 bits.
        return Base64.decode(text(activity, R.id.textView), Base64.DEFAULT).length * 8;
    }
}
