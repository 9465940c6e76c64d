/*
 * Checks how plan and work rows get their overdue flags, once through the scheduled task and once
 * through the single-risk helper. setUp rebuilds the store before each test. It appends to one
 * audited risk two plans dated relative to the run day, and it adds a draft risk. The expected
 * flags therefore hold on whatever day the tests run. The two private helpers turn a record's
 * flags into one string for compact assertions.
 */
package kd.data.rsa.schedule;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.DataStore;
import kd.data.rsa.helper.RiskHelper;

/**
 * 风险计划与风险工作的逾期更新：定时任务与单个风险
 */
public class RSARiskOverDueTaskTest {

    private static final long RISK1 = 100000000000081L;
    private static final long DRAFT_RISK = 100000000000083L;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        DataStore.loadFile("example/rsa-data.json");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // 3 * 24 * 3600 * 1000L is 259,200,000 ms, or three days, which is past the one-day margin
        // at any hour of the run. Formatting to yyyy-MM-dd and parsing back below drops the time
        // of day, so the added plan dates fall at midnight.
        String threeDaysAgo = format.format(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        String today = format.format(new Date());
        // 华东经营风险：计划日期为 2026-01-15、2099-12-31、三天前、今天；另有一个草稿风险
        DynamicObject risk = DataStore.get("rsa_risk", RISK1);
        DynamicObjectCollection plans = risk.getDynamicObjectCollection("calentryentity");
        plans.addNew().set("c_plandate", format.parse(threeDaysAgo));
        plans.addNew().set("c_plandate", format.parse(today));
        // Indexes 2 and 3 are the two rows just added after the risk's two loaded plans. Both
        // start at 0, so the task itself has to set them.
        plans.get(2).set("c_isoverdue", "0");
        plans.get(3).set("c_isoverdue", "0");
        DataStore.save(risk);
        // The draft risk has bill status A and one plan three days old with flag 0. The task test
        // expects it to stay 0, and the helper test expects 1.
        DataStore.loadJson("{\"rsa_risk\":[{\"id\":" + DRAFT_RISK + ",\"billstatus\":\"A\",\"calentryentity\":["
                + "{\"c_plandate\":\"" + threeDaysAgo + "\",\"c_isoverdue\":\"0\"}]}]}");
    }

    /**
     * Joins the c_isoverdue flag of each plan in entry order, so "1010" means the first and third
     * plans are overdue.
     */
    private static String overdue(long riskId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject plan : DataStore.get("rsa_risk", riskId).getDynamicObjectCollection("calentryentity")) {
            sb.append(plan.getString("c_isoverdue"));
        }
        return sb.toString();
    }

    /**
     * Does the same for the overtime flag of each entry row of a risk work record.
     */
    private static String overtime(long workId) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : DataStore.get("rsa_riskwork", workId).getDynamicObjectCollection("entryentity")) {
            sb.append(row.getString("overtime"));
        }
        return sb.toString();
    }

    @Test
    public void overDueTaskMarksAuditedRiskPlansAndRiskWork() {
        new RSARiskOverDueTask().execute(RequestContext.get(), Collections.emptyMap());

        // 超过一天的计划逾期，今天与将来的不逾期；草稿风险不变
        assertEquals("1010", overdue(RISK1));
        assertEquals("1", overdue(100000000000082L));
        assertEquals("0", overdue(DRAFT_RISK));
        assertEquals("10", overtime(100000000000091L));
        assertEquals("0", overtime(100000000000092L));
        assertEquals("1", overtime(100000000000093L));
    }

    @Test
    public void updateOverDueOfOneRiskWhateverItsStatus() {
        // The draft risk gets marked here, unlike with the task, so the helper does not filter by
        // bill status.
        RiskHelper.updateOverDue(DRAFT_RISK);
        // No risk has id 999, and the test passes only if the helper returns for it without
        // throwing.
        RiskHelper.updateOverDue(999L);

        assertEquals("1", overdue(DRAFT_RISK));
        // RISK1 is never passed to the helper, so all four of its flags keep the 0 they had
        // before.
        assertEquals("0000", overdue(RISK1));
    }
}
