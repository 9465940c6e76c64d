package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 平台替身（stand-in）：操作结果，成功记录的主键。
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
