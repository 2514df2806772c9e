package app.pnd.fourg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layouts of src/main/res: each inflates in the app theme, and the ids the code names by number are there. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    /** An activity's inflater, so that its AppCompat factory makes the views as a screen does. */
    private final LayoutInflater inflater =
            Robolectric.buildActivity(AppCompatActivity.class).setup().get().getLayoutInflater().cloneInContext(context);

    private View inflate(int layout) {
        return inflater.inflate(layout, new FrameLayout(context), false);
    }

    @Test
    public void everyLayoutFileInflatesInTheAppTheme() throws Exception {
        // Tests run in app/, so the layout folder is one level up.
        File[] files = new File("../src/main/res/layout").listFiles((dir, name) -> name.endsWith(".xml"));
        assertTrue("no layout files found", files != null && files.length > 0);
        List<String> failures = new ArrayList<>();
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - ".xml".length());
            try {
                inflate(R.layout.class.getField(name).getInt(null));
            } catch (Exception | Error e) {
                failures.add(name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    @Test
    public void viewsLookedUpByNumberAreInTheirLayouts() {
        View scannerRow = inflate(2131558476);
        assertTrue(scannerRow.findViewById(2131363481) instanceof TextView);
        assertTrue(scannerRow.findViewById(2131363477) instanceof TextView);
        assertTrue(scannerRow.findViewById(R.id.rl) instanceof RelativeLayout);

        View wifiRow = inflate(2131558477);
        assertTrue(wifiRow.findViewById(R.id.title) instanceof TextView);
        assertTrue(wifiRow.findViewById(2131363477) instanceof TextView);
        assertTrue(wifiRow.findViewById(2131362740) instanceof ImageView);
        assertTrue(wifiRow.findViewById(2131362842) instanceof RelativeLayout);

        View ramRow = inflate(2131558472);
        assertTrue(ramRow.findViewById(2131363418) instanceof TextView);
        assertTrue(ramRow.findViewById(2131362718) instanceof ImageView);

        assertTrue(inflate(2131558433).findViewById(R.id.et_details_password) instanceof EditText);

        View passwordDialog = inflate(2131558615);
        assertTrue(passwordDialog.findViewById(R.id.tv_Header) instanceof TextView);
        assertTrue(passwordDialog.findViewById(R.id.et_password) instanceof EditText);
        assertTrue(passwordDialog.findViewById(R.id.btn_cancel) instanceof Button);
        assertTrue(passwordDialog.findViewById(R.id.btn_done) instanceof Button);
        assertTrue(context.getString(2131951941, "HomeNet").contains("HomeNet"));
        assertEquals("style", context.getResources().getResourceTypeName(2132017155));
    }
}
