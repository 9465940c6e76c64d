/*
 * Tests several helpers on helper-data.json: scan statistics from rsa_exelog and rsa_riskevent,
 * processing and naming risk events, expanding risk groups, grouping work per risk, and finding
 * the risks and risk items that given orgs can use. Records added in a test go through save, which
 * stamps checktime so the date-based counts pick them up. Each test reloads the data file, so
 * records added in one test do not carry over.
 */
package kd.data.rsa.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.Values;
import kd.data.rsa.enums.RiskEventStatusEnum;
import kd.data.rsa.model.RiskCheckFatvsStatisticsDTO;

/**
 * 扫描统计、风险事件处理、风险分组、风险工作汇总与可用性检查
 */
public class RiskHelpersTest {

    private static final long ORG_A = 400000000000001L;
    private static final long ORG_B = 400000000000002L;
    private static final long ORG_C = 400000000000003L;
    private static final long RISK_1 = 400000000000501L;
    private static final long RISK_2 = 400000000000502L;
    private static final long ITEM_A = 400000000000701L;
    private static final long ITEM_B = 400000000000702L;
    private static final long ITEM_SHARED = 400000000000703L;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("src/test/resources/helper-data.json");
    }

    /**
     * Accepts both date-only text and date-time text, as the first test uses both.
     */
    private static Date date(String text) {
        return Values.parseDate(text);
    }

    /**
     * nameValues must alternate a String field name and its value; an odd count throws
     * ArrayIndexOutOfBoundsException on nameValues[i + 1].
     */
    private static void save(String entity, Date checkTime, Object... nameValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("checktime", checkTime);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        DataStore.save(obj);
    }

    @Test
    public void getRiskStatisticTotalCountSumsTheSpanBoundsIncluded() {
        // The end bound is 10:00 on the last day and its records still count; 2019 has none.
        assertEquals(Integer.valueOf(12), RiskCheckStatisticsHelper.getRiskStatisticTotalCount(
                date("2020-01-01"), date("2020-12-31 10:00:00")));
        assertEquals(Integer.valueOf(0), RiskCheckStatisticsHelper.getRiskStatisticTotalCount(
                date("2019-01-01"), date("2019-12-31")));
    }

    @Test
    public void getRiskStatisticsDtoCountsThisMonthAndThisYear() {
        Date now = new Date();
        Calendar otherMonth = Calendar.getInstance();
        // January moves to December, and any other month moves to January, so the date leaves the
        // current month but stays in the current year; day 15 exists in both months.
        otherMonth.set(Calendar.MONTH, otherMonth.get(Calendar.MONTH) == Calendar.JANUARY ? Calendar.DECEMBER : Calendar.JANUARY);
        otherMonth.set(Calendar.DAY_OF_MONTH, 15);
        save("rsa_exelog", now, "org", ORG_A, "risk", RISK_1, "scandatacount", 3);
        save("rsa_exelog", now, "org", ORG_A, "risk", 0L, "riskitem", ITEM_A);
        save("rsa_exelog", now, "org", ORG_B, "riskitem", ITEM_A);
        save("rsa_exelog", now, "org", ORG_B, "riskitem", ITEM_B);
        save("rsa_exelog", otherMonth.getTime(), "org", ORG_C, "risk", RISK_2);
        save("rsa_riskevent", now);
        save("rsa_riskevent", now);
        save("rsa_riskevent", otherMonth.getTime());
        RiskCheckFatvsStatisticsDTO dto = RiskCheckStatisticsHelper.getRiskStatisticsDto();
        // Worked example: the orgs this month are ORG_A and ORG_B, giving 2 (ORG_C is in the other
        // month). Only RISK_1 counts as a risk, because the other row has risk 0. ITEM_A appears
        // twice and ITEM_B once, giving 2 distinct items.
        assertEquals(Integer.valueOf(2), dto.getMonthScanOrgCount());
        assertEquals(Integer.valueOf(1), dto.getMonthScanRiskCount());
        assertEquals(Integer.valueOf(2), dto.getMonthScanRiskItemCount());
        // Two events fall in this month and all three in this year.
        assertEquals(Integer.valueOf(2), dto.getMonthScanRiskEventCount());
        assertEquals(Integer.valueOf(3), dto.getYearScanRiskEventCount());
    }

    @Test
    public void processEventSetsStatusAndAddsARemarkRow() {
        // The current user is expected to be recorded as the remark user.
        RequestContext.get().setCurrUserId(400000000000099L);
        RiskEventHelper.processEvent(new Object[]{400000000000901L, 400000000000902L}, RiskEventStatusEnum.PROCESSED, "已处理");
        for (long id : new long[]{400000000000901L, 400000000000902L}) {
            DynamicObject event = DataStore.get("rsa_riskevent", id);
            assertEquals("1", event.getString("status"));
            DynamicObjectCollection remarks = event.getDynamicObjectCollection("remarkentryentity");
            DynamicObject remark = remarks.get(remarks.size() - 1);
            // Event 901 had no remark rows and 902 had one, and each gains exactly one row.
            assertEquals(id == 400000000000901L ? 1 : 2, remarks.size());
            assertEquals("1", remark.getString("remarkstatus"));
            assertEquals("已处理", remark.getString("processremark"));
            assertEquals(400000000000099L, remark.getLong("remarkuser"));
            assertNotNull(remark.getDate("remarkdate"));
            // The new remark row is given a positive id.
            assertTrue(remark.getLong("id") > 0);
        }
    }

    @Test
    public void genRiskEventNameJoinsAndTruncatesOrIsBlank() {
        // The parts are joined with "-" and a trailing "-" is added.
        assertEquals("营业收入-高-20240131-", RiskEventHelper.genRiskEventName("营业收入", "高", "20240131"));
        // A null name becomes an empty part.
        assertEquals("-高-P1-", RiskEventHelper.genRiskEventName(null, "高", "P1"));
        String longName = String.join("", Collections.nCopies(150, "x"));
        // A name longer than 140 characters is cut to its first 140.
        assertEquals(longName.substring(0, 140) + "-高-P1-", RiskEventHelper.genRiskEventName(longName, "高", "P1"));
        // A blank level or a null period gives a single space instead of a name.
        assertEquals(" ", RiskEventHelper.genRiskEventName("营业收入", "", "P1"));
        assertEquals(" ", RiskEventHelper.genRiskEventName("营业收入", "高", null));
    }

    @Test
    public void getSubGroupListByIdGivesEnabledAuditedGroupsUnderIt() {
        // The group asked for is itself included when it qualifies, as the results for 801 and 805
        // show; 806 yields nothing.
        assertEquals(new HashSet<>(Arrays.asList(400000000000801L, 400000000000802L)),
                new HashSet<>(RiskGroupHelper.getSubGroupListById(400000000000801L)));
        assertEquals(Collections.singletonList(400000000000805L), RiskGroupHelper.getSubGroupListById(400000000000805L));
        assertTrue(RiskGroupHelper.getSubGroupListById(400000000000806L).isEmpty());
    }

    @Test
    public void groupRiskWorkCountsAndSumsWorkInCDE() {
        Map<Long, DynamicObject> groups = RiskWorkHelper.groupRiskWork(Arrays.asList(RISK_1, RISK_2, 400000000000503L));
        // Risk 503 has no counted work, so it gets no map entry.
        assertEquals(new HashSet<>(Arrays.asList(RISK_1, RISK_2)), groups.keySet());
        assertEquals(2, groups.get(RISK_1).getInt("count"));
        assertEquals(0, new BigDecimal("300.5").compareTo(groups.get(RISK_1).getBigDecimal("lossamount")));
        assertEquals(1, groups.get(RISK_2).getInt("count"));
        assertEquals(0, new BigDecimal("50").compareTo(groups.get(RISK_2).getBigDecimal("lossamount")));
        assertTrue(RiskWorkHelper.groupRiskWork(Collections.emptyList()).isEmpty());
    }

    @Test
    public void checkAvailableRiskGivesAuditedRisksOfTheOrgs() {
        // The result holds Objects, so the ids are compared as a set of Objects.
        List<Object> risks = RiskCheckHelper.checkAvailableRisk(new HashSet<>(Arrays.asList(ORG_A, ORG_B)));
        assertEquals(new HashSet<Object>(Arrays.asList(RISK_1, RISK_2)), new HashSet<>(risks));
        assertTrue(RiskCheckHelper.checkAvailableRisk(Collections.emptySet()).isEmpty());
    }

    @Test
    public void riskItemsUsableByEveryOrgOrByAnyOrg() {
        // checkAvailableRiskItem keeps only the items every org can use; validateRiskItem keeps
        // the given items that any of the orgs can use and drops 704.
        assertEquals(Collections.singleton(ITEM_SHARED),
                RiskCheckHelper.checkAvailableRiskItem(new HashSet<>(Arrays.asList(ORG_A, ORG_B))));
        assertEquals(new HashSet<Object>(Arrays.asList(ITEM_A, ITEM_B)), RiskCheckHelper.validateRiskItem(
                new HashSet<Object>(Arrays.asList(ITEM_A, ITEM_B, 400000000000704L)), new Object[]{ORG_A, ORG_B}));
    }

    @Test
    public void checkAvailableRiskItemIsEmptyWhenTheOrgsShareNoItem() {
        DynamicObject shared = DataStore.get("rsa_riskitem", ITEM_SHARED);
        // With the shared item disabled, ORG_A, ORG_B and ORG_C have no item in common.
        shared.set("enable", "0");
        DataStore.save(shared);
        assertEquals(Collections.emptySet(),
                RiskCheckHelper.checkAvailableRiskItem(new LinkedHashSet<>(Arrays.asList(ORG_A, ORG_B, ORG_C))));
    }
}
