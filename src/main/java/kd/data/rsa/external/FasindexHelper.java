/*
 * Wraps one cross-application call to the pa application's FasIndexService method
 * commitComparisonCalculate. The index id, dimension map and comparison map are passed through in
 * that order.
 */
package kd.data.rsa.external;

import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 分析应用（pa）指标服务的调用
 */
public class FasindexHelper {

    private FasindexHelper() {
    }

    /**
     * 提交指标按维度的比较计算
     *
     * @param fasIndexPk 指标id
     * @param params     维度id与其取值（空数组为不限）
     * @param comparison 比较类型（comparisonType）
     * @return 计算结果：code、cacheId
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> commitComparisonCalculate(Long fasIndexPk, Map<Long, Object[]> params, Map<String, Object> comparison) {
        // The Object result is cast to a map without a check. A result that is not a map fails
        // with ClassCastException where its entries are used.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "pa", "FasIndexService",
                "commitComparisonCalculate", fasIndexPk, params, comparison);
    }
}
