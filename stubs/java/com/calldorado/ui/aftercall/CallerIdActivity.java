package com.calldorado.ui.aftercall;

import android.app.Activity;
import android.os.Bundle;

import com.calldorado.Calldorado;
import com.calldorado.ui.views.custom.CalldoradoCustomView;

/**
 * Stand-in for the caller-ID SDK's after-call screen (stubs/, see the README): it shows the view
 * that the app handed to Calldorado.k (what that view's getRootView() returns), with the kept
 * navigation colour on the system bars. Without a kept view the screen is empty.
 */
public class CallerIdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Integer navigationColor = Calldorado.getColor(Calldorado.ColorElement.NavigationColor);
        if (navigationColor != null) {
            getWindow().setStatusBarColor(navigationColor);
            getWindow().setNavigationBarColor(navigationColor);
        }
        CalldoradoCustomView view = Calldorado.getAfterCallView();
        if (view != null) {
            view.setCalldoradoContext(this);
            setContentView(view.getRootView());
        }
    }
}
