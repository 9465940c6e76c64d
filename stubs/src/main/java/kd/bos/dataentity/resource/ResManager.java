package kd.bos.dataentity.resource;

/**
 * 平台替身（stand-in）：多语言资源，只给出原文。
 */
public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        // Returns the description unchanged in this stub; resourceId, systemType and args are
        // ignored, whereas the platform looks the text up by resource id.
        return description;
    }
}
