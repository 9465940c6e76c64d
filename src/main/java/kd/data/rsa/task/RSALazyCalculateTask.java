/*
 * Runs a batch of risk-item calculations and turns the returned index rows into risk events and
 * execution logs, reporting progress through the "RSA" app cache. The constructor preloads
 * risk-level names, the risks named by the DTOs and each financial index's precision. run() then
 * walks the DTOs in order: it asks FasindexHelper for a comparison calculation, pages through the
 * cached result set, matches each value against the level intervals and groups hits by
 * organization and period. In plain mode each group is saved at once through RiskLogHelper. In
 * risk-check mode riskCheck folds hits into one event per risk in riskDynMap, which is saved once
 * after all DTOs.
 */
package kd.data.rsa.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskNumericalUnitEnum;
import kd.data.rsa.enums.TimeTypeEnum;
import kd.data.rsa.external.FasindexHelper;
import kd.data.rsa.helper.CodeRuleHelper;
import kd.data.rsa.helper.RiskEventHelper;
import kd.data.rsa.helper.RiskLogHelper;
import kd.data.rsa.model.DimensionValue;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskCheckStatisticsDTO;
import kd.data.rsa.model.RiskEventModel;
import kd.data.rsa.utils.IntervalUtil;
import kd.data.rsa.utils.UnitConversionUtil;

/**
 * 风险延时扫描维度数据
 */

public class RSALazyCalculateTask implements Runnable {
    private final static Log logger = LogFactory.getLog(RSALazyCalculateTask.class);
    /**
     * Shared cache of the "RSA" app; run() writes the DTO total, success and failure counters, the
     * statistics JSON and any fatal error message here under keys ending in taskKey.
     */
    private final IAppCache cache = AppCache.get("RSA");
    /**
     * Prefix of the result column holding the plain index value; the column name is this prefix
     * followed by the DTO's fas number, read when valuetype is empty or "00".
     */
    private final String prefix_fas = "_index_";
    /**
     * Page size for reading the cached data set; reading stops after the first page with fewer
     * rows than this, so a result of exactly 1000 rows costs one extra empty read.
     */
    private final int stepCount = 1000;
    /**
     * Risk-level id to level name, built from every cached rsa_risklevel record; used to name
     * events in plain mode and passed to the final batch save.
     */
    private Map<Long,String> risklevelMap;
    private String taskKey;
    private List<RiskCalculateDTO> riskCalculateDTOS;
    /**
     * Set in the constructor only when the first DTO carries risk ids; it switches run() between
     * saving per org/period group and aggregating per risk through riskCheck.
     */
    private boolean isRiskCheck;
    /**
     * Risk records keyed by id, loaded only when at least one risk id was collected; otherwise
     * this stays null.
     */
    private Map<Object,DynamicObject> riskMap;
    /**
     * Financial-index id to decimal scale, capped at 10; an index without a precision has no
     * entry, and its values are not rounded. Null when no DTOs were given.
     */
    private Map<Long, Integer> fasIndexPrecisionMap;
    /**
     * Passed unchanged to every RiskLogHelper call.
     */
    private int type;


