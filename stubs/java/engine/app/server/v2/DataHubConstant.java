package engine.app.server.v2;

/**
 * Stand-in for the engine's constants (stubs/, see the README): the app id sent to the servers
 * and the action of the app's notifications, which the manifest answers.
 */
public class DataHubConstant {
    public static final String APP_ID = "fourg-app";
    public static final String NOTIFICATION_ACTION = "app.pnd.fourg.NOTIFICATION_ACTION";
}
