/*
 * Maintains and looks up risk level evaluation criteria, each pairing an occurrence-possibility
 * band with a result-effect band. Lookups go either by the two band ids directly, or by two scores
 * that are first mapped to the bands whose ranges contain them and then passed to the id lookup.
 * The refresh method rebuilds the criteria from the full cross product of the current bands inside
 * one transaction. It updates changed numbers and inserts missing pairs.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RiskLevelEvalCriteriaHelper {
    private static final Log logger = LogFactory.getLog(RiskLevelEvalCriteriaHelper.class);

    private RiskLevelEvalCriteriaHelper() {
    }

    /**
     * Matches only enabled criteria with status C for the exact pair of band ids.
     */
    public static DynamicObject getSingle(Long occId, Long resultId) {
        QFilter evaOccFilter = new QFilter("occurpossibilityid", "=", occId);
        QFilter evaResFilter = new QFilter("resulteffectid", "=", resultId);
        QFilter evaEnableFilter = new QFilter("enable", "=", "1");
        QFilter evaStatusFilter = new QFilter("status", "=", "C");
        return BusinessDataServiceHelper.loadSingleFromCache("rsa_risklevelevacriteria",
                new QFilter[]{evaOccFilter, evaResFilter, evaEnableFilter, evaStatusFilter});
    }

    public static DynamicObject getSingle(BigDecimal occScore, BigDecimal resultScore) {
        // Band ranges are open below and closed above: with bands 0 to 20 and 20 to 40, a score of
        // 20 falls in the first band and 20.5 in the second. The result band is looked up first,
        // so the possibility query is skipped when that lookup finds nothing, and a miss on either
        // returns null.
        QFilter resultSourceFilter = new QFilter("scorefrom", "<", resultScore)
                .and("scoreto", ">=", resultScore);
        QFilter resultEnableFilter = new QFilter("enable", "=", "1");
        QFilter resultStatusFilter = new QFilter("status", "=", "C");
        DynamicObject resDy = BusinessDataServiceHelper.loadSingleFromCache("rsa_resulteffect",
                new QFilter[]{resultSourceFilter, resultEnableFilter, resultStatusFilter});
        if (resDy == null) {
            return null;
        }
        QFilter occSourceFilter = new QFilter("scorefrom", "<", occScore)
                .and("scoreto", ">=", occScore);
        QFilter occEnableFilter = new QFilter("enable", "=", "1");
        QFilter occStatusFilter = new QFilter("status", "=", "C");
        DynamicObject occDy = BusinessDataServiceHelper.loadSingleFromCache("rsa_occurpossibility",
                new QFilter[]{occSourceFilter, occEnableFilter, occStatusFilter});
        if (occDy == null) {
            return null;
        }
        return getSingle(occDy.getLong("id"), resDy.getLong("id"));
    }

    public static void updateRiskLevelEvaCriteria() {
        // All updates and inserts run in one transaction. The inner catch marks it for rollback
        // before the handle is closed, then rethrows the message as a business exception.
        try (TXHandle txHandle = TX.required("rsa_risklevelevacriteria_dataRefresh")) {
            try {
                // 获取可能性弹性数据
                Map<Long, Integer> occurpossibilityMap = new LinkedHashMap<>(10);
                // Bands are read without status or enable filters and kept in descending scorefrom
                // order by the linked map, which sets the order in which new criteria are built.
                try (DataSet rows = QueryServiceHelper.queryDataSet("rsa.formplugin.risksetting.occurpossibility",
                        "rsa_occurpossibility", "id, scorefrom", null, "scorefrom desc")) {
                    while (rows.hasNext()) {
                        Row next = rows.next();
                        occurpossibilityMap.put(next.getLong("id"), next.getInteger("scorefrom"));
                    }
                }
                // 获取影响程度弹性数据
                Map<Long, Integer> resulteffectMap = new LinkedHashMap<>(10);
                try (DataSet rows = QueryServiceHelper.queryDataSet("rsa.formplugin.risksetting.resulteffect",
                        "rsa_resulteffect", "id, scorefrom", null, "scorefrom desc")) {
                    while (rows.hasNext()) {
                        Row next = rows.next();
                        resulteffectMap.put(next.getLong("id"), next.getInteger("scorefrom"));
                    }
                }

                // 获取已存在的评估准则数据
                Map<String, String> existCombinationMap = new HashMap<>(20);
                Map<String, Long> combinIdMap = new HashMap<>(20);
                try (DataSet criteriaRows = QueryServiceHelper.queryDataSet("rsa.formplugin.risksetting.RiskLevelEvaCriteria",
                        "rsa_risklevelevacriteria", "id, number, occurpossibilityid, resulteffectid", null, null)) {
                    while (criteriaRows.hasNext()) {
                        Row next = criteriaRows.next();
                        // Existing criteria are keyed by the decimal text of the two ids joined
                        // together, so possibility 12 and effect 7 give 127; the same key form is
                        // rebuilt below to match them.
                        String comBinId = next.getString("occurpossibilityid") + next.getString("resulteffectid");
                        existCombinationMap.put(comBinId, next.getString("number"));
                        combinIdMap.put(comBinId, next.getLong("id"));
                    }
                }

                // 可能性 * 影响程度的 key-value 生成
                List<DynamicObject> addEvacriteriaList = new ArrayList<>(10);
                Map<Long, String> needUpdateEvacriteriaMap = new HashMap<>(10);
                // If either band list is empty nothing is built, so no criteria are added or
                // changed.
                if (!occurpossibilityMap.isEmpty() && !resulteffectMap.isEmpty()) {
                    for (Map.Entry<Long, Integer> occEntry : occurpossibilityMap.entrySet()) {
                        for (Map.Entry<Long, Integer> effectEntry : resulteffectMap.entrySet()) {
                            String key = occEntry.getKey().toString() + effectEntry.getKey();
                            // The criterion number is the two bands' scorefrom values joined as
                            // text, so scorefrom 3 and 5 give 35.
                            String number = occEntry.getValue().toString() + effectEntry.getValue();
                            // 存在且等级不一样
                            if (existCombinationMap.containsKey(key) && !existCombinationMap.get(key).equals(number)) {
                                needUpdateEvacriteriaMap.put(combinIdMap.get(key), number);
                            } else if (!existCombinationMap.containsKey(key)) {
                                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("rsa_risklevelevacriteria");
                                dyn.set("occurpossibilityid", occEntry.getKey());
                                dyn.set("resulteffectid", effectEntry.getKey());
                                dyn.set("number", number);
                                dyn.set("status", "C");
                                dyn.set("enable", "1");
                                addEvacriteriaList.add(dyn);
                            }
                        }
                    }
                }

                // 更新评估准则等级
                if (!needUpdateEvacriteriaMap.isEmpty()) {
                    // Changed criteria are reloaded in full so that only their number is altered
                    // before update writes them back.
                    DynamicObject[] loadDyn = BusinessDataServiceHelper.load(needUpdateEvacriteriaMap.keySet().toArray(),
                            EntityMetadataCache.getDataEntityType("rsa_risklevelevacriteria"));
                    for (DynamicObject dyn : loadDyn) {
                        dyn.set("number", needUpdateEvacriteriaMap.get(dyn.getLong("id")));
                    }
                    SaveServiceHelper.update(loadDyn);
                }

                // 新增评估准则
                if (!addEvacriteriaList.isEmpty()) {
                    // New criteria are saved after the updates, in the same transaction.
                    SaveServiceHelper.save(addEvacriteriaList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
