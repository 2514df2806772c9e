package engine.app.serviceprovider;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Stand-in for the engine's service helpers (stubs/, see the README): the real connectivity
 * check, Drawable to Bitmap, toasts, logging, and the share, feedback (email) and more-apps
 * (store link) intents. B, an ad call, does nothing: no ad is ever shown.
 */
public class Utils {

    private static final String TAG = "EngineUtils";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_APPS = "https://play.google.com/store/apps";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void e(Exception e) {
        Log.e(TAG, "exception", e);
    }

    public static void printLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void E(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void D(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void B(Activity activity, LinearLayout layout, boolean value) {
    }

    public void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + appName(activity));
        start(activity, intent);
    }

    public void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName(activity));
        intent.putExtra(Intent.EXTRA_TEXT, STORE_PAGE + activity.getPackageName());
        start(activity, Intent.createChooser(intent, "Share"));
    }

    public void showMoreApps(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APPS)));
    }

    private static String appName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(activity, "No app found");
        }
    }
}
