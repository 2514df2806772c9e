/*
 * Holds the intent extra key and the two ad-type values used by the full-screen ad activity,
 * reached through a lazily created shared instance.
 */
package app.pnd.fourg.engine;

public class AppMapperConstant {

    private static AppMapperConstant instance;

    public final String adsTypeKey = "full_ads_type";

    public final String launchValue = "Launch";

    public final String exitValue = "Exit";


    public  AppMapperConstant() {

    }

    public static AppMapperConstant getInstance() {
        // Checked once outside the lock to skip locking after creation, and again inside so two
        // racing threads cannot both create an instance.
        if (instance == null) {
            synchronized (AppMapperConstant.class) {
                if (instance == null) {
                    instance = new AppMapperConstant();
                }
            }
        }
        return instance;
    }


}
