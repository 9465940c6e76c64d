/*
 * Finds a user's main department id from the user's cached record, or null.
 */
package kd.data.rsa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户工具类
 */
public class UserHelper {

    private UserHelper() {
    }

    /**
     * 获取用户的主职部门
     *
     * @param userId 用户id
     * @return 主职部门id，没有时为null
     */
    public static Long getUserMainOrg(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null) {
            return null;
        }
        // The first entry that is not a part-time job wins. A user with no entries, or only
        // part-time ones, gives null.
        for (DynamicObject entry : user.getDynamicObjectCollection("entryentity")) {
            // 非兼职的任职部门即主职部门
            if (!entry.getBoolean("ispartjob")) {
                return entry.getLong("dpt.id");
            }
        }
        return null;
    }
}
