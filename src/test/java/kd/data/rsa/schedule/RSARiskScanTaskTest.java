/*
 * Drives the automatic scan over the example data in both modes, by risk item and by risk. It
 * checks the records the scan leaves behind: risk events, execution logs, messages, the statistics
 * cache entry and the risk's counters. Each test reloads the example file and sets the current
 * user. Scans start through the task with a scan parameter given as JSON text. Some tests instead
 * call the parsing, DTO-building and interval helpers directly, or change the data first, to reach
 * failure and boundary cases.
 */
package kd.data.rsa.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.cache.AppCache;
import kd.bos.standin.DataStore;
import kd.bos.threads.ThreadPools;
import kd.data.rsa.helper.RiskCheckHelper;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskScanDTO;
import kd.data.rsa.task.RSALazyCalculateTask;
import kd.data.rsa.utils.DateUtil;
import kd.data.rsa.utils.IntervalUtil;

/**
 * 自动扫描定时服务：按风险项扫描（扫描方案 SP001）、按风险扫描（SP002），数据为 example/rsa-data.json
 */
public class RSARiskScanTaskTest {

    private static final long ORG1 = 100000000000011L;
    private static final long ORG2 = 100000000000012L;
    private static final long USER2 = 100000000000022L;
    private static final long FI2 = 100000000000052L;
    private static final long ITEM_A = 100000000000071L;
    private static final long ITEM_B = 100000000000072L;
    private static final long HIGH = 100000000000061L;
    private static final long MIDDLE = 100000000000062L;
    private static final long RISK1 = 100000000000081L;
    private static final long RISK2 = 100000000000082L;
    private static final long SP_ITEM = 100000000000101L;
    private static final long SP_RISK = 100000000000102L;
    // 示例数据的年度分析期间到 2030 年
    private static final long CUR_YEAR_PERIOD = 100000000000000L + DateUtil.getYear(new Date());

    /**
     * yyyyMMdd is the date part expected in bill numbers and event names.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("example/rsa-data.json");
        RequestContext.get().setCurrUserId(100000000000021L);
    }

    /**
     * Passes the raw string as the scanparam entry of the task's parameter map, so a test can also
     * send text that is not JSON.
     */
    private static void scan(String scanParam) {
        new RSARiskScanTask().execute(RequestContext.get(), Collections.singletonMap("scanparam", scanParam));
    }

    private static void scan(long scanParamId) {
        // Wraps an id as {"id":…, "number":"rsa_scanparam"}, which references a record of that
        // entity.
        scan("{\"id\":" + scanParamId + ",\"number\":\"rsa_scanparam\"}");
    }

    /**
     * Reads one record, changes one property and saves it back.
     */
    private static void update(String entity, Object id, String property, Object value) {
        DynamicObject record = DataStore.get(entity, id);
        record.set(property, value);
        DataStore.save(record);
    }

    /**
     * 华南公司营业收入改为 100 万，正好在 [100万, 500万) 的下界上
     */
    private static void setOrg2RevenueToBound() {
        // Changes only ORG2's values for this one index id; other orgs keep their loaded revenue.
        for (DynamicObject value : DataStore.records("pa_fasindexvalue")) {
            if (value.getLong("org") == ORG2 && value.getLong("fasindex") == 100000000000051L) {
                value.set("value", new BigDecimal("1000000"));
            }
        }
    }

    private static List<DynamicObject> events() {
        return DataStore.records("rsa_riskevent");
    }

    /**
     * Returns the first event for the item and level, or null, so callers can assert presence with
     * assertNotNull.
     */
    private static DynamicObject event(long itemId, long levelId) {
        return events().stream().filter(e -> e.getLong("riskitem") == itemId && e.getLong("risklevel") == levelId)
                .findFirst().orElse(null);
    }

