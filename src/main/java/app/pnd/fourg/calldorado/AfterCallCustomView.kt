/*
 * Supplies the view shown after a call: three buttons that each open a screen of the app and then
 * close the hosting after-call activity.
 */
package app.pnd.fourg.calldorado

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import app.pnd.fourg.R
import app.pnd.fourg.appusages.AppUtils
import com.calldorado.ui.aftercall.CallerIdActivity
import com.calldorado.ui.views.custom.CalldoradoCustomView
import engine.app.utils.DebugLogger

class AfterCallCustomView(context: Context) : CalldoradoCustomView(context) {


    /**
     * Finishes the host only when the call context is a CallerIdActivity; any other context is
     * left open.
     */
    private fun finishCurrentPage() {
        if (calldoradoContext is CallerIdActivity) {
            val activity = calldoradoContext as CallerIdActivity
            activity.finish()
        }
    }

    override fun getRootView(): View {
        DebugLogger.logd("AfterCallCustomView", "Hello getRootView")
        // When given a parent, View.inflate attaches the layout and returns that parent, so the
        // cast below applies to relativeViewGroup itself.
        val rootView = View.inflate(context, R.layout.item_view_aftercall, relativeViewGroup)
        val rl = rootView as RelativeLayout

        rl.findViewById<View>(R.id.wifiListIv).setOnClickListener {
            AppUtils.openWifiListScreen(context)
            finishCurrentPage()
        }

        rl.findViewById<View>(R.id.speedTestIv).setOnClickListener {
            AppUtils.openSpeedTestScreen(context)
            finishCurrentPage()
        }

        rl.findViewById<View>(R.id.netBlockerIv).setOnClickListener {
            AppUtils.openNetBlockerScreen(context)
            finishCurrentPage()
        }

        return rl
    }
}
