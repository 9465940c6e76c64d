package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：数据集转为平面对象集合，记录计数。
 */
public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Row row : dataSet) {
            DynamicObject plain = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                plain.getValues().put(fields[i].getName(), row.get(i));
            }
            result.add(plain);
        }
        return result;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        // algoKey is ignored; the count is the number of store records that match all filters.
        return DataStore.find(entityName, filters, null, -1).size();
    }
}
