/*
 * Loads enabled rsa_scanparam records from the cache as a map keyed by primary key.
 */
package kd.data.rsa.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScanParamHelper {

    private ScanParamHelper() {

    }

    /**
     * 获取参数
     */
    public static Map<Object, DynamicObject> get(Long id) {
        QFilter basicFilter = new QFilter("enable", "=", "1");
        // A null id returns every enabled record; otherwise only that id, and only if it is
        // enabled.
        if (id != null) {
            basicFilter.and(new QFilter("id", "=", id));
        }
        return BusinessDataServiceHelper.loadFromCache("rsa_scanparam",
                new QFilter[]{basicFilter});
    }

}
