package kd.data.rsa.utils;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * algo相关工具类
 */
public class AlgoUtil {

    /**
     * 工具类不允许构建对象，需要私有构造函数
     */
    private AlgoUtil() {}

    /**
     * 将Algo的Row数据转换成Object数组
     * @param row  行数据
     * @param rowMeta  行元数据
     * @return  Object数组
     */
    public static Object[] rowToObjects(Row row, RowMeta rowMeta) {
        // The array length follows the metadata field count, and index i of the result holds field
        // i of the row.
        Object[] obj = new Object[rowMeta.getFieldCount()];

        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            obj[i] = row.get(i);
        }
        return obj;
    }
}
