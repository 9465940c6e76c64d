/*
 * Walks through the heat-map and evaluation acknowledgement helpers using records loaded from a
 * JSON file. It prints the heat-map cells for audited risks (billstatus C) and lists the risks in
 * one chosen cell. It then has the eval helper build the acknowledgement for one evaluation number
 * and prints its entries. Finally it sends one evaluator's form back and prints the status of
 * every form. The data must load and the current user must be set before any helper runs, and the
 * message counts chain so each print shows only the messages the step before it added.
 */
package kd.data.rsa.example;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.DataStore;
import kd.data.rsa.helper.EvalWithHelper;
import kd.data.rsa.helper.RiskHelper;
import kd.data.rsa.model.RiskHeatMapModel;

/**
 * 示例：应用的表单插件调用本模块助手类的那一部分——风险热力图、评估结果确认单的生成与打回。
 * 数据为 example/rsa-data.json，当前用户为评估结果确认人（管理员）。
 */
public class RiskHelperExample {

    /**
     * One evaluation number is shared by the acknowledgement lookup, the send-back and the final
     * listing, so all three work on the same evaluation.
     */
    private static final String EVAL_NO = "EV2026-01";

    public static void main(String[] args) throws Exception {
        DataStore.loadFile("example/rsa-data.json");
        // RequestContext keeps one static current user, so this id holds for every later helper
        // call in the run.
        RequestContext.get().setCurrUserId(100000000000021L);

        // 风险热力图：已审核风险按最新的分析评分落入单元格
        List<QFilter> filters = Collections.singletonList(new QFilter("billstatus", "=", "C"));
        for (RiskHeatMapModel.CellModel cell : RiskHelper.getHeatMapData(filters, RiskHeatMapModel.create())) {
            System.out.println("heat map cell " + cell.getKey() + ": " + cell.getLabel() + " " + cell.getColor() + " " + cell.getValue());
        }
        // 点击单元格（影响大、可能性高）列出其中的风险
        Map<String, Object> params = new HashMap<>();
        // The key travels in the map under cellkey, the entry RiskHeatMapFilterFunc reads.
        params.put("cellkey", RiskHeatMapModel.genCellKey("100000000000162", "100000000000172"));
        try (DataSet riskDataSet = RiskHelper.getHeatMapListDataSet(filters, params)) {
            for (Row row : riskDataSet) {
                System.out.println("risk of cell " + params.get("cellkey") + ": " + row.getString("billno") + " " + row.getString("name"));
            }
        }

        // 评估人都已提交：合并为评估结果确认单，并通知确认人
        EvalWithHelper.judgeCreateEvalAck(EVAL_NO);
        // The acknowledgement is told apart from the evaluators' own forms by its bill type
        // number, since they all share the same evalno.
        DynamicObject evalAck = BusinessDataServiceHelper.loadSingle("rsa_evalwith", new QFilter[]{
                new QFilter("evalno", "=", EVAL_NO).and("billtype.number", "=", "rsa_evalack_BT_S")});
        System.out.println("eval ack " + evalAck.getString("billno") + " of " + EVAL_NO + ", status " + evalAck.getString("billstatus"));
        for (DynamicObject entry : evalAck.getDynamicObjectCollection("entryentity")) {
            // The level is resolved from the entry's e_level value, and a level that is not found
            // prints as an empty name.
            DynamicObject level = BusinessDataServiceHelper.loadSingleFromCache(entry.get("e_level"), "rsa_risklevel");
            System.out.println("  " + entry.getString("e_riskname") + ": occurrence " + entry.getString("e_occscore") + " "
                    + entry.getString("e_occdesc") + ", result " + entry.getString("e_resultscore") + " "
                    + entry.getString("e_resultdesc") + ", level " + (level == null ? "" : level.getString("name"))
                    + ", score " + entry.getString("e_score"));
        }
        // This is the message total so far, and the later print starts from it so only messages
        // added by the send-back appear.
        int sent = printMessages(0);

        // 确认人打回张三的评估单
        Map<String, String> returnDataMap = new HashMap<>();
        returnDataMap.put("pkid", evalAck.getString("id"));
        returnDataMap.put("callbackinfo", "请复核资金链风险的评分");
        // Evaluator ids go in as one bracketed text list, not as a Java list.
        returnDataMap.put("evaluser", "[100000000000022]");
        Tuple2<Boolean, String> result = EvalWithHelper.evalWithRollBack(returnDataMap);
        System.out.println("call back: " + result.item1 + " " + result.item2);
        for (DynamicObject evalWith : BusinessDataServiceHelper.load("rsa_evalwith", "billno,billstatus,callbackinfo",
                new QFilter[]{new QFilter("evalno", "=", EVAL_NO)})) {
            // Forms that were not sent back have no callbackinfo, and then the suffix is left off.
            String callBackInfo = evalWith.getString("callbackinfo");
            System.out.println("  " + evalWith.getString("billno") + " status " + evalWith.getString("billstatus")
                    + (callBackInfo == null ? "" : ", call back: " + callBackInfo));
        }
        printMessages(sent);
    }

    /**
     * 输出消息中心从第 from 条起的消息，返回消息总数
     */
    private static int printMessages(int from) {
        List<DynamicObject> messages = DataStore.records("msg_message");
        // from must lie between 0 and the list size: equal to the size prints nothing, and larger
        // throws IndexOutOfBoundsException.
        for (DynamicObject message : messages.subList(from, messages.size())) {
            System.out.println("message to " + message.getString("receivers") + ": " + message.getString("title")
                    + " " + message.getString("content"));
        }
        // The returned total becomes the next call's from, which gives the chaining used in main.
        return messages.size();
    }
}
