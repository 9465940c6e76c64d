/*
 * Tests how EvalWithHelper works on data from eval-data.json. The areas covered are: creating one
 * result confirmation (ack) for evaluation EV001 once all its evaluation bills are audited,
 * aggregating scores under each summing way, failing when the code rule is not found, flagging
 * dept-weighted bills without a duty dept, and rolling an ack back. Acks are stored in
 * rsa_evalwith and are told apart by bill type, which acks filters on. Each test starts from
 * reloaded data with UA as the current user.
 */
package kd.data.rsa.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.DataStore;

public class EvalWithHelperTest {

    /**
     * These are record ids from the test data: D3 is the duty org, U1 to U3 are evaluators, UA is
     * the current user and expected confirmer, LOW/MID/HIGH are risk levels, and E1 to E3 are
     * EV001's evaluation bills.
     */
    private static final long D3 = 200000000000003L;
    private static final long U1 = 200000000000011L, U2 = 200000000000012L, U3 = 200000000000013L, UA = 200000000000014L;
    private static final long LOW = 200000000000061L, MID = 200000000000062L, HIGH = 200000000000063L;
    private static final long E1 = 200000000000081L, E2 = 200000000000082L, E3 = 200000000000083L;

    @Before
    public void setUp() throws Exception {
        // Clearing first drops acks and messages left by an earlier test or loop case, which would
        // otherwise block a new ack.
        DataStore.clear();
        DataStore.loadFile("src/test/resources/eval-data.json");
        RequestContext.get().setCurrUserId(UA);
    }

    @Test
    public void judgeCreateEvalAck_oneAckByDeptWeight() {
        // 仍有草稿评估单：不生成
        set("rsa_evalwith", E2, "billstatus", "A");
        // E2 is still a draft, so not every bill of EV001 is audited and no ack is created.
        EvalWithHelper.judgeCreateEvalAck("EV001");
        assertTrue(acks().isEmpty());

        set("rsa_evalwith", E2, "billstatus", "C");
        EvalWithHelper.judgeCreateEvalAck("EV001");
        DynamicObject ack = acks().get(0);
        // The number is today's date followed by serial 0001, the first number the rule issues.
        assertEquals("QR" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001", ack.getString("billno"));
        assertEquals("A", ack.getString("billstatus"));
        assertEquals("EV001", ack.getString("evalno"));
        assertEquals(D3, ack.getLong("dutyorg.id"));
        assertEquals(UA, ack.getLong("ackuser.id"));
        // 资金风险：责任部门 70% 两人均分、非责任部门 30% 一人；税务风险：三人都非责任部门，取平均
        assertEquals("5.8 6.5 可能性高 影响大 " + HIGH + " 37.70; 4.3 4.0 可能性低 影响小 " + LOW + " 17.20", rows(ack));
        assertEquals(U1 + " 8.0 按部门权重汇总：责任部门，70 %|" + U2 + " 6.0 按部门权重汇总：责任部门，70 %|"
                + U3 + " 3.0 按部门权重汇总：非责任部门，30 %", subRows(ack));
        // Exactly one notice goes to UA; it is linked to the ack's id and mentions EV001.
        List<DynamicObject> msgs = DataStore.records("msg_message");
        assertEquals(1, msgs.size());
        assertEquals("[" + UA + "]", msgs.get(0).getString("receivers"));
        assertEquals(ack.getLong("id"), msgs.get(0).getLong("bizdataid"));
        assertTrue(msgs.get(0).getString("content").contains("EV001"));

        // 再次调用（确认单草稿或已审核）：不再生成
        EvalWithHelper.judgeCreateEvalAck("EV001");
        set("rsa_evalwith", ack.getLong("id"), "billstatus", "C");
        EvalWithHelper.judgeCreateEvalAck("EV001");
        // Both the ack count and the message count stay at 1, so a repeat call sends no second
        // notice either.
        assertEquals(1, acks().size());
        assertEquals(1, DataStore.records("msg_message").size());
    }

    @Test
    public void judgeCreateEvalAck_otherScoreSumWays() throws Exception {
        // Each case holds the way code, the person-weight JSON (or null), the expected risk rows
        // and the expected sub-rows. Way 1: 8.0×0.45 + 6.0×0.35 + 3.0×0.2 = 6.3. Way 2: (8+6+3)/3
        // ≈ 5.67, shown as 5.7. Way 3 takes the maximum, 8.0. The products are 6.3×6.7 = 42.21,
        // 5.7×6.3 = 35.91 and 8.0×9.0 = 72.00.
        String[][] cases = {
            {"1", "[{\"evalUserId\":\"" + U1 + "\",\"evalWeight\":\"45\"},{\"evalUserId\":\"" + U2 + "\",\"evalWeight\":\"35\"},"
                    + "{\"evalUserId\":\"" + U3 + "\",\"evalWeight\":\"20\"}]",
                "6.3 6.7 可能性高 影响大 " + HIGH + " 42.21; 3.9 3.8 可能性低 影响小 " + LOW + " 14.82",
                U1 + " 8.0 按人员权重汇总：45 %|" + U2 + " 6.0 按人员权重汇总：35 %|" + U3 + " 3.0 按人员权重汇总：20 %"},
            {"2", null, "5.7 6.3 可能性高 影响大 " + HIGH + " 35.91; 4.3 4.0 可能性低 影响小 " + LOW + " 17.20",
                U1 + " 8.0 取平均值|" + U2 + " 6.0 取平均值|" + U3 + " 3.0 取平均值"},
            // 影响得分 5.0 属于 (0, 5] 档
            {"3", null, "8.0 9.0 可能性高 影响大 " + HIGH + " 72.00; 7.0 5.0 可能性高 影响小 " + MID + " 35.00",
                U1 + " 8.0 取最高值|" + U2 + " 6.0 取最高值|" + U3 + " 3.0 取最高值"}};
        for (String[] c : cases) {
            // Data is reset per case because the previous case's ack would stop a new one from
            // being created.
            setUp();
            for (long id : new long[]{E1, E2, E3}) {
                set("rsa_evalwith", id, "scoresumway", c[0]);
                if (c[1] != null) {
                    set("rsa_evalwith", id, "weightjson_tag", c[1]);
                }
            }
            EvalWithHelper.judgeCreateEvalAck("EV001");
            DynamicObject ack = acks().get(0);
            // The "way n" message names the failing case.
            assertEquals("way " + c[0], c[2], rows(ack));
            assertEquals("way " + c[0], c[3], subRows(ack));
        }
    }

    @Test
    public void judgeCreateEvalAck_failsWithoutNamedRule() {
        set("bos_coderule", 200000000000031L, "name", "风险事件编号");
        try {
            EvalWithHelper.judgeCreateEvalAck("EV001");
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("编号规则"));
        }
        // The failure leaves no ack behind.
        assertTrue(acks().isEmpty());
    }

