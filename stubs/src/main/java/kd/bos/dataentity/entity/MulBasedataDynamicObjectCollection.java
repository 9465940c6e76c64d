package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 平台替身（stand-in）：多选基础资料集合，每行以 fbasedataid 引用一条基础资料。
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        super(dynamicObjectType);
    }
}
