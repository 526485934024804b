package kd.bos.instance;

/**
 * Stand-in for the platform's description of the running instance. The app name is the system
 * property kd.appName, "kdtx-app" when unset.
 */
public class Instance {

    public static final String APP_NAME_KEY = "kd.appName";

    public static String getAppName() {
        return System.getProperty(APP_NAME_KEY, "kdtx-app");
    }
}
