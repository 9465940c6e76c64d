/*
 * Tests four areas on helper-data.json: band lookups for occur possibility and result effect
 * scores, the risk level criteria that pair a possibility band with an effect band, the rebuild of
 * those criteria, and copying a risk analysis row into rsa_riskanalysislog. occId and resId turn a
 * score into the id of the band that getSingle returns, or null when no band matches.
 */
package kd.data.rsa.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.DataStore;

/**
 * 分值区间、风险等级评估准则与风险分析日志
 */
public class RiskSettingHelperTest {

    private static final long OCC_LOW = 400000000000101L;
    private static final long OCC_MID = 400000000000102L;
    private static final long RES_LIGHT = 400000000000201L;
    private static final long RES_HEAVY = 400000000000202L;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/helper-data.json");
    }

    private static Long occId(String score) {
        // A null score is passed through so that getSingle(null) can be tested.
        DynamicObject band = OccurPossibilityHelper.getSingle(score == null ? null : new BigDecimal(score));
        return band == null ? null : band.getLong("id");
    }

    private static Long resId(String score) {
        DynamicObject band = ResultEffectHelper.getSingle(new BigDecimal(score));
        return band == null ? null : band.getLong("id");
    }

    @Test
    public void getSingleGivesTheEnabledAuditedBandHoldingTheScore() {
        // 3 lands in OCC_LOW while 4.5 and 6 land in OCC_MID; 15, 25 and null match no band.
        assertEquals(Long.valueOf(OCC_MID), occId("4.5"));
        assertEquals(Long.valueOf(OCC_LOW), occId("3"));
        assertEquals(Long.valueOf(OCC_MID), occId("6"));
        assertNull(occId("15"));
        assertNull(occId("25"));
        assertNull(occId(null));
        // 5 lands in RES_LIGHT and 7.5 in RES_HEAVY.
        assertEquals(Long.valueOf(RES_HEAVY), resId("7.5"));
        assertEquals(Long.valueOf(RES_LIGHT), resId("5"));
        assertNull(resId("15"));
        assertNull(resId("25"));
        assertNull(ResultEffectHelper.getSingle(null));
    }

    @Test
    public void getPeakRangeSpansTheEnabledAuditedBandsOrIsEmpty() {
        // The result is the lowest and highest bound over the bands; once the store is cleared, an
        // empty array comes back.
        assertArrayEquals(new int[]{0, 10}, OccurPossibilityHelper.getPeakRange());
        assertArrayEquals(new int[]{0, 10}, ResultEffectHelper.getPeakRange());
        DataStore.clear();
        assertEquals(0, OccurPossibilityHelper.getPeakRange().length);
        assertEquals(0, ResultEffectHelper.getPeakRange().length);
    }

    @Test
    public void getSingleCriteriaByIdsAndByScores() {
        // The lookup is by the two band ids; an unknown pair gives null.
        assertEquals(400000000000302L, RiskLevelEvalCriteriaHelper.getSingle(OCC_MID, RES_HEAVY).getLong("id"));
        assertNull(RiskLevelEvalCriteriaHelper.getSingle(400000000000103L, RES_LIGHT));
        // The scores go through the bands first: 3 maps to OCC_LOW and 5 to RES_LIGHT, giving
        // criterion 301 and its level 401.
        DynamicObject byScores = RiskLevelEvalCriteriaHelper.getSingle(new BigDecimal("3"), new BigDecimal("5"));
        assertEquals(400000000000301L, byScores.getLong("id"));
        assertEquals(400000000000401L, byScores.getLong("risklevelid"));
        // 15 has no effect band and null has no possibility band, so both give null.
        assertNull(RiskLevelEvalCriteriaHelper.getSingle(new BigDecimal("4"), new BigDecimal("15")));
        assertNull(RiskLevelEvalCriteriaHelper.getSingle(null, new BigDecimal("7")));
    }

    @Test
    public void updateRiskLevelEvaCriteriaAddsEveryPairAndRenumbers() {
        RiskLevelEvalCriteriaHelper.updateRiskLevelEvaCriteria();
        List<DynamicObject> rows = DataStore.records("rsa_risklevelevacriteria");
        Map<String, DynamicObject> byPair = new HashMap<>();
        for (DynamicObject row : rows) {
            byPair.put(row.getLong("occurpossibilityid") + "/" + row.getLong("resulteffectid"), row);
        }
        // There are 20 rows and 20 distinct pairs, so every pair appears once and none is
        // duplicated.
        assertEquals(20, rows.size());
        assertEquals(20, byPair.size());
        DynamicObject renumbered = byPair.get(OCC_MID + "/" + RES_HEAVY);
        // The existing row keeps its id 302, while its number and level are expected to change to
        // the asserted values.
        assertEquals(400000000000302L, renumbered.getLong("id"));
        assertEquals("35", renumbered.getString("number"));
        assertEquals(400000000000402L, renumbered.getLong("risklevelid"));
        assertEquals("00", byPair.get(OCC_LOW + "/" + RES_LIGHT).getString("number"));
        DynamicObject added = byPair.get("400000000000104/400000000000203");
        assertEquals("1010", added.getString("number"));
        // An added row is enabled and audited.
        assertEquals("1", added.getString("enable"));
        assertEquals("C", added.getString("status"));
    }

    @Test
    public void saveCopiesAnAnalysisRowIntoALog() {
        DynamicObject risk = DataStore.get("rsa_risk", 400000000000501L);
        // The row at index 1 is the one copied.
        RiskAnalysisLogHelper.save(400000000000501L, risk.getDynamicObjectCollection("anaentryentity").get(1));
        // A null row writes no log, which leaves exactly one log.
        RiskAnalysisLogHelper.save(400000000000501L, null);
        List<DynamicObject> logs = DataStore.records("rsa_riskanalysislog");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        assertEquals(400000000000501L, log.getLong("risk"));
        assertEquals("复评", log.getString("name"));
        assertEquals("EV002", log.getString("evalno"));
        assertEquals(new BigDecimal("4.5"), log.getBigDecimal("occscore"));
        assertEquals("较可能", log.getString("occdesc"));
        assertEquals(new BigDecimal("7.5"), log.getBigDecimal("resultscore"));
        assertEquals("重大", log.getString("resultdesc"));
        assertEquals(400000000000402L, log.getLong("level"));
        assertEquals("需处理", log.getString("leveldesc"));
        // 4.5 × 7.5 = 33.75, the possibility score times the effect score.
        assertEquals(new BigDecimal("33.75"), log.getBigDecimal("score"));
    }
}
