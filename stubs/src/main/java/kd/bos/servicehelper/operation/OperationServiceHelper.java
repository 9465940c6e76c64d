/*
 * Only save runs: each entity goes to DataStore, and option is ignored.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.DataStore;

/**
 * 平台替身（stand-in）：执行操作，只有保存（save）。
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException(operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(DataStore.save(dataEntity).get("id"));
        }
        return result;
    }
}
