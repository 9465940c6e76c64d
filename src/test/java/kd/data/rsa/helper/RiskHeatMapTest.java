/*
 * Tests how RiskHelper builds the heat map and runs the pre-assessment checks on
 * heatmap-data.json. The axes come from RiskHeatMapModel; cells count audited risks per
 * result-effect and possibility band pair; the drill-down list returns the risks of one chosen
 * cell. Each check method takes risk ids, and the tests assert which bills are flagged and that an
 * empty id list gives an empty result.
 */
package kd.data.rsa.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;
import kd.data.rsa.model.RiskHeatMapModel;
import kd.data.rsa.model.RiskHeatMapModel.CellModel;

/**
 * 风险热力图与评估前的检查，数据为 heatmap-data.json
 */
public class RiskHeatMapTest {

    /**
     * Keys are strings because they are compared with the model's axis keys; the RE_ keys form the
     * x axis and the OP_ keys the y axis.
     */
    private static final String RE_LOW = "300000000000011";
    private static final String RE_HIGH = "300000000000012";
    private static final String OP_LOW = "300000000000021";
    private static final String OP_HIGH = "300000000000022";
    /**
     * Ids ending 41 and 43 belong to R001 and R003, as checkFinishCal's assertion shows; subList
     * takes the first three or four of them.
     */
    private static final List<Long> RISKS = Arrays.asList(300000000000041L, 300000000000042L,
            300000000000043L, 300000000000044L, 300000000000045L, 300000000000046L, 300000000000047L);

    @Before
    public void load() throws Exception {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/heatmap-data.json");
    }

    @Test
    public void heatMapCountsLatestScoredRowPerCellAndListKeepsChosenCell() {
        RiskHeatMapModel model = RiskHeatMapModel.create();
        assertEquals(Arrays.asList(RE_LOW, RE_HIGH), model.getxAxisModelList().stream()
                .map(RiskHeatMapModel.XAxisModel::getKey).collect(Collectors.toList()));
        assertEquals(Arrays.asList(OP_LOW, OP_HIGH), model.getyAxisModelList().stream()
                .map(RiskHeatMapModel.YAxisModel::getKey).collect(Collectors.toList()));

        // audited risks: R001 latest scored row (8, 8), R002 on the band ends (10, 5), R003 (9.5, 7), R005 no rows
        List<QFilter> audited = Collections.singletonList(new QFilter("billstatus", "=", "C"));
        Map<String, String> cells = new HashMap<>();
        for (CellModel cell : RiskHelper.getHeatMapData(audited, model)) {
            cells.put(cell.getKey(), cell.getLabel() + " " + cell.getColor() + " " + cell.getValue());
        }
        // Worked example: R002 (effect 10, possibility 5) falls in RE_HIGH/OP_LOW, giving 1; R001
        // (8, 8) and R003 (9.5, 7) fall in RE_HIGH/OP_HIGH, giving 2. RE_LOW/OP_LOW is returned
        // with value 0.
        assertEquals(3, cells.size());
        assertEquals("低 #CCCCCC 0", cells.get(RiskHeatMapModel.genCellKey(RE_LOW, OP_LOW)));
        assertEquals("中 #FFD21C 1", cells.get(RiskHeatMapModel.genCellKey(RE_HIGH, OP_LOW)));
        assertEquals("高 #FF4D4F 2", cells.get(RiskHeatMapModel.genCellKey(RE_HIGH, OP_HIGH)));

        Map<String, Object> params = new HashMap<>();
        // cellkey picks the cell to list, and it uses the same genCellKey format as the map above.
        params.put("cellkey", RiskHeatMapModel.genCellKey(RE_HIGH, OP_HIGH));
        List<String> billNos = new ArrayList<>();
        // try-with-resources closes the DataSet after it has been read.
        try (DataSet list = RiskHelper.getHeatMapListDataSet(audited, params)) {
            for (Row row : list) {
                // intValue truncates, so R003's 9.5 shows as 9.
                billNos.add(row.getString("billno") + " " + row.getBigDecimal("anaentryentity.a_resultscore").intValue());
            }
        }
        // The assertion also fixes the order: R003 comes before R001.
        assertEquals(Arrays.asList("R003 9", "R001 8"), billNos);
    }

    @Test
    public void checkRepeatEvalListsDraftRisksWithScoredRowZero() {
        // R001 audited, R005 no rows, R006 row "0" without result score (its scored row is "1"), R007 row "0" without scores
        assertEquals(Collections.singletonList("R004"), RiskHelper.checkRepeatEval(RISKS));
        assertTrue(RiskHelper.checkRepeatEval(Collections.emptyList()).isEmpty());
    }

    @Test
    public void checkDoingEvalListsEvaluationsWithMissingOrDraftAck() {
        // EV1 acknowledged (audited), EV2 ack draft, EV3 no ack, EV4 on a risk not asked
        List<String> doing = RiskHelper.checkDoingEval(RISKS.subList(0, 3)).stream()
                .map(m -> m.get("evalNo") + " " + m.get("riskBillNo") + " " + m.get("riskName"))
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("EV2 R002 风险二", "EV3 R003 风险三"), doing);
        assertTrue(RiskHelper.checkDoingEval(Collections.emptyList()).isEmpty());
    }

    @Test
    public void checkFinishCalListsAuditedRisksWithUnfinishedPlanRows() {
        // R001 a row at 50, R002 all at 100, R003 an empty c_schedule, R004 draft at 20
        List<String> unfinished = RiskHelper.checkFinishCal(RISKS.subList(0, 4)).stream()
                .map(m -> m.get("id") + " " + m.get("billno")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("300000000000041 R001", "300000000000043 R003"), unfinished);
        assertTrue(RiskHelper.checkFinishCal(Collections.emptyList()).isEmpty());
    }
}
