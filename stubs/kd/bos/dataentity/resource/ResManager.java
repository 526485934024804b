package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's resource texts. There are no translated bundles here, so the text
 * given at the call is the answer.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
