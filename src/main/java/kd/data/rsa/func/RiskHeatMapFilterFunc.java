/*
 * Keeps a row only when its result score and occurrence score map to the selected cell. The
 * comparison runs through a heat-map model that is built lazily.
 */
package kd.data.rsa.func;

import java.util.Map;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.data.rsa.model.RiskHeatMapModel;

/**
 * 风险热力图过滤：只保留评分落在所选单元格（cellkey）内的风险，未选单元格时全部保留
 */
public class RiskHeatMapFilterFunc extends FilterFunction {

    private static final long serialVersionUID = 3468275312270539446L;

    private final String cellKey;

    private RiskHeatMapModel riskHeatMapModel;

    public RiskHeatMapFilterFunc(Map<String, Object> extraParamMap) {
        Object cellKeyObj = extraParamMap.get("cellkey");
        // A value that is not a string is turned into text with toString. A missing cellkey leaves
        // the key null, which test treats like empty.
        this.cellKey = cellKeyObj == null ? null : cellKeyObj.toString();
    }

    @Override
    public boolean test(Row row) {
        // With no cell selected, every row passes and no model is built.
        if (StringUtils.isEmpty(cellKey)) {
            return true;
        }
        // The model is built on the first row that needs it and reused for the rest.
        if (riskHeatMapModel == null) {
            riskHeatMapModel = RiskHeatMapModel.create();
        }
        // The argument order is result score then occurrence score. A row is kept only when its
        // key equals the selected one exactly.
        String rowCellKey = riskHeatMapModel.getCellModelKey(row.getBigDecimal("anaentryentity.a_resultscore"),
                row.getBigDecimal("anaentryentity.a_occscore"));
        return cellKey.equals(rowCellKey);
    }
}
