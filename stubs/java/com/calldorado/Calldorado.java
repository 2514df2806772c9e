package com.calldorado;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.calldorado.ui.aftercall.CallerIdActivity;
import com.calldorado.ui.settings.CallerIdSettingsActivity;
import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the caller-ID SDK's entry class (stubs/, see the README). A plain stand-in: it keeps
 * the accepted conditions in SharedPreferences, answers the overlay permission from the system,
 * opens a plain settings screen and shows the app's after-call view once a call has ended. It
 * looks nothing up and sends nothing anywhere.
 */
public class Calldorado {

    private static final String PREFS = "calldorado_stand_in";

    private static CalldoradoCustomView afterCallView;
    private static HashMap<ColorElement, Integer> colors = new HashMap<>();
    private static boolean flag;

    public enum Condition {
        EULA,
        PRIVACY_POLICY
    }

    public enum ColorElement {
        NavigationColor,
        AccentColor,
        TabIconColor
    }

    /** Records the conditions given with their accepted values. */
    public static void a(Context context, HashMap<Condition, Boolean> conditions) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<Condition, Boolean> entry : conditions.entrySet()) {
            editor.putBoolean(entry.getKey().name(), Boolean.TRUE.equals(entry.getValue()));
        }
        editor.apply();
    }

    /** The recorded conditions: every condition is present, false until accepted. */
    public static Map<Condition, Boolean> e(Context context) {
        SharedPreferences prefs = prefs(context);
        HashMap<Condition, Boolean> conditions = new HashMap<>();
        for (Condition condition : Condition.values()) {
            conditions.put(condition, prefs.getBoolean(condition.name(), false));
        }
        return conditions;
    }

    /** Whether the named permission is held: the overlay setting, or a runtime permission. */
    public static boolean g(Context context, String permission) {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the caller-ID settings screen. */
    public static void c(Context context) {
        Intent intent = new Intent(context, CallerIdSettingsActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Keeps the after-call view and, when the phone is idle (the call has ended), shows it in the
     * after-call screen.
     */
    public static void k(Context context, CalldoradoCustomView view) {
        afterCallView = view;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            context.startActivity(new Intent(context, CallerIdActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Keeps the colours of the after-call screen. */
    public static void l(Context context, HashMap<ColorElement, Integer> colorMap) {
        colors = new HashMap<>(colorMap);
    }

    /** Keeps the flag given. */
    public static void n(Context context, boolean value) {
        flag = value;
    }

    /** The after-call view kept by k, or null. */
    public static CalldoradoCustomView getAfterCallView() {
        return afterCallView;
    }

    /** The colour kept by l for the element, or null. */
    public static Integer getColor(ColorElement element) {
        return colors.get(element);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