    /**
     * Builds the lookup maps that run() reads. The risk-list test inside the loop reads the first
     * DTO, so either every DTO's risk ids are collected and isRiskCheck is set, or none are. A
     * precision of "12" is stored as 10 and "2" as 2; a precision that is not an integer string
     * makes parseInt throw out of the constructor.
     */
    public RSALazyCalculateTask(String taskKey,List<RiskCalculateDTO> riskCalculateDTOS, int type){
        this.riskCalculateDTOS = riskCalculateDTOS;
        this.type = type;
        Map<Object,DynamicObject> riskLevels = BusinessDataServiceHelper.loadFromCache("rsa_risklevel",null);
        risklevelMap = new HashMap<>(riskLevels.size());
        riskLevels.forEach((k,v)-> risklevelMap.put(v.getLong("id"), v.getString("name")));
        this.taskKey = taskKey;
        if(riskCalculateDTOS != null && !riskCalculateDTOS.isEmpty()){
            fasIndexPrecisionMap = new HashMap<>(riskCalculateDTOS.size());
            Set<Long> riskIds = new HashSet<>(10);
            Set<Long> fasIds = new HashSet<>(10);
            for (RiskCalculateDTO dto : riskCalculateDTOS ){
                if(!riskCalculateDTOS.get(0).getRiskIdList().isEmpty()){
                    isRiskCheck = true;
                    riskIds.addAll(dto.getRiskIdList());
                }
                fasIds.add(dto.getFasIndexPk());
            }
            if(!riskIds.isEmpty()){
                riskMap =  BusinessDataServiceHelper.loadFromCache(riskIds.toArray(),"rsa_risk");
            }
            Map<Object,DynamicObject> fasMap =  BusinessDataServiceHelper.loadFromCache(fasIds.toArray(),"pa_fasindex");
            for(DynamicObject fasIndex : fasMap.values()){
                Object precision = fasIndex.get("precision");
                int scale = 0;
                if(precision != null){
                    scale = Integer.parseInt(String.valueOf(precision));
                    scale = Math.min(scale,10);
                    fasIndexPrecisionMap.put(fasIndex.getLong("id"),scale);
                }
            }
        }
    }

    /**
     * Folds one batch of matched events into riskDynMap, which keeps one aggregated event per risk
     * across all calls in a run. For each risk id only events whose org equals that risk's duty
     * org are used, so a risk with no duty org in the map matches nothing. The first matching
     * event for a risk becomes the header itself, gets the risk's settings and an emptied entry
     * list. Every matching event, that first one included, then adds one entry row.
     */
    private void riskCheck(List<RiskEventModel> riskEventDynList, Map<Long,DynamicObject> riskDynMap,RiskCalculateDTO riskCalculateDTO) {
        List<Long> riskIds = riskCalculateDTO.getRiskIdList();
        Map<Long,Long> riskDutyOrgMap = riskCalculateDTO.getRiskDutyOrgMap();

        for(Long riskId : riskIds){
            Long dutyOrgId = riskDutyOrgMap.get(riskId);
            DynamicObject riskEvent = riskDynMap.get(riskId);
            DynamicObjectCollection dynamicObjectCollection = null;
            for(RiskEventModel eventModel : riskEventDynList){
                DynamicObject dynamicObject = eventModel.toDynamicObject();
                Long orgId = dynamicObject.getLong("org_id");
                if(!orgId.equals(dutyOrgId)){
                    continue;
                }
                if(riskEvent == null){
                    riskEvent = dynamicObject;
                    riskEventSetValue(riskMap.get(riskId),riskEvent,riskCalculateDTO);
                    // Emptying the reused model's entry list means the header holds only the rows
                    // added below.
                    if(riskEvent.getDynamicObjectCollection("entryentity") != null){
                        riskEvent.getDynamicObjectCollection("entryentity").clear();
                    }
                    dynamicObjectCollection = riskEvent.getDynamicObjectCollection("entryentity");
                    riskDynMap.put(riskId,riskEvent);
                }
                // Each matched event overwrites the period field for its time type, so the header
                // ends with the period of the last matched event.
                if(TimeTypeEnum.BD_PERIOD.getCode().equals(eventModel.getTimeType())){
                    riskEvent.set("accountperiod",eventModel.getPeriodId());
                }else if(TimeTypeEnum.PA_ANALYSISPERIOD.getCode().equals(eventModel.getTimeType())){
                    riskEvent.set("analysisperiod",eventModel.getPeriodId());
                }
                // Needed when the header came from riskDynMap on an earlier call, because the
                // collection is fetched above only when a new header is created.
                if(dynamicObjectCollection == null){
                    dynamicObjectCollection = riskEvent.getDynamicObjectCollection("entryentity");
                }
                DynamicObject entry = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                entrySetValue(dynamicObject,entry,riskCalculateDTO);
                dynamicObjectCollection.add(entry);
            }
        }
    }

