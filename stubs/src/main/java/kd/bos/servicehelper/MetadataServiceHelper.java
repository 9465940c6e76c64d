package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

/**
 * 平台替身（stand-in）：按实体名给出实体类型。
 */
public class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