    @Test
    public void scanByRiskItemSavesEventsLogsAndMessages() {
        setOrg2RevenueToBound();
        scan(SP_ITEM);

        assertEquals(4, events().size());
        DynamicObject revenue = event(ITEM_A, HIGH);
        assertEquals(ORG1, revenue.getLong("org"));
        String billNo = revenue.getString("billno");
        // "FXSJ-" has 5 characters and the date has 8, so the first 13 characters of the bill
        // number are the prefix plus today.
        assertEquals("FXSJ-" + today, billNo.substring(0, 13));
        // The name joins item name, level name, date and the last four characters of the bill
        // number with hyphens.
        assertEquals("营业收入过低-高-" + today + "-" + billNo.substring(billNo.length() - 4), revenue.getString("name"));
        assertEquals("85.000050", revenue.getBigDecimal("value").toPlainString());
        assertEquals("(-∞, 100万)", revenue.getString("rang"));
        assertEquals("收入严重不足", revenue.getString("influence"));
        assertEquals("1", revenue.getString("sendstatus"));
        assertEquals(USER2, revenue.getDynamicObjectCollection("user").get(0).getLong("fbasedataid_id"));
        // 等于区间下界的值属于闭区间 [100万, 500万)
        DynamicObject bound = event(ITEM_A, MIDDLE);
        assertEquals(ORG2, bound.getLong("org"));
        // The revenue set to 1000000 shows up as 100.000000: the value is held in units of ten
        // thousand with six decimals, which matches the 100万 bound.
        assertEquals("100.000000", bound.getBigDecimal("value").toPlainString());
        DynamicObject receivable = event(ITEM_B, HIGH);
        // The receivable value carries two decimals, and toPlainString compares it as text
        // including its scale.
        assertEquals("95.00", receivable.getBigDecimal("value").toPlainString());
        assertEquals("[90%, +∞)", receivable.getString("rang"));
        assertEquals("[{\"dimensionId\":100000000000033,\"value\":100000000000042}]", receivable.getString("otherdimensionvalue_tag"));
        assertEquals("[70%, 90%)", event(ITEM_B, MIDDLE).getString("rang"));

        // 每个组织、风险项一条执行日志；华南公司在风险项 B 上没有事件，为成功日志
        List<DynamicObject> logs = DataStore.records("rsa_exelog");
        // Four logs means one per scan org and risk item: two orgs times two items.
        assertEquals(4, logs.size());
        DynamicObject org1ItemB = logs.stream().filter(l -> l.getLong("org") == ORG1 && l.getLong("riskitem") == ITEM_B).findFirst().get();
        // ORG2 has no event on item B, so both item B events belong to ORG1. That gives 2 events
        // out of 2 scanned values.
        assertEquals(2, org1ItemB.getInt("eventcount"));
        assertEquals(2, org1ItemB.getInt("scandatacount"));
        assertEquals(CUR_YEAR_PERIOD, org1ItemB.getLong("period"));
        DynamicObject org2ItemB = logs.stream().filter(l -> l.getLong("org") == ORG2 && l.getLong("riskitem") == ITEM_B).findFirst().get();
        // Result "1" means success; the failure tests filter on "0".
        assertEquals("1", org2ItemB.getString("result"));
        assertEquals(0, org2ItemB.getInt("eventcount"));

        // 每个事件给其通知人发消息
        List<DynamicObject> messages = DataStore.records("msg_message");
        assertEquals(4, messages.size());
        // At least one message lists USER2 and a second user, written as list text.
        assertTrue(messages.stream().anyMatch(m -> m.getString("receivers").equals("[" + USER2 + ", 100000000000023]")));

        // The statistics sit in the RSA cache region under a fixed prefix plus the task key stored
        // on the log, so the log is how the entry is found.
        String statistics = (String) AppCache.entries("RSA").get("prefix_rsa_statistics_cache" + org1ItemB.getString("taskkey"));
        assertTrue(statistics.contains("\"riskEventCountMap\":{"));
        assertTrue(statistics.contains(revenue.getString("id")));
    }

    @Test
    public void unknownIndexGivesFailLogAndOtherItemsStillScan() {
        RiskScanDTO dto = RiskScanDTO.parseScanParam(DataStore.get("rsa_scanparam", SP_ITEM));
        // The inputs for both items and the scan orgs are built while FI2 still exists. The
        // deletion below therefore hits the calculation step, not the set-up.
        List<RiskCalculateDTO> calculateDTOs = RiskCheckHelper.buildCalculateDTOs(new Object[]{ITEM_A, ITEM_B},
                dto.getScanOrgIdSet().toArray(), null, dto.getAnalysisPeriodId(), null);
        // 计算任务执行前，分析应用中删除了指标 FI002
        DataStore.delete("pa_fasindex", FI2);
        // Runs the calculation task directly rather than through RSARiskScanTask, so the deletion
        // falls between building and calculating.
        ThreadPools.executeOnce("test", new RSALazyCalculateTask("test", calculateDTOs, 2));

        List<DynamicObject> failLogs = DataStore.records("rsa_exelog").stream()
                .filter(l -> "0".equals(l.getString("result"))).collect(Collectors.toList());
        // Two failure logs are expected, the first on item B with a message saying the index does
        // not exist (不存在). Item A is still calculated and raises its high event.
        assertEquals(2, failLogs.size());
        assertEquals(ITEM_B, failLogs.get(0).getLong("riskitem"));
        assertTrue(failLogs.get(0).getString("failmessage_tag").contains("不存在"));
        assertNotNull(event(ITEM_A, HIGH));
    }

