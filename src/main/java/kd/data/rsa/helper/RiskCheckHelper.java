/*
 * Decides which risk items and risks an automatic scan may run for a set of organizations, and
 * builds the calculation parameters for each risk item. Visibility is checked per organization
 * with the platform's base-data filter plus an enabled flag. checkAvailableRiskItem intersects the
 * results across organizations, while validateRiskItem unions them. checkOrgFasPermission and
 * buildCalculateDTOs both rely on getRiskItemOrgMap, which keeps an organization for a risk item
 * only when both the item and the index it uses are enabled and visible to it.
 * checkOrgFasPermission also narrows the risk item id set held by the passed RiskScanDTO, so later
 * readers of that DTO see only enabled items.
 */
package kd.data.rsa.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskNumericalUnitEnum;
import kd.data.rsa.enums.TimeTypeEnum;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskScanDTO;
import kd.data.rsa.utils.UnitConversionUtil;

/**
 * Holds no state apart from the logger; every method is static and reads through the platform
 * query and cache helpers.
 */
public class RiskCheckHelper {

    private static final Log logger = LogFactory.getLog(RiskCheckHelper.class);

    /**
     * 检查可执行的风险启用事项
     *
     * @param orgSet 待检测组织 id 集
     * @return 可执行的风险事项 id
     */
    public static Set<Object> checkAvailableRiskItem(Set<Long> orgSet) {
        // Shared accumulator: getRiskItemIdList fills it for the first organization and intersects
        // it for each later one.
        Set<Object> entityIdRetainSet = new HashSet<>(16);
        // The enabled flag is compared as the character '1', and the same filter object is reused
        // for every organization.
        QFilter qFilter = new QFilter("enable", QCP.equals, '1');
        for (Long orgId : orgSet) {
            getRiskItemIdList(orgId, qFilter, entityIdRetainSet);
            // Stop as soon as the intersection is empty, because getRiskItemIdList treats an empty
            // set as not yet filled and would add the next organization's items back instead of
            // intersecting them.
            if (entityIdRetainSet.isEmpty()) {
                break;
            }
        }
        // This is also reached with an empty orgSet, which never enters the loop.
        if (entityIdRetainSet.isEmpty()) {
            logger.info("[DATA-RSA] AutoScan checkAvailable is empty");
        }
        return entityIdRetainSet;
    }

    /**
     * 检查可供定时任务执行的风险列表
     *
     * @param orgSet 待检测组织 id 集
     * @return 可供定时任务执行的风险 id
     */
    public static List<Object> checkAvailableRisk(Set<Long> orgSet) {
        // Lists by primary key only the risks in status C whose duty organization is in orgSet; no
        // further filtering happens here.
        QFilter qFilter = new QFilter("billstatus", QCP.equals, 'C');
        qFilter.and("dutyorg", QCP.in, orgSet);
        List<Object> riskIdRetainList = QueryServiceHelper.queryPrimaryKeys("rsa_risk", new QFilter[]{qFilter}, null, -1);
        if (riskIdRetainList.isEmpty()) {
            logger.info("[DATA-RSA] AutoScan checkAvailableRisk is empty");
        }

        return riskIdRetainList;
    }

