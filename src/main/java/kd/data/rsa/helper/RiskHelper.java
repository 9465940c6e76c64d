/*
 * Provides static operations on risk analysis bills ("rsa_risk"): flagging overdue plan entries,
 * recomputing event and work statistics, building heat-map data, and pre-checks run before
 * evaluation. The overdue methods compare each plan entry's date with the current date through
 * DateUtil and save only bills that changed. The statistics, heat-map and check methods read
 * through QueryServiceHelper DataSets tagged with ALGO_KEY, combine them with joins, groupBy and
 * filters, and close them in try-with-resources. The only shared state is the two static
 * constants, so the methods can be called in any order.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.func.RiskAnaEntryReduceGroupFunc;
import kd.data.rsa.func.RiskHeatMapFilterFunc;
import kd.data.rsa.model.RiskHeatMapModel;
import kd.data.rsa.utils.DateUtil;

/**
 * @description: 风险分析工具类
 */
public class RiskHelper {

    /**
     * Passed as the algorithm key to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = RiskHelper.class.getName();

    private static Log logger = LogFactory.getLog(RiskHelper.class);

    /**
     * Only static methods are offered, so the constructor is private and no instances are made.
     */
    private RiskHelper() {
    }


    /**
     * 更新风险逾期标识
     *
     * @param pkId 风险分析单主键
     */
    public static void updateOverDue(Long pkId) {
        // 根据主键获取风险分析单
        DynamicObject riskDy = BusinessDataServiceHelper.loadSingle(pkId, "rsa_risk");
        // An unknown or deleted id yields no bill, so there is nothing to flag or save.
        if (riskDy == null) {
            return;
        }

        // Set only when at least one entry changes, so an unchanged bill is never written back.
        boolean updateFlag = false;
        // Read once so every entry of the bill is compared against the same current date.
        Date curDate = DateUtil.getCurrentDate();
        // 遍历风险计划分录
        DynamicObjectCollection anaEntryDyCol = riskDy.getDynamicObjectCollection("calentryentity");
        for (DynamicObject entryDy : anaEntryDyCol) {
            Date planDate = entryDy.getDate("c_plandate");
            String isOverDue = entryDy.getString("c_isoverdue");
            // 计划日期与当前日期相差超过1天，并且当前风险未逾期，则设置成逾期风险
            if (planDate != null && !StringUtils.equals("1", isOverDue)) {
                long diffDays = DateUtil.getDiffDays(planDate, curDate);
                // Only a difference strictly greater than 1 flags the entry: a result of 0, 1 or
                // any negative value leaves it as it was.
                if (diffDays > 1) {
                    // 更新需要的字段值
                    entryDy.set("c_isoverdue", "1");

                    updateFlag = true;
                }
            }
        }

        // 保存更新的字段到数据库
        if (updateFlag) {
            // Writes the whole bill, including every entry flagged in the loop above.
            SaveServiceHelper.update(riskDy);
        }
    }

