/*
 * On a phone-state broadcast, builds a map of three Calldorado color elements (black navigation
 * and accent, white tab icons) from app resources and passes it to Calldorado.l, then passes a new
 * AfterCallCustomView to Calldorado.k.
 */
package app.pnd.fourg.calldorado;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.Calldorado;
import app.pnd.fourg.R;

import java.util.HashMap;

public class SetupFragmentReceiver extends BroadcastReceiver {
    private void setupColors(Context context) {
        HashMap<Calldorado.ColorElement, Integer> hashMap = new HashMap();
        hashMap.put(Calldorado.ColorElement.NavigationColor, context.getColor(R.color.black));
        hashMap.put(Calldorado.ColorElement.AccentColor, context.getColor(R.color.black));
        hashMap.put(Calldorado.ColorElement.TabIconColor, context.getColor(R.color.white));
        Calldorado.l(context, hashMap);
    }

    public void onReceive(Context context, Intent intent) {
        // Any other action, a null action or a null context skips both calls; the action is
        // null-checked before equals runs on it.
        if (context != null &&
                intent.getAction() != null &&
                intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            setupColors(context);
            Calldorado.k(context, new AfterCallCustomView(context));
        }
    }
}
