package engine.app.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the engine's own preferences (stubs/, see the README), kept in SharedPreferences:
 * a unique id and a virtual id, each a UUID made once and kept, and the first-run flag w(), true
 * until J(false) is called.
 */
public class GCMPreferences {

    private static final String PREFS_NAME = "engine_gcm_prefs";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final String KEY_VIRTUAL_ID = "virtual_gcm_id";
    private static final String KEY_FIRST_RUN = "first_run";

    private final SharedPreferences prefs;

    public GCMPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getUniqueId() {
        return keptUuid(KEY_UNIQUE_ID);
    }

    public String getVirtualGCMID() {
        return keptUuid(KEY_VIRTUAL_ID);
    }

    public boolean w() {
        return prefs.getBoolean(KEY_FIRST_RUN, true);
    }

    public void J(boolean value) {
        prefs.edit().putBoolean(KEY_FIRST_RUN, value).apply();
    }

    private String keptUuid(String key) {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }
}