    /**
     * The 20-second timeout turns a scan that keeps reading pages into a failure instead of a
     * hang.
     */
    @Test(timeout = 20000)
    public void resultOfWholePagesEndsTheScan() {
        // 营业收入指标本年度正好 1000 行（一整页）：华南公司补 998 行不命中的值
        DynamicObjectType valueType = DataStore.records("pa_fasindexvalue").get(0).getDynamicObjectType();
        // Each copy takes its type from the first loaded index value and sets only the four fields
        // below.
        for (int i = 0; i < 998; i++) {
            DynamicObject copy = new DynamicObject(valueType);
            copy.set("fasindex", 100000000000051L);
            copy.set("org", ORG2);
            copy.set("period", CUR_YEAR_PERIOD);
            // 6000000 is meant to hit no range, so the copies add scanned rows but no events.
            copy.set("value", new BigDecimal("6000000"));
            DataStore.save(copy);
        }
        scan(SP_ITEM);

        // There is one event fewer than in the first test, because ORG2's revenue is not moved to
        // the bound here.
        assertEquals(3, events().size());
        assertNotNull(event(ITEM_A, HIGH));
        assertEquals(4, DataStore.records("rsa_exelog").size());
    }

    @Test
    public void noCodeRuleSavesFailLogsAndNoEvents() {
        // Disables the code rule RSAEVT01 through its enable flag.
        update("bos_coderule", "RSAEVT01", "enable", "0");
        scan(SP_ITEM);

        assertTrue(events().isEmpty());
        // 有命中的组织（华东）记失败日志，没有命中的组织（华南）只记成功日志
        List<DynamicObject> logs = DataStore.records("rsa_exelog");
        assertEquals(4, logs.size());
        assertTrue(logs.stream().filter(l -> l.getLong("org") == ORG1).allMatch(l -> "0".equals(l.getString("result"))
                && l.getString("failmessage_tag").contains("编号规则")));
        assertTrue(logs.stream().filter(l -> l.getLong("org") == ORG2).allMatch(l -> "1".equals(l.getString("result"))));
        // With no event saved, no message is sent either.
        assertTrue(DataStore.records("msg_message").isEmpty());
    }

    @Test
    public void otherOrBadScanParamSavesNothing() {
        // Sends a reference to another entity, then text that is not JSON. Neither call may throw
        // out of the task, and neither may save anything.
        scan("{\"id\":" + SP_ITEM + ",\"number\":\"rsa_other\"}");
        scan("not json");
        assertTrue(DataStore.saved().isEmpty());
    }

    @Test
    public void periodTypesAreParsedAndMatched() {
        // ",1,2,"：分析期间与财务期间都取；财务期间按偏移月份查找
        Date lastMonth = DateUtil.getLastMonth(new Date(), 1);
        // The period is built from last month's year, quarter and month, so an offset of one month
        // has to find it.
        DataStore.loadJson("{\"bd_periodtype\":[{\"id\":100000000000111}],\"bd_period\":[{\"id\":100000000000112,\"name\":\"上月\","
                + "\"periodtype\":{\"@ref\":\"bd_periodtype\",\"id\":100000000000111},\"isadjustperiod\":\"0\","
                + "\"periodyear\":" + DateUtil.getYear(lastMonth) + ",\"periodquarter\":" + DateUtil.getQuarter(lastMonth)
                + ",\"periodnumber\":" + DateUtil.getMonth(lastMonth) + "}]}");
        DynamicObject scanParam = DataStore.get("rsa_scanparam", SP_ITEM);
        // These edits go straight to parseScanParam below and are not saved first.
        scanParam.set("periodtype", ",1,2,");
        scanParam.set("accountperiodtype", 100000000000111L);
        scanParam.set("accountperiodoffset", "1");
        RiskScanDTO dto = RiskScanDTO.parseScanParam(scanParam);
        assertEquals(Long.valueOf(100000000000112L), dto.getAccountPeriodId());
        assertEquals(Long.valueOf(CUR_YEAR_PERIOD), dto.getAnalysisPeriodId());
        // The code 2 is among the codes selected in ",1,2,", so the match is expected to be true.
        assertTrue(RiskCheckHelper.checkPeriodMatch("2", ",1,2,", dto.getRiskItemIdSet(), null));

        // 只选财务期间，而风险项只有分析期间维度：不扫描
        update("rsa_scanparam", SP_ITEM, "periodtype", ",2,");
        scan(SP_ITEM);
        assertTrue(events().isEmpty());
        assertNull(DataStore.records("rsa_exelog").stream().findFirst().orElse(null));
    }

