package kd.bos.bundle;

/**
 * Stand-in for the platform's bundle texts. There are no translated bundles here, so the default
 * text given at the call is the answer.
 */
public class BosRes {

    public static String get(String bundle, String key, String defaultText) {
        return defaultText;
    }
}