    /**
     * Copies the risk's settings onto an event header and returns it, or returns null with no
     * change when either argument is null. The user list is replaced, not merged: it is cleared
     * and refilled with one row per notice user of the risk, carrying only the base-data id.
     * BD_PERIOD fills accountperiod from period_id, and any other time type fills analysisperiod.
     */
    private DynamicObject riskEventSetValue(DynamicObject risk, DynamicObject riskEvent, RiskCalculateDTO riskCalculateDTO) {
        if ( riskEvent != null && risk !=null){
            DynamicObjectCollection userCollections = riskEvent.getDynamicObjectCollection("user");
            MulBasedataDynamicObjectCollection noticeUser = (MulBasedataDynamicObjectCollection) risk.get("alternoticeuser");
            userCollections.clear();
            for(DynamicObject dyn : noticeUser){
                DynamicObject user = new DynamicObject(userCollections.getDynamicObjectType());
                user.set("fbasedataid_id",dyn.get("fbasedataid_id"));
                userCollections.add(user);
            }

            riskEvent.set("user",userCollections);
            riskEvent.set("risk", risk.get("id"));
            riskEvent.set("upper", '0');
            if (riskCalculateDTO.getTimeTypeEnum() == TimeTypeEnum.BD_PERIOD){
                riskEvent.set("accountperiod",riskEvent.get("period_id"));
            }else {
                riskEvent.set("analysisperiod",riskEvent.get("period_id"));
            }
            riskEvent.set("riskitem",0);
            riskEvent.set("dutyuser",risk.get("dutyuser"));
            return riskEvent;
        }else {
            return null;
        }
    }

