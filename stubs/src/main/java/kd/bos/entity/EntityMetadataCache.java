package kd.bos.entity;

/**
 * 平台替身（stand-in）：按实体名给出实体类型。
 */
public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
