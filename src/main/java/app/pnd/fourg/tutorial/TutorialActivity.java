/*
 * Hosts the tutorial pager and picks its mode from the KEY_FROM_WHERE extra that start writes.
 * Mode 0 allows swiping and keeps the two page indicators in step. Any other mode locks the pager
 * on a fixed page, and mode 2 also marks the permission fragment as granted. The fragment calls
 * back into openPermissionScreen, which hands off to AskPermissionTutorial and closes this screen.
 */
package app.pnd.fourg.tutorial;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.BaseActivity;

import engine.app.adshandler.AHandler;
import engine.app.listener.OnBannerAdsIdLoaded;

import org.jetbrains.annotations.NotNull;

public class TutorialActivity extends BaseActivity {

    private TutorialAdapter adapter;
    private LinearLayout adsContainer;
    private ImageView ivFirstHorizontal, ivSecondHorizontal;
    private CustomViewPager viewPager;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_tutorial;
    }

    @Override
    public void initViews() {
        ivFirstHorizontal = findViewById(R.id.iv_first_horizontal);
        ivSecondHorizontal = findViewById(R.id.iv_second_horizontal);
        adsContainer = findViewById(R.id.adsBanner);
        // The tutorial frame and controls are hidden in every mode.
        findViewById(R.id.flTutorial).setVisibility(View.GONE);
        findViewById(R.id.tutorialControls).setVisibility(View.GONE);
        int from = getIntent().getIntExtra("KEY_FROM_WHERE", 0);
        viewPager = findViewById(R.id.viewPager);
        // The behavior flag passed here is also used by TutorialAdapter as its page count.
        adapter = new TutorialAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(adapter);
        // Only mode 0 registers the indicator listener, so in locked modes the indicators keep
        // whatever the layout sets.
        if (from == 0) {
            viewPager.setPagingEnabled(true);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Position 0 highlights the first indicator; any other position highlights the
                    // second.
                    if (position == 0) {
                        updateIndicators(ivFirstHorizontal, ivSecondHorizontal);
                    } else {
                        updateIndicators(ivSecondHorizontal, ivFirstHorizontal);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            findViewById(R.id.nextllMove).setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
            // Mode 2 stays on page 0 and marks the fragment granted, so its button's action
            // finishes this activity. Any other nonzero mode selects page 1 and leaves the flag
            // false.
            if (from == 2) {
                viewPager.setCurrentItem(0);
                adapter.setAllPermissionsGranted(true);
            } else {
                viewPager.setCurrentItem(1);
            }
        }
        adsContainer.addView(AHandler.getInstance().getBannerView(this, new OnBannerAdsIdLoaded() {
            @Override
            public void onBannerFailed() {
            }

            @Override
            public void onBannerLoaded() {
            }
        }));

    }

    private void updateIndicators(ImageView selected, ImageView unselected) {
        selected.setImageResource(R.drawable.cs_shape_horizontal_selected);
        unselected.setImageResource(R.drawable.cs_shape_horizontal_normal);
    }

    /**
     * The from value becomes KEY_FROM_WHERE, which initViews reads to pick the mode.
     */
    public static void start(Context context, int from) {
        Intent intent = new Intent(context, TutorialActivity.class);
        intent.putExtra("KEY_FROM_WHERE", from);
        context.startActivity(intent);
    }

    /**
     * Finishing here means pressing back on the permission screen does not return to this
     * tutorial.
     */
    public void openPermissionScreen() {
        Intent intent = new Intent(this, AskPermissionTutorial.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull @NotNull String[] permissions, @NonNull @NotNull int[] grantResults) {
        if (grantResults.length > 0) {
            int result = grantResults[0];
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        if (adapter != null) {
            super.onRestart();
        }
    }

}
