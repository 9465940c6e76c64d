package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 平台替身（stand-in）：实体类型，只带名称，没有其他元数据。
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
