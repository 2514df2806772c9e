/*
 * A ViewPager whose swiping can be switched off at runtime.
 */
package app.pnd.fourg.tutorial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    /**
     * With paging off, both touch hooks return false, so swipes never move pages. setCurrentItem
     * still works from code.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (this.pagingEnabled) {

            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (this.pagingEnabled) {

            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {

        this.pagingEnabled = enabled;
    }

}
