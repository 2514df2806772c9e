/*
 * Gives NetBlockerAdapter twenty rules and walks every adapter position, creating and binding a
 * holder for each row whose view type is not 0. Positions of view type 0 are recorded as ad rows
 * and are not bound. The test checks that the ad rows sit at positions 2 and 18, and that the
 * bound titles are all twenty names in their original order.
 */
package app.pnd.fourg.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.netblocker.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** While unpaid, the ad rows sit where setRules put the placeholders: every rule still shows once, in order. */
@RunWith(RobolectricTestRunner.class)
public class NetBlockerAdapterTest {

    @Test
    public void adRowsMatchThePlaceholderRows() {
        // A fully set-up activity serves as the adapter's context for its rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetBlockerAdapter adapter = new NetBlockerAdapter(activity);
        List<Rule> rules = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            Rule rule = new Rule();
            rule.name = "app" + i;
            rule.packageName = "com.example.app" + i;
            // Each rule gets an empty related array rather than null.
            rule.related = new String[0];
            rules.add(rule);
            names.add(rule.name);
        }
        adapter.setRules(rules);

        List<Integer> adRows = new ArrayList<>();
        List<String> shown = new ArrayList<>();
        FrameLayout parent = new FrameLayout(activity);
        // With 20 rules and the two ad rows the test expects, the item count is 22, so positions
        // run from 0 to 21.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            int type = adapter.getItemViewType(position);
            // Type 0 marks an ad row; its position is recorded and no holder is bound for it.
            if (type == 0) {
                adRows.add(position);
                continue;
            }
            // createViewHolder and bindViewHolder are the public wrappers of onCreateViewHolder
            // and onBindViewHolder, so the adapter is exercised without a RecyclerView.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, type);
            adapter.bindViewHolder(holder, position);
            shown.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        // The ad at position 2 moves rule app2 to position 3; after the ad at 18, each rule is two
        // positions down.
        assertEquals("[2, 18]", adRows.toString());
        assertEquals(names, shown);
    }
}
