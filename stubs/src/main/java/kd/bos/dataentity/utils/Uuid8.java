package kd.bos.dataentity.utils;

import java.util.UUID;

/**
 * 平台替身（stand-in）：短 uuid。
 */
public class Uuid8 {

    private Uuid8() {
    }

    public static String generateShortUuid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