    @Test
    public void intervalBounds() {
        // Square brackets include their bound and parentheses exclude it. 100 is in [100, 500),
        // while 500 is only in [100, 500].
        assertTrue(IntervalUtil.isInTheInterval("100", "[100, 500)"));
        assertFalse(IntervalUtil.isInTheInterval("500", "[100, 500)"));
        assertTrue(IntervalUtil.isInTheInterval("500", "[100, 500]"));
        assertFalse(IntervalUtil.isInTheInterval("100", "(100, 500)"));
        // Infinite bounds are open and accept any finite value on their side.
        assertTrue(IntervalUtil.isInTheInterval("-99999999", "(-∞, 100)"));
        assertTrue(IntervalUtil.isInTheInterval("99999999", "[100, +∞)"));
    }

    @Test
    public void scanByRiskSavesOneEventPerRiskAndRefreshesStatistics() {
        scan(SP_RISK);

        assertEquals(1, events().size());
        DynamicObject event = events().get(0);
        assertEquals(RISK1, event.getLong("risk"));
        assertEquals(ORG1, event.getLong("org"));
        // 三个命中的风险项值，级别取顺序号最小的“高”
        assertEquals(3, event.getDynamicObjectCollection("entryentity").size());
        assertEquals(HIGH, event.getLong("risklevel"));
        String billNo = event.getString("billno");
        assertEquals("华东经营风险-高-" + today + "-" + billNo.substring(billNo.length() - 4), event.getString("name"));
        DynamicObject customerRow = event.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("earlywarnlevel") == MIDDLE).findFirst().get();
        // The text is "dimension:value; " per dimension, with a trailing space.
        assertEquals("客户:客户甲; ", customerRow.getString("otherdimension"));
        assertEquals("1", event.getString("sendstatus"));
        // Here the message goes to USER2 alone.
        assertEquals("[" + USER2 + "]", DataStore.records("msg_message").get(0).getString("receivers"));

        // A log from a scan by risk carries both the risk and the item.
        assertTrue(DataStore.records("rsa_exelog").stream().anyMatch(l -> l.getLong("risk") == RISK1 && l.getLong("riskitem") == ITEM_B
                && l.getInt("eventcount") == 1));
        DynamicObject risk = DataStore.get("rsa_risk", RISK1);
        assertEquals(1, risk.getInt("riskeventnum"));
        assertEquals(1, risk.getInt("riskworknum"));
        // compareTo ignores scale, so both 1000 and 1000.00 pass.
        assertEquals(0, risk.getBigDecimal("lossamount").compareTo(new BigDecimal("1000")));
    }

    @Test
    public void scanByRiskIdsSkipsRiskWhoseDutyOrgIsNotScanned() {
        // Gives ORG2 the same boundary hit as the first test, so RISK2 is expected to be skipped
        // even with that data in place.
        setOrg2RevenueToBound();
        DynamicObject scanParam = DataStore.get("rsa_scanparam", SP_RISK);
        scanParam.set("riskids", "[" + RISK1 + "," + RISK2 + "]");
        // Removes the scan org at index 1 and saves, leaving the riskids list as the only other
        // change.
        scanParam.getDynamicObjectCollection("scanorg").remove(1);
        DataStore.save(scanParam);
        scan(SP_RISK);

        assertEquals(1, events().size());
        assertEquals(RISK1, events().get(0).getLong("risk"));
        // RISK2's event counter stays 0, so its statistics are not touched.
        assertEquals(0, DataStore.get("rsa_risk", RISK2).getInt("riskeventnum"));
    }
}