    /**
     * Fills one entry row from an event and the DTO and returns it, or returns null when either is
     * null. An other-dimension tag on the event is parsed as a JSON list of dimension id/value
     * pairs and resolved to display names. Types "1" and "4" with a source entity look the value
     * up as an id in that entity, "2" reads assistant data, "6" matches the value against the
     * dimension's enum entries, and any other type shows the raw value. A lookup that finds
     * nothing shows a single space.
     */
    private DynamicObject entrySetValue(DynamicObject riskEvent,DynamicObject entry,RiskCalculateDTO riskCalculateDTO){
        if (riskEvent != null && entry != null){
            entry.set("riskriskitem",riskCalculateDTO.getRiskItem().get("id"));
            entry.set("displayfasindex",riskEvent.get("fasindex_id"));
            entry.set("displayperiod",riskCalculateDTO.getPeriodName());
            entry.set("timetypeentry",riskCalculateDTO.getTimeTypeEnum().getCode());
            entry.set("displayvalue",riskEvent.get("value"));
            entry.set("unit",riskEvent.get("numericalunit"));
            entry.set("displayrang",riskEvent.get("rang"));
            entry.set("earlywarnlevel",riskEvent.get("risklevel_id"));
            entry.set("riskinfluence",riskEvent.get("influence"));

            String otherDimensionTag = riskEvent.getString("otherdimensionvalue_tag");
            if(!StringUtils.isEmpty(otherDimensionTag)){
                StringBuilder otherDimensionSb = new StringBuilder();
                List<Long> dimensionIds = new ArrayList<>(10);
                List<DimensionValue> otherDimensions = JSON.parseObject(otherDimensionTag, new TypeReference<List<DimensionValue>>() {});
                // Insertion follows the iteration order of the loaded dimension records, not the
                // order in the tag.
                Map<String,String> entryOtherDimensionMap = new LinkedHashMap<>(otherDimensions.size());
                for(DimensionValue dimension : otherDimensions){
                    dimensionIds.add(Long.valueOf(dimension.getDimensionId()));
                }
                Map<Object,DynamicObject> paDimension = BusinessDataServiceHelper.loadFromCache(dimensionIds.toArray(),"pa_dimension");
                for(DynamicObject value : paDimension.values()){
                    String dimensionType = value.getString("dimensiontype");
                    // Finds this dimension's position in the tag so its value can be read; when a
                    // dimension id repeats, the first position is used.
                    int index = dimensionIds.indexOf(value.getLong("id"));
                    if (("1".equals(dimensionType) || "4".equals(dimensionType)) && StringUtils.isNotEmpty(value.getString("dimensionsource.number")) ){
                        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(value.getString("dimensionsource.number"), "name", new QFilter[]{new QFilter("id", "=", otherDimensions.get(index).getValue())});
                        String dynName = (dynObj == null) ? " " : dynObj.getString("name");
                        otherDimensionSb.append(value.getString("name")).append(":").append(dynName).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"),dynName);
                    }else if ("2".equals(dimensionType)){
                        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", "name", new QFilter[]{new QFilter("id", "=", otherDimensions.get(index).getValue())});
                        String dynName = (dynObj == null) ? " " : dynObj.getString("name");
                        otherDimensionSb.append(value.getString("name")).append(":").append(dynName).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"),dynName);
                    }else if ("6".equals(dimensionType)){
                        DynamicObjectCollection enums = value.getDynamicObjectCollection("entryentityenums");
                        for(DynamicObject anEnum : enums){
                            // When no enum value matches, nothing is written, so that dimension is
                            // absent from both the text and the map.
                            if(otherDimensions.get(index).getValue() != null && otherDimensions.get(index).getValue().toString().equals(anEnum.get("value"))){
                                otherDimensionSb.append(value.getString("name")).append(":").append(anEnum.getString("title")).append("; ");
                                entryOtherDimensionMap.put(value.getString("name"),anEnum.getString("title"));
                            }
                        }
                    }else {
                        // A missing value prints as "null" in the text, while the map stores a
                        // single space for it.
                        otherDimensionSb.append(value.getString("name")).append(":").append(otherDimensions.get(index).getValue()).append("; ");
                        entryOtherDimensionMap.put(value.getString("name"),otherDimensions.get(index).getValue() == null ? " " : otherDimensions.get(index).getValue().toString());
                    }
                }
                // The full mapping is kept as JSON, but the display text is cut to 50 characters;
                // three pairs of 20 characters each give 60, and the last 10 are dropped.
                entry.set("otherdimension_tag",SerializationUtils.toJsonString(entryOtherDimensionMap));
                entry.set("otherdimension",otherDimensionSb.substring(0,Math.min(otherDimensionSb.length(),50)));
            }

            return entry;
        }else {
            return null;
        }
    }