    /**
     * Adds the enabled risk item ids visible to one organization into retainSet, or intersects the
     * set with them when it already holds ids. Example: org A sees {1,2,3} and org B sees {2,3,4},
     * so after both calls the set is {2,3}. A null DataSet leaves the set unchanged.
     */
    private static void getRiskItemIdList(Long orgId, QFilter baseFilter, Set<Object> retainSet) {
        // 将每个组织的查询结果取交集，而非并集。
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", orgId);
        // Try-with-resources closes the DataSet even when reading rows fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("RSARiskCheckFormPlugin.getRiskItemIdList", "rsa_riskitem", "id", new QFilter[]{baseFilter, orgFilter}, null)) {
            if (ds != null) {
                List<Long> currentEntityIdList = new ArrayList<>(16);
                while (ds.hasNext()) {
                    Row next = ds.next();
                    currentEntityIdList.add(next.getLong("id"));
                }
                // An empty set here means this is the first organization, since the caller stops
                // once an intersection becomes empty.
                if (retainSet.isEmpty())
                    retainSet.addAll(currentEntityIdList);
                else
                    retainSet.retainAll(currentEntityIdList);
            }
        } catch (Exception e) {
            // Any failure during the query or the row reading is rethrown with a localized
            // template that carries only the original message text; the original exception is not
            // attached as the cause.
            throw new KDBizException(String.format(ResManager.loadKDString("F7过滤异常：%s", "RiskCheckHelper_0", "data-rsa-business"), e.getMessage()));
        }
    }

    /**
     * 检查时间类型维度与指标所维度是否有适配的
     *
     * @param scanObject 扫描维度：1-风险，2-启用风险事项
     * @param timeTypeMul  时间类别
     * @param riskItemIds  启用事项 id 集
     * @param riskIdSet  风险 id 集
     * @return 时间类别是否有适配的，若多个事项，只要有一个不适配，也无法执行
     */
    public static boolean checkPeriodMatch(String scanObject, String timeTypeMul, Set<Long> riskItemIds, Set<Long> riskIdSet) {
        // [2,1]
        String[] timeTypes = timeTypeMul.substring(1, timeTypeMul.length() - 1).split(",");
        // 多选，直接通过
        if (timeTypes.length == 2)
            return true;
        // timeTypeMul is read as a bracketed list: for example '[1]' becomes {'1'}. With exactly
        // one type left, that type decides which period source is required.
        String timeType = timeTypes[0];

        // key: riskitemId, value: List<Dimensionid>
        Map<Long, List<Long>> riskItemMap = null;
        // Scan by risk item: only enabled items among riskItemIds count, and each one maps to the
        // ids of its default dimensions.
        if ("2".equals(scanObject)) {
            Map<Object, DynamicObject> riskItemDynMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem",
                    new QFilter[]{new QFilter("id", "in", riskItemIds).and("enable", "=", "1")});
            // No enabled item means nothing can run.
            if (riskItemDynMap.isEmpty())
                return false;
            riskItemMap = riskItemDynMap.values().stream()
                    .collect(Collectors.toMap(x -> x.getLong("id"),
                            x -> x.get("defaultdimension") == null ? null : ((MulBasedataDynamicObjectCollection) x.get("defaultdimension"))
                                    .stream().map(y -> y.getLong("fbasedataid_id")).collect(Collectors.toList())));
        } else if ("1".equals(scanObject)) {
            // 执行风险时的核验
            if (riskIdSet == null || riskIdSet.isEmpty()) {
                return false;
            }
            // Scan by risk: only the riskitem field is loaded, and the risk items referenced by
            // all the given risks are gathered into one set.
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "riskitem", new QFilter[]{new QFilter("id", QCP.in, riskIdSet)});
            Set<DynamicObject> riskItems = riskDynMap.values().stream()
                    .flatMap(x -> {
                        MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) x.get("riskitem");
                        return collection.stream();
                    })
                    .collect(Collectors.toSet());
            if (riskItems.isEmpty())
                return false;
            // An item referenced by several risks is kept once; the merge function keeps the first
            // dimension list.
            riskItemMap = riskItems.stream().collect(Collectors.toMap(x -> x.getLong("fbasedataid_id"),
                    x -> x.get("fbasedataid.defaultdimension") == null ? null : ((MulBasedataDynamicObjectCollection) x.get("fbasedataid.defaultdimension"))
                            .stream().map(y -> y.getLong("fbasedataid_id")).collect(Collectors.toList()), (o1, o2) -> o1));
        }
        Set<Long> dimensionIds = new HashSet<>();
        // Any other scanObject leaves the map null, which counts as no match.
        if (riskItemMap == null)
            return false;
        for (List<Long> value : riskItemMap.values()) {
            dimensionIds.addAll(value);
        }
        // Time type '1' requires the analysis period source; any other single value requires the
        // accounting period source.
        String timeTypeEntity = timeType.equals("1") ? TimeTypeEnum.PA_ANALYSISPERIOD.getCode() : TimeTypeEnum.BD_PERIOD.getCode();
        // Finds which of the collected dimensions come from the required period source.
        List<Object> timeTypeIds = QueryServiceHelper.queryPrimaryKeys("pa_dimension",
                new QFilter[]{new QFilter("id", "in", dimensionIds).and("dimensionsource", "=", timeTypeEntity)}, null, -1);
        // key: riskItemId
        Set<Long> notMatchItemIds = new HashSet<>(10);
        // Each item needs at least one such dimension among its defaults. Example: time type '1',
        // item 7 with dimensions [10,11] and item 8 with [12]; if only 11 comes from the analysis
        // period source, item 8 fails and the method returns false.
        for (Map.Entry<Long, List<Long>> entry : riskItemMap.entrySet()) {
            List<Long> value = entry.getValue();
            if (timeTypeIds.stream().noneMatch(value::contains))
                notMatchItemIds.add(entry.getKey());
        }
        if (!notMatchItemIds.isEmpty())
            logger.info("[DATA-RSA] AutoScan checkPeriodMatch error" + notMatchItemIds);
        // Returns true only when no item failed, so a single failing item blocks the whole scan.
        return notMatchItemIds.isEmpty();
    }


    /**
     * Checks that at least one enabled risk item in the scan has a scan organization where both
     * the item and its index are enabled and visible. As a side effect, it replaces the DTO's risk
     * item id set with the enabled items found.
     */
    public static boolean checkOrgFasPermission(RiskScanDTO riskScanDTO) {
        Map<Object, DynamicObject> riskItemMap = null;
        Set<Long> finalRiskItemIdSet = riskScanDTO.getRiskItemIdSet();
        String scanObject = riskScanDTO.getScanObjectStr();
        Set<Long> orgSet = riskScanDTO.getScanOrgIdSet();
        Set<Long> riskIdSet = riskScanDTO.getRiskIdSet();
        // Scan by risk ('1'): the risk item ids come from the given risks in status C instead of
        // from the DTO's own set.
        if ("1".equals(scanObject)) {
            // 执行风险时的核验
            if (riskIdSet == null || riskIdSet.isEmpty()) {
                logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskIdSet.isEmpty");
                return false;
            }

             Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "riskitem",
                    new QFilter[]{new QFilter("id", "in", riskIdSet).and("billstatus", "=", "C")});
            if (riskDynMap.isEmpty()) {
                logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskDynMap.isEmpty");
                return false;
            }
            // This overwrites only the local set; the DTO is updated further down from the enabled
            // items.
            finalRiskItemIdSet = riskDynMap.values().stream().flatMap(x -> {
                MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) x.get("riskitem");
                return collection.stream();
            }).map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toSet());

        }

        //风险事项映射指标集合
        if (finalRiskItemIdSet == null || finalRiskItemIdSet.isEmpty()) {
            logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : finalRiskItemIdSet.isEmpty");
            return false;
        }

        // Disabled items are dropped here, so the set written back below holds enabled ids only.
        riskItemMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem",
                new QFilter[]{new QFilter("id", QCP.in, finalRiskItemIdSet).and("enable", "=", "1")});
        // With no enabled item, the method returns before the DTO's set is touched.
        if (riskItemMap == null || riskItemMap.isEmpty()) {
            return false;
        }

        // Keys are converted to Long through their string form, so the DTO gets Long ids whatever
        // key type the cache returns.
        riskScanDTO.setRiskItemIdSet(riskItemMap.keySet().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet()));

        // This runs two cached loads per scan organization, so its cost grows with orgSet.
        Map<Object, List<Object>> riskItemOrgMap = getRiskItemOrgMap(riskItemMap, orgSet.toArray());

        if (riskItemOrgMap.isEmpty()) {
            logger.info("[DATA-RSA] AutoScan checkOrgFasPermission error : riskItemOrgMap.isEmpty");
            return false;
        }
        return true;
    }


    /**
     * @param riskItemIds   符合条件的风险事项IDS
     * @param orgIds        符合条件的核算组织
     * @param periodId      会计期间
     * @param analysisPeriodId  分析期间
     * @param riskMap   key:riskid; value:List<riskitemid>
     * @return 每个风险事项的计算参数
     */
    public static List<RiskCalculateDTO> buildCalculateDTOs(Object[] riskItemIds, Object[] orgIds, Object periodId, Object analysisPeriodId,
                                                            Map<Long, List<Long>> riskMap) {
        // Inverse of riskMap, mapping each risk item id to the risks that use it. Example: riskMap
        // {1: [7,8], 2: [8]} gives {7: [1], 8: [1,2]}.
        Map<Long, List<Long>> riskItemRiskMap = new HashMap<>(10);
        // key: riskId, value: dutyOrgId
        Map<Long, Long> riskDutyOrgMap;
        if (riskMap != null) {
            for (Map.Entry<Long, List<Long>> entry : riskMap.entrySet()) {
                for (Long riskItemId : entry.getValue()) {
                    if (riskItemRiskMap.get(riskItemId) == null)
                        riskItemRiskMap.put(riskItemId, new ArrayList<>(Collections.singletonList(entry.getKey())));
                    else
                        riskItemRiskMap.get(riskItemId).add(entry.getKey());
                }
            }
            // Only the id and duty organization are loaded for the risks in riskMap.
            Map<Object, DynamicObject> riskDynMap = BusinessDataServiceHelper.loadFromCache("rsa_risk", "id, dutyorg",  new QFilter[]{new QFilter("id", "in", riskMap.keySet())});
            riskDutyOrgMap = riskDynMap.values().stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("dutyorg.id")));
        } else {
            // Without riskMap there is no risk context: riskItemRiskMap stays empty, and every
            // item later uses all of its usable organizations.
            riskDutyOrgMap = new HashMap<>(10);
        }
        Map<Object, DynamicObject> riskItems = BusinessDataServiceHelper.loadFromCache(riskItemIds, "rsa_riskitem");
        // Only items with at least one organization that passes both the item check and the index
        // check are processed below.
        Map<Object, List<Object>> riskItemOrgMap = getRiskItemOrgMap(riskItems, orgIds);

        List<RiskCalculateDTO> riskCalculateDTOS = new ArrayList<>(riskItems.size());
        String periodName;
        if (periodId != null) {
            // Period names are looked up once and shared by all items; which one an item uses
            // depends on the period dimension it declares.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name", new QFilter[]{new QFilter("id", QCP.equals, periodId)});
            periodName = dynamicObject.getString("name");
        } else {
            periodName = null;
        }

        String analysisPeriodName;
        if (analysisPeriodId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", "name", new QFilter[]{new QFilter("id", QCP.equals, analysisPeriodId)});
            analysisPeriodName = dynamicObject.getString("name");
        } else {
            analysisPeriodName = null;
        }

        for (Map.Entry<Object, DynamicObject> entry : riskItems.entrySet()) {
            Object k = entry.getKey();
            DynamicObject v = entry.getValue();
            // An item without a usable organization produces no DTO.
            if (riskItemOrgMap.get(k) == null){
                continue;
            }
            List<Object> orgIdList = riskItemOrgMap.get(k);
            // Query parameters keyed by dimension id: the organizations for an organization
            // dimension, the single period id for a period dimension, and an empty array for any
            // other dimension.
            Map<Long, Object[]> params = new HashMap<>(10);
            TimeTypeEnum typeEnum = null;
            String orgNumber = null, periodNumber = null;
            // 解析核算维度
            DynamicObjectCollection defaultDims = v.getDynamicObjectCollection("defaultdimension");
            // 解析其余维度
            DynamicObjectCollection otherDims = v.getDynamicObjectCollection("otherdimension");
            Map<String, Long> otherDimensionMap = new HashMap<>(otherDims.size());
            for (DynamicObject defaultDim : defaultDims) {
                Long baseDataId = defaultDim.getLong("fbasedataid.id");
                // A dimension listed twice keeps the value from its first entry.
                if (params.containsKey(baseDataId))
                    continue;
                String sourceNumber = defaultDim.getString("fbasedataid.dimensionsource.number");
                // 组织维度
                if ("bos_org".equals(sourceNumber)) {
                    params.put(baseDataId, orgIdList.toArray());
                    orgNumber = defaultDim.getString("fbasedataid.number");
                }
                // 期间维度
                else if ("bd_period".equals(sourceNumber)) {
                    params.put(baseDataId, new Object[]{periodId});
                    periodNumber = defaultDim.getString("fbasedataid.number");
                    // If an item declares both period kinds, the later one in the list sets
                    // typeEnum and the reported period number.
                    typeEnum = TimeTypeEnum.BD_PERIOD;
                }
                else if ("pa_analysisperiod".equals(sourceNumber)) {
                    params.put(baseDataId, new Object[]{analysisPeriodId});
                    periodNumber = defaultDim.getString("fbasedataid.number");
                    typeEnum = TimeTypeEnum.PA_ANALYSISPERIOD;
                }
                //其余维度
                else {
                    // 暂时只处理组织期间维度
                    params.put(baseDataId, new Object[0]);
                }
            }
            // An item without any period dimension cannot be calculated and is skipped.
            if (typeEnum == null)
                continue;
            // Other dimensions get empty arrays in params, and otherDimensionMap keeps the first
            // id for each dimension number.
            for (DynamicObject otherDim : otherDims) {
                // 暂时只处理组织期间维度
                params.put(otherDim.getLong("fbasedataid.id"), new Object[0]);
                if (otherDimensionMap.containsKey(otherDim.getString("fbasedataid.number")))
                    continue;
                otherDimensionMap.put(otherDim.getString("fbasedataid.number"), otherDim.getLong("fbasedataid.id"));
            }

            boolean isNullUnit = false;
            String numericalunit = v.getString("numericalunit");
            // An empty unit or the NULL unit code means the range bounds are used as written.
            if (StringUtils.isEmpty(numericalunit) || RiskNumericalUnitEnum.NULL.getCode().equals(numericalunit)) {
                isNullUnit = true;
            }

            DynamicObjectCollection entryentity = v.getDynamicObjectCollection("entryentity");
            // Key: the range converted to the common unit. Value: the level id, the influence, and
            // the range as entered with its unit name.
            Map<String, ThreeTuple<Long, String, String>> intervalLevelMap = new HashMap<>(entryentity.size());
            StringBuilder conversionRangeSb;
            StringBuilder originalRangeSb;
            if (!entryentity.isEmpty()) {

                for (DynamicObject entity : entryentity) {
                    String start = entity.getString("start");
                    String end = entity.getString("end");
                    // 转换成统一单位，验证风险级别区间不重复
                    if ("-∞".equals(start)) {
                        conversionRangeSb = new StringBuilder("(");
                        originalRangeSb = new StringBuilder("(");
                    } else {
                        conversionRangeSb = new StringBuilder("[");
                        originalRangeSb = new StringBuilder("[");
                    }
                    if (isNullUnit || start.contains("∞")) {
                        conversionRangeSb.append(start);
                        originalRangeSb.append(start);
                    } else {
                        // With a unit, the bound used in the key is converted by
                        // UnitConversionUtil, while the display string keeps the entered value
                        // followed by the unit name.
                        conversionRangeSb.append(UnitConversionUtil.originalConversion(new BigDecimal(start), RiskNumericalUnitEnum.getEnum(numericalunit)));
                        originalRangeSb.append(start).append(RiskNumericalUnitEnum.getEnum(numericalunit).getName());
                    }
                    conversionRangeSb.append(", ");
                    originalRangeSb.append(", ");
                    if (isNullUnit || end.contains("∞")) {
                        conversionRangeSb.append(end);
                        originalRangeSb.append(end);
                    } else {
                        conversionRangeSb.append(UnitConversionUtil.originalConversion(new BigDecimal(end), RiskNumericalUnitEnum.getEnum(numericalunit)));
                        originalRangeSb.append(end).append(RiskNumericalUnitEnum.getEnum(numericalunit).getName());
                    }
                    conversionRangeSb.append(")");
                    originalRangeSb.append(")");

                    // Rows whose converted ranges are equal count as duplicates, and the first
                    // row's level wins.
                    if (intervalLevelMap.containsKey(conversionRangeSb.toString()))
                        continue;
                    intervalLevelMap.put(conversionRangeSb.toString(),
                            new ThreeTuple<>(entity.getLong("level.id"), entity.getString("influence"), originalRangeSb.toString()));
                }
            }

            //筛选相交组织
            Object[] checkOrgIdArray;
            // With risk context, the organizations checked are the duty organizations of the
            // item's risks that are also usable for the item. Example: risks 1 (duty org 100) and
            // 2 (duty org 200) use the item and its usable orgs are [100,300], which gives [100].
            if (!riskItemRiskMap.isEmpty()) {
                List<Long> riskIds = riskItemRiskMap.get(v.getLong("id"));
                List<Object> dutyOrgIds = new ArrayList<>(riskIds.size());
                for (Long riskId : riskIds) {
                    dutyOrgIds.add(riskDutyOrgMap.get(riskId));
                }
                dutyOrgIds.retainAll(orgIdList);
                checkOrgIdArray = dutyOrgIds.toArray();
            } else {
                checkOrgIdArray = orgIdList.toArray();
            }
            // The period id and name passed match typeEnum: accounting period values for
            // BD_PERIOD, analysis period values otherwise.
            riskCalculateDTOS.add(new RiskCalculateDTO(v.getLong("fasindex.id"), params, orgNumber, periodNumber,
                    v.getString("fasindex.number"), intervalLevelMap, v, otherDimensionMap, checkOrgIdArray,
                    riskItemRiskMap.isEmpty() ? null : riskItemRiskMap.get(v.getLong("id")),  typeEnum == TimeTypeEnum.BD_PERIOD ? periodId : analysisPeriodId, typeEnum,
                    typeEnum == TimeTypeEnum.BD_PERIOD ? periodName : analysisPeriodName, riskDutyOrgMap));
        }
        return riskCalculateDTOS;
    }

    /**
     * key: riskItemId, value: orgIds
     * @param riskItems key: risk_item values: riskitem dyn obj
     * @param orgIds hitted org ids
     * @return 风险事项与其可用组织的映射
     */
    public static Map<Object, List<Object>> getRiskItemOrgMap(Map<Object, DynamicObject> riskItems, Object[] orgIds) {
        Set<Object> riskItemSet = riskItems.keySet();
        // Groups risk item ids by the index they use, so an index enabled for an organization can
        // grant that organization to all of its items.
        Map<Object, List<Object>> fasIndexRiskItemMap = new HashMap<>(riskItems.size());
        for (Map.Entry<Object, DynamicObject> entry : riskItems.entrySet()) {
            Object fasIndexId = entry.getValue().get("fasindex.id");
            List<Object> list = fasIndexRiskItemMap.get(fasIndexId);
            if (list == null) {
                list = new ArrayList<>(10);
                list.add(entry.getKey());
                fasIndexRiskItemMap.put(fasIndexId, list);
            } else
                fasIndexRiskItemMap.get(fasIndexId).add(entry.getKey());
        }

        // key: riskItem, value: jurisdictionOrgId
        Map<Object, List<Object>> orgRiskParamsMap = new HashMap<>(riskItemSet.size());
        // key: riskItem, value: jurisdictionOrgId
        Map<Object, List<Object>> orgFasIndexParamsMap = new HashMap<>(riskItemSet.size());
        // Two lookups run for each organization: which of the given items it can use, and which of
        // their indexes it can use.
        for (Object orgId : orgIds) {
            // 组织下可用的风险事项
            QFilter riskDataFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", Long.valueOf(orgId.toString()));
            riskDataFilter.and(new QFilter("enable", QCP.equals, '1'));
            riskDataFilter.and(new QFilter("id", QCP.in, riskItemSet));
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem", riskDataFilter.toArray());
            for (Object riskItemId : dynamicObjectMap.keySet()) {
                if (orgRiskParamsMap.get(riskItemId) == null) {
                    List<Object> list = new ArrayList<>(orgIds.length);
                    list.add(orgId);
                    orgRiskParamsMap.put(riskItemId, list);
                } else {
                    orgRiskParamsMap.get(riskItemId).add(orgId);
                }
            }

            // 组织下可用的风险事项所依赖指标
            QFilter fasIndexDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_fasindex", Long.valueOf(orgId.toString()));
            fasIndexDataFilter.and(new QFilter("enable", QCP.equals, '1'));
            fasIndexDataFilter.and(new QFilter("id", QCP.in, fasIndexRiskItemMap.keySet()));
            Map<Object, DynamicObject> fasIndexMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex", fasIndexDataFilter.toArray());
            // Each visible index adds the organization to every item that uses it.
            for (Object fasIndexId : fasIndexMap.keySet()) {
                List<Object> riskItemIdList = fasIndexRiskItemMap.get(fasIndexId);
                for (Object riskItemId: riskItemIdList) {
                    if (orgFasIndexParamsMap.get(riskItemId) == null) {
                        List<Object> list = new ArrayList<>(orgIds.length);
                        list.add(orgId);
                        orgFasIndexParamsMap.put(riskItemId, list);
                    } else {
                        orgFasIndexParamsMap.get(riskItemId).add(orgId);
                    }
                }

            }
        }

        // Logging only: the number of organizations per item in both maps.
        StringBuilder sb = new StringBuilder("[DATA-RSA] orgRiskParamsMap value: ");
        logger.info("[DATA-RSA] OrgRiskParamsMap size:" + orgRiskParamsMap.size());
        for (Iterator<Map.Entry<Object, List<Object>>> iterator = orgRiskParamsMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, List<Object>> next = iterator.next();
            sb.append(next.getKey()).append(": size").append(next.getValue().size()).append(";  ");
        }
        logger.info(sb.toString());
        StringBuilder sb1 = new StringBuilder("[DATA-RSA] orgFasIndexParamsMap value:");
        logger.info("[DATA-RSA] OrgFasIndexParamsMap size:" + orgFasIndexParamsMap.size());
        for (Iterator<Map.Entry<Object, List<Object>>> iterator = orgFasIndexParamsMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, List<Object>> next = iterator.next();
            sb1.append(next.getKey()).append(": size").append(next.getValue().size()).append(";  ");
        }
        logger.info(sb1.toString());

        // An item is kept only when it appears in both maps, with the organizations common to both
        // lists. Example: item A uses index X, orgs 1 and 2 can use A, and only org 2 can use X,
        // which gives A → [2]. Items left with no common organization are dropped.
        Map<Object, List<Object>> orgParamsMap = new HashMap<>(riskItemSet.size());
        Set<Object> riskItemIds = new HashSet<>(orgFasIndexParamsMap.keySet());
        riskItemIds.retainAll(orgRiskParamsMap.keySet());
        for (Object riskItemId : riskItemIds) {
            List<Object> orgids = new ArrayList<>(orgFasIndexParamsMap.get(riskItemId));
            orgids.retainAll(orgRiskParamsMap.get(riskItemId));
            if (!orgids.isEmpty())
                orgParamsMap.put(riskItemId, orgids);
        }
        return orgParamsMap;
    }

    /**
     * Returns the given risk items that are enabled and visible to at least one of the
     * organizations. This is a union across organizations, unlike the intersection built by
     * checkAvailableRiskItem. Each organization costs one cached load.
     */
    public static Set<Object> validateRiskItem(Set<Object> riskItemSet, Object[] orgIds) {
        Set<Object> availableRiskItems = new HashSet<>(10);
        for (Object orgId : orgIds) {
            QFilter riskDataFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", Long.valueOf(orgId.toString()));
            riskDataFilter.and(new QFilter("enable", QCP.equals, '1'));
            riskDataFilter.and(new QFilter("id", QCP.in, riskItemSet));
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem", riskDataFilter.toArray());
            availableRiskItems.addAll(dynamicObjectMap.keySet());
        }
        return availableRiskItems;
    }

}
