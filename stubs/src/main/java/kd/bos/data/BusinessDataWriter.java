package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：直接写入内存数据库。
 */
public class BusinessDataWriter {

    private BusinessDataWriter() {
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        // The type argument is not used; only the objects themselves are passed to the store.
        for (Object dataEntity : dataEntities) {
            DataStore.save((DynamicObject) dataEntity);
        }
        return dataEntities;
    }
}
