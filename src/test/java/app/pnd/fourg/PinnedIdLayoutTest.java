package app.pnd.fourg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource pipeline: a layout from src/main/res inflates and keeps the ids the code names by number. */
@RunWith(RobolectricTestRunner.class)
public class PinnedIdLayoutTest {

    @Test
    public void scannerRowInflatesWithItsPinnedIds() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        View row = LayoutInflater.from(context).inflate(2131558476, null, false);
        assertTrue(row.findViewById(2131363481) instanceof TextView);
        assertTrue(row.findViewById(2131363477) instanceof TextView);
        assertNotNull(row.findViewById(R.id.rl));
    }
}