    @Test
    public void checkEvalEntry_deptWeightedWithoutDept() {
        // X1 有分录无责任部门，X2 主表无责任部门；X3 非部门权重，X4 为确认单；PG001 完整
        List<String> billNos = EvalWithHelper.checkEvalEntry(new HashSet<>(Arrays.asList(
                E1, 200000000000084L, 200000000000085L, 200000000000086L, 200000000000087L)));
        assertEquals(new HashSet<>(Arrays.asList("X1", "X2")), new HashSet<>(billNos));
        // The size check catches a duplicate bill number, which the set comparison above would
        // hide.
        assertEquals(2, billNos.size());
    }

    @Test
    public void evalWithRollBack_backToDraft() {
        // An ack has to exist before it can be rolled back.
        EvalWithHelper.judgeCreateEvalAck("EV001");
        long ackId = acks().get(0).getLong("id");
        Map<String, String> map = new HashMap<>();
        map.put("pkid", String.valueOf(ackId));
        map.put("callbackinfo", "评分偏高");
        // evaluser is a bracketed id list; only bills evaluated by U1 and U3 are returned to
        // draft.
        map.put("evaluser", "[" + U1 + "," + U3 + "]");
        Tuple2<Boolean, String> result = EvalWithHelper.evalWithRollBack(map);
        assertTrue(result.item1);
        for (long id : new long[]{E1, E3}) {
            DynamicObject eval = DataStore.get("rsa_evalwith", id);
            assertEquals("A", eval.getString("billstatus"));
            assertEquals("评分偏高", eval.getString("callbackinfo"));
            // The process date is cleared along with the status change.
            assertNull(eval.get("processdate"));
        }
        // E2 keeps its status because its evaluator U2 was not listed.
        assertEquals("C", DataStore.get("rsa_evalwith", E2).getString("billstatus"));
        // The rollback deletes the ack.
        assertNull(DataStore.get("rsa_evalwith", ackId));
        // Filtering by title leaves out the notice sent when the ack was created.
        List<String> msgs = DataStore.records("msg_message").stream().filter(m -> "风险评估打回".equals(m.getString("title")))
                .map(m -> m.getString("receivers") + m.getString("content")).collect(Collectors.toList());
        // There is one message per returned bill, to its evaluator, in U1 then U3 order.
        assertEquals(Arrays.asList("[" + U1 + "]评估单PG001已被打回：评分偏高", "[" + U3 + "]评估单PG003已被打回：评分偏高"), msgs);

        // 单据不存在；缺少参数
        result = EvalWithHelper.evalWithRollBack(map);
        assertFalse(result.item1);
        assertEquals("需打回的单据在系统中不存在，可能已经被删除。", result.item2);
        map.remove("callbackinfo");
        result = EvalWithHelper.evalWithRollBack(map);
        assertFalse(result.item1);
        // The text is empty rather than not-found, so missing parameters are rejected before the
        // record is looked up.
        assertEquals("", result.item2);
    }

    /**
     * set loads the record by id, changes one field and saves it back to the data store.
     */
    private static void set(String entity, long id, String field, Object value) {
        DynamicObject obj = DataStore.get(entity, id);
        obj.set(field, value);
        DataStore.save(obj);
    }

    private static List<DynamicObject> acks() {
        // acks keeps only EV001 records whose bill type marks them as confirmations.
        return DataStore.records("rsa_evalwith").stream()
                .filter(r -> "EV001".equals(r.getString("evalno")) && "rsa_evalack_BT_S".equals(r.getString("billtype.number")))
                .collect(Collectors.toList());
    }

    /** 每行：可能性得分 影响得分 可能性 影响 等级 分值 */
    private static String rows(DynamicObject ack) {
        return ack.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("e_occscore") + " " + r.getString("e_resultscore") + " " + r.getString("e_occdesc") + " "
                        + r.getString("e_resultdesc") + " " + r.getString("e_level") + " " + r.getString("e_score"))
                .collect(Collectors.joining("; "));
    }

    /** 第一行风险的子分录：评估人 可能性得分 汇总方式文字 */
    private static String subRows(DynamicObject ack) {
        return ack.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").stream()
                .map(s -> s.getString("se_evaluser") + " " + s.getString("se_occscore") + " " + s.getString("se_scoresumwaytext"))
                .collect(Collectors.joining("|"));
    }
}
