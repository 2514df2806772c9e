package com.calldorado.ui.views.custom;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Stand-in for the caller-ID SDK's custom after-call view (stubs/, see the README): the app
 * inflates its layout into getRelativeViewGroup() and returns it from its getRootView(), which the
 * after-call screen shows. getCalldoradoContext() is the screen that shows it, else the context
 * the view was made with.
 */
public class CalldoradoCustomView extends FrameLayout {

    private Context calldoradoContext;
    private final RelativeLayout relativeViewGroup;

    public CalldoradoCustomView(Context context) {
        super(context);
        calldoradoContext = context;
        relativeViewGroup = new RelativeLayout(context);
    }

    public Context getCalldoradoContext() {
        return calldoradoContext;
    }

    /** Set by the after-call screen that shows this view. */
    public void setCalldoradoContext(Context context) {
        calldoradoContext = context;
    }

    public RelativeLayout getRelativeViewGroup() {
        return relativeViewGroup;
    }
}