    /**
     * Processes every DTO in list order and records each outcome. An exception escaping the loop
     * is caught at the end, logged and stored as the task's error message, and the statistics key
     * is then not written.
     */
    @Override
    public void run() {
        try {
            // Today's date as yyyyMMdd, used in generated event names and passed to the final
            // batch save.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String field = sdf.format(new Date());
            //是否未配置编码规则
            boolean noCodeRule = false;
            // When risk events have no code rule, every save is told so through noCodeRule.
            List<CodeRuleInfo> codeRuleInfoList = CodeRuleHelper.getAllCodeRuleByEntity("rsa_riskevent");
            if (codeRuleInfoList.isEmpty()) {
                noCodeRule = true;
            }
            // Calendar.MONTH is zero-based, so in March the key ends in 2; the entry under this
            // month's key is removed before the run starts.
            String keyString = "rsa_riskStatisticsDto_"+Calendar.getInstance().get(Calendar.MONTH);
            AppCache.get("RSA").remove(keyString);
            int countRisk = 0;
            int failCountRisk = 0;
            Set<Long> errorRiskId = new HashSet<>(10);
            Set<Long> riskIdSet = new HashSet<>(10);
            // One aggregated event per risk id, filled by riskCheck across all DTOs and saved once
            // at the end.
            Map<Long,DynamicObject> riskDynMap = new HashMap<>(64);
            // Total rows read per risk, keyed by the first risk id of each DTO.
            Map<Long, Integer> riskScanCountMap = new HashMap<>(riskMap != null ? riskMap.size() :10);
            logger.info("[DATA-RSA] RiskCaculateDTOs count："+riskCalculateDTOS.size());
            RiskCheckStatisticsDTO statisticsDTO = new RiskCheckStatisticsDTO(riskCalculateDTOS.size());
            // The number of DTOs is stored first; the success and failure counters written later
            // count up toward it.
            cache.put("prefix_rsa_riskitem_count"+taskKey,riskCalculateDTOS.size());
            //逐条承接调度
            for (RiskCalculateDTO risk : riskCalculateDTOS ){
                Map<Long,Long> riskDutyOrgMap = risk.getRiskDutyOrgMap();
                riskIdSet.addAll(risk.getRiskIdList());
                // Copy of the DTO's org ids. Orgs that produce at least one interval hit are
                // removed, so the closing execution log receives only orgs with no hit.
                List<Object> executeOrgIds = new ArrayList<>(Arrays.asList(risk.getOrgIds()));
                // Read offset into the cached data set, advanced by stepCount per page and
                // starting at 0 for each DTO.
                int i = 0;
                DynamicObject riskItem = risk.getRiskItem();
                String timeType = risk.getTimeTypeEnum().getCode();
                long riskItemId = riskItem.getLong("id");
                //风险级别区间
                Map<String, ThreeTuple<Long,String,String>> intervalLevelMap = risk.getIntervalLevelMap();
                Map<String, Object> stringObjectMap = null;
                String valuetype = riskItem.getString("valuetype");
                Map<String, Object> comparison = new HashMap<>(1);
                // An empty valuetype is sent as comparison type "00", the same case that reads the
                // plain index column below.
                comparison.put("comparisonType",StringUtils.isEmpty(valuetype) ? "00" : valuetype);
                try {
                    // A thrown exception and a non-success result are handled alike. Both mark the
                    // item and its risks failed in the statistics and write one error log per risk
                    // id in risk-check mode, or a single log with risk id 0 otherwise. Both then
                    // raise the failure counter and add the risk ids to errorRiskId.
                    stringObjectMap = FasindexHelper.commitComparisonCalculate(risk.getFasIndexPk(), risk.getParams(), comparison);
                }catch (Exception e){
                    statisticsDTO.addRiskItemId(risk.getOrgIds(),timeType,riskItem.getLong("id"),false);
                    statisticsDTO.addRiskId(risk.getOrgIds(),timeType,risk.getRiskIdList(),false,riskDutyOrgMap);
                    logger.error("[DATA-RSA] Execute RSALazyCalculateTask fasIndexService fail:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
                    statisticsDTO.addFailRiskItem();
                    if(isRiskCheck){
                        for(Long riskId : risk.getRiskIdList()){
                            RiskLogHelper.saveRiskExeLog(taskKey,timeType, Arrays.asList(risk.getOrgIds()),risk.getPeriodId(),riskItemId,e.getMessage() == null ? "fasIndexService Error!" : "fasIndexService Error:"+e.getMessage(),true,statisticsDTO,type,riskId);
                        }
                    }else {
                        RiskLogHelper.saveRiskExeLog(taskKey,timeType,Arrays.asList(risk.getOrgIds()),risk.getPeriodId(),riskItemId,e.getMessage() == null ? "fasIndexService Error!" : "fasIndexService Error:"+e.getMessage(),true,statisticsDTO,type,0L);
                    }
                    cache.put("prefix_rsa_cache_fail"+taskKey,++failCountRisk);
                    errorRiskId.addAll(risk.getRiskIdList());
                    // Moves to the next DTO; the non-success path below reaches the same point by
                    // falling past its else branch.
                    continue;
                }

                Long orgIdCache = null;
                Long periodIdCache = null;
                List<RiskEventModel> riskEventDynList = new ArrayList<>(10);
                // Only a non-empty result whose code is "success" counts as a calculation that
                // ran.
                if(stringObjectMap ==null || stringObjectMap.isEmpty() || !("success".equals(stringObjectMap.get("code")))) {
                    statisticsDTO.addRiskId(risk.getOrgIds(), timeType, risk.getRiskIdList(), false, riskDutyOrgMap);
                    statisticsDTO.addRiskItemId(risk.getOrgIds(), timeType, riskItem.getLong("id"), false);
                    //逐条承接风险项失败
                    statisticsDTO.addFailRiskItem();
                    if (isRiskCheck) {
                        for (Long riskId : risk.getRiskIdList()) {
                            RiskLogHelper.saveRiskExeLog(taskKey, timeType,Arrays.asList(risk.getOrgIds()), risk.getPeriodId(), riskItemId, "CalculateResult isEmpty",true,statisticsDTO,type,riskId);
                        }
                    } else {
                        RiskLogHelper.saveRiskExeLog(taskKey, timeType,Arrays.asList(risk.getOrgIds()), risk.getPeriodId(), riskItemId, "CalculateResult isEmpty",true,statisticsDTO,type,0L);
                    }
                    cache.put("prefix_rsa_cache_fail"+taskKey,++failCountRisk);
                    errorRiskId.addAll(risk.getRiskIdList());

                } else {
                    statisticsDTO.addRiskItemId(risk.getOrgIds(), timeType, riskItem.getLong("id"), true);
                    statisticsDTO.addRiskId(risk.getOrgIds(), timeType, risk.getRiskIdList(), true, riskDutyOrgMap);
                    //fasService 拿到缓存数据
                    if(stringObjectMap.get("cacheId") != null && StringUtils.isNotEmpty(stringObjectMap.get("cacheId").toString())){
                        // One timestamp shared by every event built from this result set.
                        Date checkDate = new Date();
                        CachedDataSet cacheDataSet = Algo.getCacheDataSet(stringObjectMap.get("cacheId").toString());
                        // j counts rows read across all pages of this DTO, and scanCount counts
                        // rows in the current org/period group.
                        int j =0;
                        int scanCount = 0;
                        do{
                            //分步拿缓存数据
                            Iterator<Row> iterator = cacheDataSet.iterator(i,stepCount);
                            i+=stepCount;
                            while (iterator.hasNext()){
                                j++;
                                Row next = iterator.next();
                                // Org and period ids are read from the columns whose names the DTO
                                // supplies.
                                Long orgId = next.getLong(risk.getOrgNumber());
                                Long periodId = next.getLong(risk.getPeriodNumber());
                                Object value;
                                if(StringUtils.isEmpty(valuetype) || "00".equals(valuetype)){
                                    value = next.get(prefix_fas+risk.getFasNumber());
                                }else {
                                    // Non-default comparison types read the column named "_c", the
                                    // type code and "_".
                                    value = next.get("_c"+valuetype+"_");
                                }
                                StringBuilder resultSb = new StringBuilder("[DATA-RSA] CalculateTaskResult: ");
                                // The cast assumes rows of the cached data set are
                                // PersistedArrayRow; each row's every field is logged, with null
                                // shown as "null".
                                PersistedArrayRow persistedArrayRow = (PersistedArrayRow)next;
                                Field[] fields = persistedArrayRow.getRowMeta().getFields();
                                for (Field field1 : fields){
                                    if(next.get(field1.toString()) == null){
                                        resultSb.append(field1).append(": ").append("null").append("; ");
                                    }else{
                                        resultSb.append(field1).append(": ").append(next.get(field1.toString())).append("; ");
                                    }
                                }
                                logger.info(resultSb.toString());
                                // The first row seeds the group's org/period pair.
                                if(j == 1){
                                    orgIdCache = orgId;
                                    periodIdCache = periodId;
                                }
                                // 扫描后组织或期间改变，执行扫描结果的保存
                                if ((orgIdCache != null && !orgIdCache.equals(orgId))
                                        || (periodIdCache != null && !periodIdCache.equals(periodId))) {
                                    if (isRiskCheck){
                                        riskCheck(riskEventDynList, riskDynMap, risk);
                                        riskEventDynList.clear();
                                    }else{
                                        RiskLogHelper.saveRiskExeLogAndEvent(taskKey, timeType, orgIdCache,periodIdCache, risk,statisticsDTO,riskEventDynList,scanCount,type,noCodeRule);
                                        orgIdCache = orgId;
                                        periodIdCache = periodId;
                                    }
                                    // Reset before this row is counted, so the row opens the new
                                    // group's count.
                                    scanCount = 0;
                                }
                                scanCount++;
                                // Rows with no value still count toward scanCount but produce no
                                // event.
                                if (value == null){
                                    continue;
                                }
                                //风险值结果模型
                                BigDecimal riskEventValue;
                                if(value instanceof BigDecimal){
                                    riskEventValue = (BigDecimal) value;
                                }else {
                                    riskEventValue =  new BigDecimal(value.toString());
                                }
                                // The original value is kept for the interval tests because
                                // riskEventValue is rounded and converted inside the loop; later
                                // intervals are still tested against the unrounded number.
                                BigDecimal compareDecimal = riskEventValue;
                                // Every interval whose expression holds the value adds an event,
                                // so overlapping intervals give more than one event for a row.
                                for(Map.Entry<String, ThreeTuple<Long,String,String>> interval : intervalLevelMap.entrySet()){
                                    if (IntervalUtil.isInTheInterval(compareDecimal.toPlainString(),interval.getKey())){
                                        // orgId is a Long, so this is List.remove(Object),
                                        // removing the first equal org id rather than an element
                                        // at an index.
                                        executeOrgIds.remove(orgId);
                                        Map<String,Long> otherDimensionMap = risk.getOtherDimensionMap();
                                        List<DimensionValue> otherDimension = new ArrayList<>(otherDimensionMap.size());
                                        for (Map.Entry<String,Long> dim : otherDimensionMap.entrySet()){
                                            // Each other dimension pairs its configured dimension
                                            // id with this row's value in the mapped column.
                                            otherDimension.add(new DimensionValue(dim.getValue(),next.get(dim.getKey())));
                                        }
                                        String riskEventName = "";
                                        if (!isRiskCheck){
                                            // The level name comes from the interval's first item,
                                            // used as a key into risklevelMap.
                                            riskEventName = RiskEventHelper.genRiskEventName(riskItem.getString("name"),risklevelMap.get(interval.getValue().item1),field);
                                        }
                                        ThreeTuple<Long, String, String> intervalValue = interval.getValue();
                                        Integer scale = fasIndexPrecisionMap.get(risk.getFasIndexPk());
                                        if (fasIndexPrecisionMap != null && scale != null){
                                            // With scale 2, a value of 2.675 becomes 2.68 under
                                            // HALF_UP; when the index has no scale entry, the
                                            // value is left as is.
                                            riskEventValue = riskEventValue.setScale(scale, RoundingMode.HALF_UP);
                                        }
                                        String numericalunit = riskItem.getString("numericalunit");
                                        if(StringUtils.isNotEmpty(numericalunit) && !"0".equals(numericalunit)){
                                            // Any unit other than empty or "0" is converted using
                                            // the index scale, or 0 when the index has none.
                                            riskEventValue = UnitConversionUtil.conversion(riskEventValue, scale == null ? 0 : scale, RiskNumericalUnitEnum.getEnum(numericalunit));
                                        }
                                        RiskEventModel riskEvent = new RiskEventModel(null,riskEventName,orgId,periodId,checkDate, riskItemId,
                                                intervalValue.item1,intervalValue.item2,risk.getFasIndexPk(),riskEventValue,intervalValue.item3,otherDimension,timeType,numericalunit,0L,risk.getPeriodName());
                                        riskEvent.setRiskItem(risk.getRiskItem());
                                        riskEventDynList.add(riskEvent);
                                    }
                                }
                            }
                        }while (j!= 0 && j == i);
                        //保存最后一组扫描结果
                        if(!(orgIdCache == null || periodIdCache == null)){
                            if(isRiskCheck){
                                Long riskId = risk.getRiskIdList().get(0);
                                // Adds this DTO's total row count j to the first risk id's running
                                // total; 1200 and then 300 rows from two DTOs give 1500.
                                if(riskScanCountMap.get(riskId) == null){
                                    riskScanCountMap.put(riskId,j);
                                }else {
                                    riskScanCountMap.put(riskId,riskScanCountMap.get(riskId) + j);
                                }
                                riskCheck(riskEventDynList, riskDynMap, risk);
                                riskEventDynList.clear();
                            }else{
                                RiskLogHelper.saveRiskExeLogAndEvent(taskKey,timeType,orgIdCache, periodIdCache, risk,statisticsDTO,riskEventDynList,scanCount,type,noCodeRule);
                            }
                        }
                        logger.info("[DATA-RSA] RiskItemReturn count:" + j);
                        //循环结束后保存执行日志
                        if (isRiskCheck){
                            for(Long riskId : risk.getRiskIdList()){
                                RiskLogHelper.saveRiskExeLog(taskKey,timeType, executeOrgIds, risk.getPeriodId(), riskItemId, " ", false,statisticsDTO,type,riskId);
                            }
                        }else {
                            RiskLogHelper.saveRiskExeLog(taskKey,timeType, executeOrgIds, risk.getPeriodId(), riskItemId, " ", false,statisticsDTO,type,0L);
                        }
                        // Counts the DTO as processed.
                        cache.put("prefix_rsa_cache"+taskKey,++countRisk);
                    }else{
                        // With no cache id the item still counts as done, but no rows are scanned
                        // and no events are made.
                        if (isRiskCheck){
                            for(Long riskId : risk.getRiskIdList()){
                                RiskLogHelper.saveRiskExeLog(taskKey,timeType, executeOrgIds, risk.getPeriodId(), riskItemId, " ", false,statisticsDTO,type,riskId);
                            }
                        }else {
                            RiskLogHelper.saveRiskExeLog(taskKey,timeType, executeOrgIds, risk.getPeriodId(), riskItemId, " ", false,statisticsDTO,type,0L);
                        }
                        cache.put("prefix_rsa_cache"+taskKey,++countRisk);
                    }
                }
            }

            // A risk whose item failed in any DTO is dropped here, even when other DTOs already
            // built an event for it.
            for(Long errRiskId : errorRiskId){
                riskDynMap.remove(errRiskId);
            }

            // 保存风险执行风险预警日志
            if (!riskDynMap.isEmpty()) {
                // Aggregated risk-check events are saved in one call, with the per-risk row
                // totals.
                RiskLogHelper.saveRiskExeLogAndEvent(taskKey, riskDynMap, statisticsDTO, riskScanCountMap, type, noCodeRule, riskMap, risklevelMap, field);
            }

            // errorRiskId and riskIdSet are sets, so a risk named by several DTOs is counted once.
            statisticsDTO.setErrorRiskCount(errorRiskId.size());
            statisticsDTO.setRiskCount(riskIdSet.size());
            statisticsDTO.removeErrorRisk(errorRiskId);
            // Written last, so it appears only when the whole loop finished without an escaping
            // exception.
            this.cache.put("prefix_rsa_statistics_cache"+taskKey, JSONUtils.toString(statisticsDTO));
        }catch (Exception e){
            logger.error("[DATA-RSA] Execute RSALazyCalculateTask fail:"+ ExceptionUtils.getExceptionStackTraceMessage(e));
            // A null exception message is stored as "CalculateTask Error!".
            cache.put("prefix_rsa_cache_error"+taskKey,e.getMessage() == null ? "CalculateTask Error!" : e.getMessage());
        }
    }
}