    /**
     * 批量更新风险逾期标识
     */
    public static void batchUpdateOverDue() {
        // 获取当前日期
        Date curDate = DateUtil.getCurrentDate();

        // 筛选条件：审核状态为已审核，并且当前风险未逾期
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // Narrows the load to approved bills whose entries hold "0", but the loop below still
        // re-checks each entry for "1" before changing it.
        QFilter overDueFilter = new QFilter("calentryentity.c_isoverdue", "=", "0");

        // 批量获取风险分析单
        DynamicObject[] riskDys = BusinessDataServiceHelper.load("rsa_risk",
                "id,calentryentity.c_isoverdue,calentryentity.c_plandate",
                new QFilter[]{statusFilter, overDueFilter}, null, -1);
        // With no matching bills there is nothing to update, so the method returns before building
        // the list.
        if (riskDys == null || riskDys.length == 0) {
            return;
        }
        // Sized to the number of loaded bills, the most that can ever be added.
        List<DynamicObject> updateDyList = new ArrayList<>(riskDys.length);
        for (DynamicObject riskDy : riskDys) {
            // Reset for each bill, so only bills with at least one newly flagged entry are
            // collected.
            boolean updateFlag = false;
            // 遍历风险计划分录
            DynamicObjectCollection anaEntryDyCol = riskDy.getDynamicObjectCollection("calentryentity");
            for (DynamicObject entryDy : anaEntryDyCol) {
                Date planDate = entryDy.getDate("c_plandate");
                String isOverDue = entryDy.getString("c_isoverdue");
                // 计划日期与当前日期相差超过1天，并且当前风险未逾期，则设置成逾期风险
                if (planDate != null && !StringUtils.equals("1", isOverDue)) {
                    long diffDays = DateUtil.getDiffDays(planDate, curDate);
                    if (diffDays > 1) {
                        // 更新需要的字段值
                        entryDy.set("c_isoverdue", "1");

                        updateFlag = true;
                    }
                }
            }

            // A bill with no entry past its plan date is left out of the save batch.
            if (updateFlag) {
                updateDyList.add(riskDy);
            }
        }

        // 保存更新的字段到数据库
        if (!updateDyList.isEmpty()) {
            // All changed bills are saved in one batch call instead of one call per bill.
            SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 批量更新风险统计字段
     *
     * @param riskIdList 风险分析单主键集合
     */
    public static void batchUpdateStatistics(List<Long> riskIdList) {
        // 1.1 加载风险分析单中需要的字段
        try (DataSet riskDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "rsa_risk",
                "id",
                new QFilter[]{new QFilter("id", "in", riskIdList)},
                null, 100000)) {
            // Event ids and risk references are renamed to eventid and riskid so they can be
            // joined to the risk ids. The nested DataSets then count events per risk, and count
            // work bills and sum their loss amount per risk for status C, D or E. Each statistic
            // joins a copy() of the risk id set, leaving the original for the final merge into one
            // row per id.
            try (DataSet eventDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "rsa_riskevent",
                    "id eventid,risk riskid",
                    new QFilter[]{new QFilter("risk", "in", riskIdList)},
                    null)) {
                // 2.1 获取风险事件统计信息
                try (DataSet eventStatisticsDataSet = riskDataSet.copy()
                        .select("id")
                        .leftJoin(eventDataSet)
                        .on("id", "riskid")
                        .select(new String[]{"riskid", "eventid"})
                        .finish()
                        .groupBy(new String[]{"riskid"})
                        .count("riskeventnum")
                        .finish()
                        .select(new String[]{"riskid", "riskeventnum"})) {
                    // 3.1 加载风险工作单中需要的字段
                    try (DataSet workDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "rsa_riskwork",
                            "id workid,riskid,lossamount",
                            new QFilter[]{new QFilter("billstatus", "in", new String[]{"C", "D", "E"}),
                                    new QFilter("riskid", "in", riskIdList)}, null)) {
                        // 4.1 获取风险工作单中的风险工作数量、损失金额
                        try (DataSet workStatisticsDataSet = riskDataSet.copy()
                                .select("id")
                                .leftJoin(workDataSet)
                                .on("id", "riskid")
                                .select(new String[]{"riskid", "workid", "lossamount"})
                                .finish()
                                .groupBy(new String[]{"riskid"})
                                .count("riskworknum")
                                .sum("lossamount")
                                .finish()
                                .select(new String[]{"riskid", "lossamount", "riskworknum"})) {

                            // 5.1 合并结果集
                            try (DataSet resultDataSet = riskDataSet
                                    .leftJoin(eventStatisticsDataSet)
                                    .on("id", "riskid")
                                    .select(new String[]{"id", "riskeventnum"})
                                    .finish()
                                    .leftJoin(workStatisticsDataSet)
                                    .on("id", "riskid")
                                    .select(new String[]{"id", "lossamount", "riskeventnum", "riskworknum"})
                                    .finish()) {

                                // 6.1 组合统计数据更新到风险分析单
                                DynamicObjectCollection resultDyCol = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
                                // No merged rows means nothing to write. Returning here still
                                // closes every DataSet through the enclosing try blocks.
                                if (resultDyCol.isEmpty()) {
                                    return;
                                }

                                // Collectors.toMap throws IllegalStateException if an id occurs
                                // twice, so the merge above must yield at most one row per risk
                                // id.
                                Map<Long, DynamicObject> resultMap = resultDyCol.stream().collect(Collectors.toMap(
                                        dy -> dy.getLong("id"), dy -> dy));
                                // Only bills that have a merged statistics row are loaded for
                                // update.
                                QFilter idFilter = new QFilter("id", "in", resultMap.keySet());
                                // Only the id and the three statistic fields are loaded, so the
                                // save below writes just those fields.
                                DynamicObject[] riskDys = BusinessDataServiceHelper.load("rsa_risk",
                                        "id,lossamount,riskeventnum,riskworknum",
                                        new QFilter[]{idFilter});
                                List<DynamicObject> updateDyList = new ArrayList<>(riskDys.length);
                                for (DynamicObject riskDy : riskDys) {
                                    long id = riskDy.getLong("id");
                                    DynamicObject resultDy = resultMap.get(id);
                                    // Skips a loaded bill that has no matching statistics row
                                    // instead of writing empty values into it.
                                    if (resultDy == null) {
                                        continue;
                                    }
                                    BigDecimal lossAmount = resultDy.getBigDecimal("lossamount");
                                    // getLong is used on the count columns, so both counts are
                                    // stored as whole numbers.
                                    long riskEventNum = resultDy.getLong("riskeventnum");
                                    long riskWorkNum = resultDy.getLong("riskworknum");


                                    // The three values overwrite the stored totals outright rather
                                    // than adding to them.
                                    riskDy.set("lossamount", lossAmount);
                                    riskDy.set("riskeventnum", riskEventNum);
                                    riskDy.set("riskworknum", riskWorkNum);

                                    updateDyList.add(riskDy);
                                }

                                if (!updateDyList.isEmpty()) {
                                    // One batch save for every bill that received new statistics.
                                    SaveServiceHelper.update(updateDyList.toArray(new DynamicObject[0]));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
      风险热力图-获取风险数据
     */
    public static DataSet getHeatMapListDataSet(List<QFilter> qFilters, Map<String, Object> extraParamMap) {
        // Rows come at the analysis-entry level, capped at 100000 and sorted by bill number
        // descending. Grouping by id hands each risk's rows to RiskAnaEntryReduceGroupFunc, and
        // RiskHeatMapFilterFunc then applies extraParamMap. The returned DataSet is not closed
        // here, so the caller owns it and must close it.
        DataSet initDataSet = QueryServiceHelper
                .queryDataSet(ALGO_KEY,
                        "rsa_risk",
                        "id,billno,name,group,riskdesc,iskeyrisk,risklevel,billstatus,riskscore,lossamount,riskeventnum,riskworknum,dutyorg,identifydate,anaentryentity.a_name,anaentryentity.a_resultscore,anaentryentity.a_occscore",
                        qFilters.toArray(new QFilter[0]), "billno desc", 100000);
        return initDataSet.groupBy(new String[]{"id"})
                .reduceGroup(new RiskAnaEntryReduceGroupFunc(initDataSet.getRowMeta()))
                .filter(new RiskHeatMapFilterFunc(extraParamMap));
    }

    /**
     * Counts risks per pair of result score and occurrence score, then adds each count into the
     * matching cell of riskHeatMapModel.
     */
    public static List<RiskHeatMapModel.CellModel> getHeatMapData(List<QFilter> qFilters, RiskHeatMapModel riskHeatMapModel) {
        try (DataSet initDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "rsa_risk",
                "id,billstatus,anaentryentity.a_name,anaentryentity.a_resultscore,anaentryentity.a_occscore",
                qFilters.toArray(new QFilter[0]), null, 100000)) {
            try (DataSet riskDataSet = initDataSet.groupBy(new String[]{"id"})
                    .reduceGroup(new RiskAnaEntryReduceGroupFunc(initDataSet.getRowMeta()))) {
                try (DataSet resultDataSet = riskDataSet.groupBy(new String[]{"anaentryentity.a_resultscore", "anaentryentity.a_occscore"})
                        .count("count")
                        .finish()) {
                    // Cells are keyed by getKey, and on a duplicate key the first cell wins. The
                    // map holds the model's own CellModel objects, so the updates below change the
                    // model's cells in place.
                    Map<String, RiskHeatMapModel.CellModel> cellModelDataMap = riskHeatMapModel.getCellModelList().stream()
                            .collect(Collectors.toMap(RiskHeatMapModel.CellModel::getKey, cellModel -> cellModel, (cellModel1, cellModel2) -> cellModel1));
                    for (Row row : resultDataSet) {
                        BigDecimal resultScore = row.getBigDecimal("anaentryentity.a_resultscore");
                        BigDecimal occScore = row.getBigDecimal("anaentryentity.a_occscore");
                        // The model maps a score pair to a cell key, and a pair giving an empty or
                        // unknown key is dropped from the totals.
                        String cellModelKey = riskHeatMapModel.getCellModelKey(resultScore, occScore);
                        if (StringUtils.isNotEmpty(cellModelKey) && cellModelDataMap.containsKey(cellModelKey)) {
                            int count = row.getInteger("count");
                            RiskHeatMapModel.CellModel cellModel = cellModelDataMap.get(cellModelKey);
                            // Adds to the cell's existing value rather than replacing it. If two
                            // score pairs with counts 3 and 2 map to a cell starting at 0, the
                            // cell ends at 5.
                            cellModel.setValue(count + cellModel.getValue());
                        }
                    }
                    // The values come from the HashMap built by Collectors.toMap, so the list
                    // order is not the order of getCellModelList.
                    return new ArrayList<>(cellModelDataMap.values());
                }
            }
        }
    }

    /**
     * 检查风险分析单主键集合对应的风险分析状态，已分析过的不能重复分析
     *
     * @param riskIdList 风险分析单主键集合
     * @return 如果重复分析，则返回风险分析单编码
     */
    public static List<String> checkRepeatEval(List<Long> riskIdList) {
        // Null or empty input returns a new empty list, so callers never receive null.
        if (riskIdList == null || riskIdList.isEmpty()) {
            return new ArrayList<>();
        }

        QFilter idFilter = new QFilter("id", "in", riskIdList);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "A");
        // The entry name is compared as the string "0".
        QFilter anaEntryNameFilter = new QFilter("anaentryentity.a_name", "=", "0");
        // The two score fields are compared with the number 0, so only entries scored on both axes
        // count as already analysed.
        QFilter anaResultScoreFilter = new QFilter("anaentryentity.a_resultscore", "!=", 0);
        QFilter anaOccScoreFilter = new QFilter("anaentryentity.a_occscore", "!=", 0);

        // 加载单据状态为A、分析结果分录名称为0，且分析结果评分、发生可能性评分都不为0的风险分析单
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "rsa_risk",
                "id,billno",
                new QFilter[]{idFilter, billStatusFilter, anaEntryNameFilter, anaResultScoreFilter, anaOccScoreFilter},
                null)) {
            // 这里的存放的风险分析单编码是目前已分析过的风险清单
            List<String> billNoList = new ArrayList<>();
            // Every returned row contributes its bill number, so an empty result means none of the
            // given risks was already analysed.
            for (Row row : dataSet) {
                String billNo = row.getString("billno");

                billNoList.add(billNo);
            }

            return billNoList;
        }
    }

    /**
     * 检查风险分析清单是否有进行中的检查任务
     *
     * @param riskIdList 风险分析清单主键集合
     * @return 没有检查确认单或检查确认单状态为A的检查单及其风险清单
     */
    public static List<Map<String, String>> checkDoingEval(List<Long> riskIdList) {
        // Null or empty input returns a new empty list instead of querying.
        if (riskIdList == null || riskIdList.isEmpty()) {
            return new ArrayList<>();
        }

        // The same risk filter is used in both queries, so only confirmation bills that reference
        // the given risks can match a check bill.
        QFilter entryRiskIdFilter = new QFilter("entryentity.e_risk", "in", riskIdList);
        // Check bills and confirmation bills share the entity "rsa_evalwith" and are told apart
        // only by bill type number.
        QFilter evalBillTypeFilter = new QFilter("billtype.number", "=", "rsa_riskeval_BT_S");
        QFilter ackBillTypeFilter = new QFilter("billtype.number", "=", "rsa_evalack_BT_S");

        // 查询检查单
        try (DataSet evalDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "rsa_evalwith",
                "evalno,entryentity.e_risk.billno riskbillno,entryentity.e_risk.name riskname",
                new QFilter[]{evalBillTypeFilter, entryRiskIdFilter}, null)) {
            // 查询检查确认单
            try (DataSet ackDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                    "rsa_evalwith",
                    "evalno ackno,billstatus ackbillstatus",
                    new QFilter[]{ackBillTypeFilter, entryRiskIdFilter}, null)) {
                // The groupBy with no aggregate removes repeated (evalno, riskbillno, riskname)
                // rows, and the left join pairs each check number with a confirmation of the same
                // number. The filter keeps a check with no confirmation, or with one still in
                // status A. For example, check E1 whose confirmation is in status C is dropped,
                // while E1 with no confirmation is kept.
                try (DataSet resultDataSet = evalDataSet.groupBy(new String[]{"evalno", "riskbillno", "riskname"})
                        .finish()
                        .leftJoin(ackDataSet)
                        .on("evalno", "ackno")
                        .select(new String[]{"evalno", "riskbillno", "riskname", "ackno", "ackbillstatus"})
                        .finish()
                        .filter("ackno = null or ackbillstatus = 'A'")) {
                    // 这里存放的Map的键为：evalNo、riskBillNo、riskName
                    // 存放已检查且未检查确认的检查单、检查风险清单和风险清单名称
                    List<Map<String, String>> resultList = new ArrayList<>();
                    for (Row row : resultDataSet) {
                        // Each result row becomes a map keyed "evalNo", "riskBillNo" and
                        // "riskName".
                        Map<String, String> resultMap = new HashMap<>(8);
                        resultMap.put("evalNo", row.getString("evalno"));
                        resultMap.put("riskBillNo", row.getString("riskbillno"));
                        resultMap.put("riskName", row.getString("riskname"));

                        resultList.add(resultMap);
                    }
                    // One map per check and risk pair left after the filter, and empty when no
                    // check is in progress.
                    return resultList;
                }
            }
        }
    }

    /**
     * 检查风险分析单全部风险工作安排是否已完成
     *
     * @param riskIdList 风险分析单主键集合
     * @return 存在未完成计划分录的风险单id和编码
     */
    public static List<Map<String, String>> checkFinishCal(List<Long> riskIdList) {
        // Null or empty input returns a new empty list.
        if (riskIdList == null || riskIdList.isEmpty()) {
            return new ArrayList<>();
        }

        QFilter idFilter = new QFilter("id", "in", riskIdList);
        // Only approved bills (status C) are examined. Bills in any other status never appear in
        // the result.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        // 加载计划完成分录中分录id和完成度字段
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "rsa_risk",
                "id,billno,calentryentity.id,calentryentity.c_schedule",
                new QFilter[]{idFilter, billStatusFilter}, null)) {
            // 过滤完成度为空，或者不为100的风险工作
            try (DataSet resultDataSet = dataSet.filter("calentryentity.c_schedule == null or calentryentity.c_schedule != 100")
                    .groupBy(new String[]{"id", "billno"})
                    .finish()) {
                // 存放计划未全部完成的风险单id和编码
                List<Map<String, String>> resultList = new ArrayList<>();
                // Each row is one bill that has at least one plan entry whose schedule is null or
                // not 100, listed once after grouping by id and bill number. For example, a bill
                // with schedules 100 and 60 is returned, while one with only 100 is not.
                for (Row row : resultDataSet) {
                    Map<String, String> resultMap = new HashMap<>(4);
                    // The id is read with getString, so the returned map holds it as text rather
                    // than a Long.
                    resultMap.put("id", row.getString("id"));
                    resultMap.put("billno", row.getString("billno"));

                    resultList.add(resultMap);
                }
                return resultList;
            }
        }
    }
}
