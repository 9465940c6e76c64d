package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：从内存数据库删除记录。
 */
public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Removes records only from the in-memory store, unlike the platform, which deletes them from
     * the database.
     */
    public static int delete(DynamicObjectType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (DataStore.delete(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }
}
