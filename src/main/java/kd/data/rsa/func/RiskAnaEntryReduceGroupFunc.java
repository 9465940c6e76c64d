/*
 * Returns at most one row per group, and reports the row meta given at construction as its output
 * meta, so output rows keep the input columns.
 */
package kd.data.rsa.func;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 风险分析分录归约：每个风险取最后一条结果影响评分与发生可能性评分都有值的分析分录
 */
public class RiskAnaEntryReduceGroupFunc extends ReduceGroupFunction {

    private static final long serialVersionUID = -2862164917408726535L;

    private final RowMeta rowMeta;

    public RiskAnaEntryReduceGroupFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Row lastRow = null;
        for (Row row : rows) {
            // Both scores must be non-null. A later row that qualifies replaces an earlier one, so
            // the result depends on the order of rows within the group. For rows A (scored), B
            // (scored) and C (unscored), B is kept.
            if (row.get("anaentryentity.a_resultscore") != null && row.get("anaentryentity.a_occscore") != null) {
                lastRow = row;
            }
        }
        // 没有已评分的分析分录时不输出
        if (lastRow != null) {
            collector.collect(lastRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
