/*
 * Returns at most one row per group and reports the row meta given at construction as its output
 * meta.
 */
package kd.data.rsa.func;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 按部门权重汇总的评估单归约：主表责任部门为空，或任一分录责任部门为空时，输出该评估单的第一行
 */
public class RiskEvalEntryReduceGroupFunc extends ReduceGroupFunction {

    private static final long serialVersionUID = 5219783617728419006L;

    private final RowMeta rowMeta;

    public RiskEvalEntryReduceGroupFunc(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        Row firstRow = null;
        boolean emptyDutyOrg = false;
        // The loop does not stop at the first empty org, so firstRow is always the first row of
        // the group, whichever row raised the flag. For example, rows whose entry orgs are x and
        // null give the row with x. A group with every org set gives nothing.
        for (Row row : rows) {
            if (firstRow == null) {
                firstRow = row;
            }
            if (row.get("dutyorg") == null || row.get("entryentity.e_dutyorg") == null) {
                emptyDutyOrg = true;
            }
        }
        // 部门权重无法赋值的评估单
        if (emptyDutyOrg) {
            collector.collect(firstRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
