/*
 * Builds, checks and undoes the confirmation bill that merges several evaluators' risk evaluations
 * sharing one evalno. judgeCreateEvalAck waits until no bill of that evalno is in status A, takes
 * a distributed lock, requires a matching code rule, then passes the status C bills to
 * createEvalAck. createEvalAck reads the score-sum way from one bill and merges every entry per
 * risk through calculateWeight, and the result is saved only if no ack exists yet. checkEvalEntry
 * returns the bill numbers a grouping function flags among department-weighted bills.
 * evalWithRollBack deletes an ack and reopens the matching evaluation bills inside one
 * transaction.
 */
package kd.data.rsa.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.ScoreSumWayEnum;
import kd.data.rsa.func.RiskEvalEntryReduceGroupFunc;

public class EvalWithHelper {

    private static final Log logger = LogFactory.getLog(EvalWithHelper.class);
//    当前类的名称
    private static final String ALGO_KEY = EvalWithHelper.class.getName();
    private EvalWithHelper() {
    }

    /**
     * 判断可用的编号规则并根据本次评估No，合并关联方评估单为风险评估结果确认单
     */

    public static void judgeCreateEvalAck(String evalNo) {

//       加锁防止因异常出现多条评估确认单的情况
        DynamicObject untreatedEval = BusinessDataServiceHelper.loadSingle("rsa_evalwith",  new QFilter[]{new QFilter("evalno", "=", evalNo).and("billstatus", "=","A")});
//      //未处理的评估记录为0，才创建评估结果确认单。
        if (untreatedEval == null){
            // The lock key is per evalno, so concurrent callers for the same evaluation run one at
            // a time, and only after no bill of that evalno is left in status A.
            try (DLock dLock = DLock.create("macc/rsa/" + evalNo)) {
//        //等待时长：1s
                if (dLock.tryLock(1000)) {
                    // Reached only when the lock is acquired within 1000 ms; otherwise the method
                    // returns without creating anything.
                    List<CodeRuleInfo> allCodeRuleByEntity = CodeRuleHelper.getAllCodeRuleByEntity("rsa_evalwith");
                    // Creation goes on only if some code rule of rsa_evalwith has the localized
                    // name loaded under key EvalWithHelper_0; otherwise the KDBizException below
                    // stops it before anything is loaded or saved.
                    boolean noCodeRule = true;
                    //遍历系统中维护的编号规则，只有规则编号为风险评估结果确认单
                    for (CodeRuleInfo codeRuleInfo : allCodeRuleByEntity) {
                        if (ResManager.loadKDString("评估结果确认单", "EvalWithHelper_0", "data-rsa-business").equals(codeRuleInfo.getName()) ) {
                            noCodeRule = false;
                        }
                    }
                    if (noCodeRule) {
                        throw new KDBizException(ResManager.loadKDString("找不到风险评估确认单的可用的编号规则，请检查编号规则配置情况。","EvalWithHelper_1", "data-rsa-business"));
                    }
                    try{
                        // Only status C bills of this evalno are merged; createEvalAck takes its
                        // header fields and sum way from the first value of this map.
                        Map<Object, DynamicObject> evalWithDynMap = BusinessDataServiceHelper.loadFromCache("rsa_evalwith", new QFilter[]{
                                new QFilter("evalno", "=", evalNo)
                                        .and("billstatus", "=", "C")
                        });
                        //创建评估结果确认单，用于提交
                        DynamicObject evalAck = createEvalAck(evalWithDynMap);
                        //查询单据类型为评估结果确认单的关联方风险评价单，防止重复提交
                        DynamicObject evalAckDyn = BusinessDataServiceHelper.loadSingle("rsa_evalwith", new QFilter[]{
                                new QFilter("evalno", "=", evalNo).and("billtype.number", "=", "rsa_evalack_BT_S")});
                        // If a bill of type rsa_evalack_BT_S already exists for this evalno, the
                        // newly built ack is dropped instead of saved a second time.
                        if (evalAckDyn == null){
                            Object[] save = SaveServiceHelper.save(new DynamicObject[]{evalAck});
                            // The message is sent only when save returns exactly one object, the
                            // saved ack.
                            if (save != null && save.length == 1) {
                                logger.info("[DATA-RSA] SendMessageEval："+((DynamicObject) save[0]).getLong("ackuser.id"));
                                MessageSendHelper.sendEvalAckMessage((DynamicObject) save[0]);
                            }
                        }
                    } catch (Exception e){
                        logger.error("[DATA-RSA] CreateEvalAckError" + e.getMessage());
                        // Any failure, including one in saving or messaging, is logged and
                        // rethrown as a KDBizException that carries only the original message.
                        throw new KDBizException(e.getMessage());
                    } finally {
                        // The lock is released whether creation succeeded or failed.
                        dLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * 创建评估结果确认单
     *
     * @param evalWithDynMap 关联方评估确认单集合
     */
    private static DynamicObject createEvalAck(Map<Object, DynamicObject> evalWithDynMap) {

        DynamicObject evalAck = BusinessDataServiceHelper.newDynamicObject("rsa_evalwith");

        // Keyed by risk id in insertion order, so the ack has one entry per distinct risk, in the
        // order risks are first met across the bills.
        Map<Long, DynamicObject> ackEntryMap = new LinkedHashMap<>(10);

//        关联方的权重汇总方式,后赋值,赋值根据评分汇总方式判断
        Map<String, String> userWeightMap = null;
        // These format patterns stay null when the sum way sets none, or when a weighted sum way
        // finds no weight JSON.
        String scoreSumWayText = null;
        String noResponSumWayText = null;
        // The sum way, ack user and evalno come from whichever bill the map yields first; the
        // other bills' header values are not read.
        Optional<DynamicObject> first = evalWithDynMap.values().stream().findFirst();
        if (first.isPresent()) {
            DynamicObject evalWith = first.get();
            String scoreSumWay = evalWith.getString("scoresumway");
            Long ackUserId = evalWith.getLong("ackuser.id");
            ScoreSumWayEnum scoreSumWayEnum = ScoreSumWayEnum.getScoreSumWayEnum(scoreSumWay);
            //确认单主实体赋值
            evalAck.set("dutyorg", UserHelper.getUserMainOrg(ackUserId));
            evalAck.set("ackuser", evalWith.get("ackuser"));
            evalAck.set("evalno", evalWith.get("evalno"));
            evalAck.set("billstatus", "A");
            //只有在确认单中赋值，根据评分汇总方式，取人员权重或者部门权重赋值
            switch (scoreSumWayEnum) {
            case PERSON_WEIGHT:
                // weightjson_tag is parsed as a JSON array of string maps, e.g.
                // [{"evalUserId":"101","evalWeight":"30"}] becomes {"101":"30"}; Collectors.toMap
                // throws IllegalStateException if two elements share an evalUserId.
                List<Map<String, String>> weightMap = JSON.parseObject(evalWith.getString("weightjson_tag"),
                        new TypeReference<List<Map<String, String>>>() {
                        });
                if (weightMap != null) {
//                    人员和权重的对照表
                    userWeightMap = weightMap.stream()
                            .collect(Collectors.toMap(map -> map.get("evalUserId"), map -> map.get("evalWeight")));
//                    风险评估结果确认单，计算关联方的得分占比的时候，加上标识文字
                    scoreSumWayText = ResManager.loadKDString("按人员权重汇总：%s %%", "EvalWithHelper_2", "data-rsa-business");
                }
                break;
            //取平均值
            case AVERAGE:
                scoreSumWayText = ResManager.loadKDString("取平均值", "EvalWithHelper_3", "data-rsa-business");
                break;
            //取最高值
            case MAXIMUM:
                scoreSumWayText = ResManager.loadKDString("取最高值", "EvalWithHelper_4", "data-rsa-business");
                break;
            case ORG_WEIGHT:
                // For department weights the key is orgType; the code below reads key "1" as the
                // responsible department's weight and "2" as the weight of other departments.
                List<Map<String, String>> orgtWeightMap = JSON.parseObject(evalWith.getString("weightjson_tag"),
                        new TypeReference<List<Map<String, String>>>() {
                        });
                if (orgtWeightMap != null) {
//                    部门和权重的对照表
                    userWeightMap = orgtWeightMap.stream()
                            .collect(Collectors.toMap(map -> map.get("orgType"), map -> map.get("evalWeight")));
//                    文字标识
                    scoreSumWayText = ResManager.loadKDString("按部门权重汇总：责任部门，%s %%", "EvalWithHelper_5", "data-rsa-business");
                    // Second pattern, used for entries whose department is not the bill's duty
                    // org.
                    noResponSumWayText = ResManager.loadKDString("按部门权重汇总：非责任部门，%s %%", "EvalWithHelper_6", "data-rsa-business");
                }
                break;
            default:
                break;
            }
            //取出评估结果集合的对象集合，便于汇总
            DynamicObjectCollection ackEntry = evalAck.getDynamicObjectCollection("entryentity");
            QFilter numberFilter = new QFilter("number", "=", "rsa_evalack_BT_S");
            // The ack gets bill type rsa_evalack_BT_S, the same type judgeCreateEvalAck searches
            // for to detect an existing ack.
            DynamicObject billTypeDy = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id,number", new QFilter[]{numberFilter});
            evalAck.set("billtype", billTypeDy);
            List<CodeRuleInfo> allCodeRuleByEntity = CodeRuleHelper.getAllCodeRuleByEntity("rsa_evalwith");
            //遍历系统中维护的编号规则
            for (CodeRuleInfo codeRuleInfo : allCodeRuleByEntity) {
                // billno is taken only from the code rule with this fixed id; if no rule has it,
                // billno stays unset.
                if ("3JME+=5IQ6KU".equals(codeRuleInfo.getId())) {
                    String billNo = CodeRuleServiceHelper.getNumber(codeRuleInfo, evalAck);
                    evalAck.set("billno", billNo);
                }
            }
            //orgWeightMap，部门的权重列表，0代表责任部门，1代表非责任部门，当具体风险的部门更改为责任部门或非责任部门时，改变相应列表的个数
            Map<Long, List<Integer>> orgWeightMap = new HashMap<>(10);
            // For department weights, counts per risk the entries on the responsible side (index
            // 0) and on other departments (index 1); e.g. three bills listing risk 7, two with
            // e_dutyorg equal to the bill's dutyorg, give 7 → [2, 1], the divisors calculateWeight
            // uses.
            if (scoreSumWayEnum == ScoreSumWayEnum.ORG_WEIGHT){
                for (DynamicObject evalWithOfOrg : evalWithDynMap.values()) {
                    DynamicObjectCollection entryEntity = evalWithOfOrg.getDynamicObjectCollection("entryentity");
                    String dutyOrgId = evalWithOfOrg.getString("dutyorg");
                    for (DynamicObject entry : entryEntity) {
                        Long riskId = entry.getLong("e_risk.id");
                        int index = 0;
                        List<Integer> eRisk = orgWeightMap.get(riskId);
                        if (eRisk == null){
                            eRisk = new ArrayList<>(4);
                            eRisk.add(0, 0);
                            eRisk.add(1, 0);
                        }
                        // The bill's dutyorg and the entry's e_dutyorg are compared as strings; a
                        // mismatch counts the entry on the non-responsible side.
                        if (!dutyOrgId.equals(entry.getString("e_dutyorg"))) {
                            index = 1;
                        }
                        eRisk.set(index, eRisk.get(index) + 1);
                        // Storing back is needed when the list was just created; an existing list
                        // is already in the map.
                        orgWeightMap.put(riskId, eRisk);
                    }
                }
            }
            //关联方评估结果确认单员工个数，用于计算平均值
            int i = 0;
            // i is the current bill's position in iteration order; i == size - 1 marks the last
            // bill for averaging and for the finalisation below.
            for (DynamicObject value : evalWithDynMap.values()) {
                //关联方评估确认单责任部门
                Long dutyOrgId = value.getLong("dutyorg.id");
                DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
                //员工评估与权重的对照
                Long evalUserId = value.getLong("evaluser.id");

                //风险明细汇总
                for (DynamicObject entry : entryEntity) {
                    Long eDutyOrgId = entry.getLong("e_dutyorg.id");
                    boolean responsible = false;
                    // Here the duty orgs are compared by id; responsible picks both the weight key
                    // and the side count in calculateWeight.
                    if (dutyOrgId.equals(eDutyOrgId)) {
                        responsible = true;
                    }
                    Long riskId = entry.getLong("e_risk.id");
                    // The first bill that lists a risk creates its ack entry; later bills add to
                    // that same object.
                    DynamicObject ackDyn = ackEntryMap.computeIfAbsent(riskId, k -> new DynamicObject(ackEntry.getDynamicObjectType()));
                    //评分汇总时需要计算的字段
                    List<String> needCalculateFields = Arrays.asList("e_occscore", "e_resultscore");
                    // Scores are accumulated before the descriptive fields are copied, so
                    // e_riskname, e_riskdesc and e_dutyorg end up holding the values of the last
                    // bill that lists the risk.
                    calculateWeight(ackDyn, entry, scoreSumWayEnum, needCalculateFields, userWeightMap, evalUserId, evalWithDynMap.size(), i, responsible, orgWeightMap.get(riskId));
                    //风险名称
                    ackDyn.set("e_risk", riskId);
                    ackDyn.set("e_riskname", entry.get("e_riskname"));
                    ackDyn.set("e_riskdesc", entry.get("e_riskdesc"));
                    ackDyn.set("e_dutyorg", entry.get("e_dutyorg"));
                    // Finalisation runs while handling the last bill, and only for risks that bill
                    // lists: each score is rounded to one decimal and mapped to its description,
                    // and the pair selects the level; e.g. 3.46 → 3.5 and 2.04 → 2.0 give e_score
                    // 7.00.
                    if (i == evalWithDynMap.size() - 1) {
                        BigDecimal occScore = ackDyn.getBigDecimal("e_occscore");
                        occScore = occScore.setScale(1, RoundingMode.HALF_UP);
                        ackDyn.set("e_occscore", occScore);
                        // If no range row matches, the description stays unset and no level is
                        // looked up.
                        DynamicObject occDy = OccurPossibilityHelper.getSingle(occScore);
                        if (occDy != null) {
                            ackDyn.set("e_occdesc", occDy.getString("name"));
                        }
                        BigDecimal resultScore = ackDyn.getBigDecimal("e_resultscore");
                        resultScore = resultScore.setScale(1, RoundingMode.HALF_UP);
                        ackDyn.set("e_resultscore", resultScore);
                        DynamicObject resultDy = ResultEffectHelper.getSingle(resultScore);
                        if (resultDy != null) {
                            ackDyn.set("e_resultdesc", resultDy.getString("name"));
                        }
                        if (occDy != null && resultDy != null) {
                            // The risk level is looked up only when both the occurrence row and
                            // the result row were found.
                            DynamicObject riskLevelEvaDy = RiskLevelEvalCriteriaHelper.getSingle(occDy.getLong("id"), resultDy.getLong("id"));
                            if (riskLevelEvaDy != null) {
                                ackDyn.set("e_level", riskLevelEvaDy.get("risklevelid.id"));
                            }
                        }
                        ackDyn.set("e_score", occScore.multiply(resultScore).setScale(2, RoundingMode.HALF_UP));
                    }
                    ackEntryMap.put(riskId, ackDyn);
                    //确认单子单据体与风险明细单据体一一对应
                    DynamicObjectCollection subEntryEntity = ackDyn.getDynamicObjectCollection("subentryentity");
                    // Each evaluator's entry is copied into a sub-entry of the risk's ack entry,
                    // so the ack keeps every single opinion beside the merged score.
                    DynamicObject subEntry = new DynamicObject(subEntryEntity.getDynamicObjectType());
                    subEntry.set("se_evaluser", evalUserId);
                    subEntry.set("se_dutyorg", dutyOrgId);

                    subEntry.set("se_occscore", entry.get("e_occscore"));
                    subEntry.set("se_occdesc", entry.get("e_occdesc"));
                    subEntry.set("se_resultscore", entry.get("e_resultscore"));
                    subEntry.set("se_resultdesc", entry.get("e_resultdesc"));
                    subEntry.set("se_score", entry.get("e_score"));
                    subEntry.set("se_level", entry.get("e_level"));
                    if (userWeightMap != null && scoreSumWayEnum == ScoreSumWayEnum.PERSON_WEIGHT) {
                        // The evaluator's weight fills the pattern, e.g. "30" gives text ending in
                        // "30 %"; an evaluator missing from the map is formatted as "null".
                        subEntry.set("se_scoresumwaytext", String.format(scoreSumWayText, userWeightMap.get(evalUserId.toString())));
                    }else if(userWeightMap != null && scoreSumWayEnum == ScoreSumWayEnum.ORG_WEIGHT){
                        if (responsible){
                            // Responsible entries take the weight under key "1" with the first
                            // pattern; other entries take key "2" with the non-responsible
                            // pattern.
                            subEntry.set("se_scoresumwaytext", String.format(scoreSumWayText, userWeightMap.get("1")));
                        } else {
                            subEntry.set("se_scoresumwaytext", String.format(noResponSumWayText, userWeightMap.get("2")));
                        }
                    } else {
                        // Average and maximum store their fixed label; weighted sum ways whose
                        // weight JSON was missing store null.
                        subEntry.set("se_scoresumwaytext", scoreSumWayText);
                    }
                    subEntryEntity.add(subEntry);
                }
                i++;
            }
            // Entries are attached only after all bills are merged, in first-seen risk order.
            ackEntry.addAll(ackEntryMap.values());
        } else {
            // No status C bill for the evalno means no data to merge, so creation stops with an
            // error.
            throw new KDBizException(ResManager.loadKDString("系统异常，请再次提交评估结果。", "EvalWithHelper_7", "data-rsa-business"));
        }
        return evalAck;
    }

    /**
     * Adds one evaluator entry's value for each listed field into the running value on the ack
     * entry, where an unset value counts as zero; index and evaluatorCount mark the last bill for
     * averaging, and orgWeightList holds that risk's [responsible, other] counts.
     */
    private static void calculateWeight(DynamicObject ackEntry, DynamicObject withEntry, ScoreSumWayEnum scoreSumWay, List<String> needCalculateFields, Map<String, String> userWeightMap, Long evalUserId, int evaluatorCount,int index,boolean responsible, List<Integer> orgWeightList) {
        for (String field : needCalculateFields) {
            BigDecimal score = ackEntry.getBigDecimal(field) == null ? BigDecimal.ZERO : ackEntry.getBigDecimal(field);
            String weight = null;
            switch (scoreSumWay) {
            case PERSON_WEIGHT:
                if (userWeightMap != null && (weight = userWeightMap.get(evalUserId.toString())) != null) {
                    // The weight is a percentage reduced to two decimals, e.g. "30" → 0.30, so a
                    // score of 4 adds 1.20; an evaluator with no weight adds nothing.
                    BigDecimal divide = new BigDecimal(weight).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                    score = score.add(withEntry.getBigDecimal(field).multiply(divide));
                }
                break;
            case AVERAGE:
                // Every bill's value is summed and divided once, at the last bill, by the bill
                // count with four decimals; e.g. 3, 4 and 5 give 12 / 3 = 4.0000.
                score = score.add(withEntry.getBigDecimal(field));
                if (index == evaluatorCount - 1) {
                    score = score.divide(new BigDecimal(evaluatorCount), 4, RoundingMode.HALF_UP);
                }
                break;
            case MAXIMUM:
                // Keeps the larger of the running value and this entry's value, starting from
                // zero.
                if (score.compareTo(withEntry.getBigDecimal(field)) < 0) {
                    score = withEntry.getBigDecimal(field);
                }
                break;
            case ORG_WEIGHT:
                // personRatio is the number of entries on this entry's side for the risk; the
                // department weight applies only when this side has a weight and the other side
                // has at least one entry.
                int userIndex = responsible ? 0 : 1;
                int reverseIndex = responsible ? 1 : 0;
                int personRatio = orgWeightList.get(userIndex);
                if(userWeightMap != null  && (weight = userWeightMap.get(responsible ? "1" :"2")) != null
                        && orgWeightList.get(reverseIndex) != 0){
                    //拼装部门权重，配置针对每一个员工意见的百分比
                    BigDecimal divide = new BigDecimal(weight).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                    // Each side's weight is split evenly among its entries: responsible weight
                    // "60" with scores 4 and 2 adds 4×0.60/2 = 1.20 and 2×0.60/2 = 0.60, and
                    // weight "40" with one other score 5 adds 2.00, for 3.80 in all.
                    score = score.add(withEntry.getBigDecimal(field).multiply(divide).divide(new BigDecimal(personRatio), 2, RoundingMode.HALF_UP));
                } else{
                    // With only one side present, or no weight for this side, the result is a
                    // plain average of this side's entries, each share rounded to two decimals.
                    score = score.add(withEntry.getBigDecimal(field).divide(new BigDecimal(personRatio), 2, RoundingMode.HALF_UP));
                }
                break;
            default:
                break;
            }
            // Storing back after each field makes the next bill add onto this total.
            ackEntry.set(field, score);
        }
    }

    /**
     * 检查评估确认单，评估结果确认才能部门权重的分数
     * @param evalWithIdSet 评估结果集合
     * @return 风险评估结果确认单，部门权重未能正常赋值的
     */
    public static List<String> checkEvalEntry(Set<Object> evalWithIdSet){
        // Limits the query to the given ids that are rsa_riskeval_BT_S bills summed by department
        // weight; each row pairs the bill's dutyorg with one entry's e_dutyorg.
        QFilter idFilter = new QFilter("id", "in", evalWithIdSet);
        //按风险等级的评估单据
        QFilter evalBillTypeFilter = new QFilter("billtype.number", "=", "rsa_riskeval_BT_S");
        //按部门权重的单据
        QFilter scoreSumWayFilter = new QFilter("scoresumway", "=", ScoreSumWayEnum.ORG_WEIGHT.getCode());
        //从表的责任部门和主表的责任部门载入同一个数据集合
        try (DataSet evalDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "rsa_evalwith", "id,billno,dutyorg,entryentity.e_dutyorg",
                new QFilter[]{idFilter, evalBillTypeFilter, scoreSumWayFilter}, null)){
           // Rows are grouped per bill id and passed to RiskEvalEntryReduceGroupFunc; every row it
           // emits adds its billno, so the list is empty when it emits none, and both data sets
           // are closed on exit.
           try( DataSet resultDataSet = evalDataSet.groupBy(new String[]{"id"}).reduceGroup(new RiskEvalEntryReduceGroupFunc(evalDataSet.getRowMeta()))){
               List<String> billNoList = new ArrayList<>();
               for (Row row : resultDataSet) {
                   String billNo = row.getString("billno");
                   billNoList.add(billNo);
               }
               return billNoList;
           }
        }
    }

    /**
     * 确认单回退赋值
     */
    public static Tuple2<Boolean, String> evalWithRollBack(Map<String, String> returnDataMap) {
        // The update, delete and message step share one transaction, so a failure in any of them
        // undoes the reopened bills and the deletion together.
        try (TXHandle txHandle = TX.required("RSA_EvaLack_callBack")) {
            try {
                String pkId = returnDataMap.get("pkid");
                String callBackInfo = returnDataMap.get("callbackinfo");
                String evalUser = returnDataMap.get("evaluser");

                // pkid and callbackinfo must be present and evaluser non-empty; otherwise nothing
                // is written and FALSE with an empty message is returned.
                if (pkId != null && callBackInfo != null && !StringUtils.isEmpty(evalUser)) {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("rsa_evalwith");
                    // A non-numeric pkid throws here and ends up in the rollback branch below.
                    DynamicObject evalAck = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId), entityType);

                    if (evalAck == null) {
                        return new Tuple2<>(Boolean.FALSE, ResManager.loadKDString("需打回的单据在系统中不存在，可能已经被删除。", "EvalWithHelper_8", "data-rsa-business"));
                    }

                    // evaluser is parsed as a JSON list of user ids; only risk-evaluation bills of
                    // the ack's evalno by those evaluators are reopened.
                    DynamicObject[] evalWiths = BusinessDataServiceHelper.load(
                            "rsa_evalwith",
                            "id, callbackinfo, billstatus, processdate",
                            new QFilter[]{new QFilter("evalno", "=", evalAck.getString("evalno"))
                                    .and("billtype.number", "=", "rsa_riskeval_BT_S")
                                    .and("evaluser", "in", SerializationUtils.fromJsonString(evalUser, List.class))});
                    List<Object> evalWithIds = new ArrayList<>(evalWiths.length);
                    for (DynamicObject evalWith : evalWiths) {
                        evalWith.set("billstatus", "A");
                        // A callbackinfo of exactly one space is stored as two spaces; any other
                        // value is stored as given.
                        evalWith.set("callbackinfo", " ".equals(callBackInfo) ? "  " : callBackInfo);
                        evalWith.set("processdate", null);
                        evalWithIds.add(evalWith.get("id"));
                    }
//                      更改评估单状态
                    SaveServiceHelper.update(evalWiths);
//                  移除评估确认单
                    DeleteServiceHelper.delete(entityType, new Object[]{Long.parseLong(pkId)});
                    // Sent after the update and delete; an exception here still rolls both back.
                    MessageSendHelper.sendCallBackEvalMessage(evalWithIds);
                } else {
                    logger.info("[DATA-RSA] EvalWithHelper.evalWithRollBack data error :" + callBackInfo);
                    return new Tuple2<>(Boolean.FALSE, "");
                }
            } catch (Exception e) {
                // Marks the whole transaction for rollback before rethrowing as KDBizException
                // with the original message.
                txHandle.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // TRUE is reached only after the bills were reopened, the ack deleted and the message
        // sent.
        return new Tuple2<>(Boolean.TRUE, "");
    }


}
