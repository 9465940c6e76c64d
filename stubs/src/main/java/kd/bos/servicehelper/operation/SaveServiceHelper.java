package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：保存到内存数据库，新记录与新分录行得到 id。
 */
public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * Saves only into the in-memory store, unlike the platform, which writes to the database.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DataStore.save(dataEntity);
        }
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(dataEntity);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
