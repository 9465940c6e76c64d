/*
 * Turns a scan-plan record into the concrete IDs a risk scan works on. These are the organizations
 * to scan, the analysis and accounting periods matching the current date, and the risks or risk
 * items to check. parseScanParam reads the organizations first, because the risk and risk item
 * fallbacks filter by them. It then resolves each comma-separated period type through
 * getAnalysisPeriodQFilter or getAccountPeriodQFilter and a cached lookup. Last, it fills either
 * the risk ID set or the risk item ID set, depending on the scan object, and leaves anything it
 * cannot resolve null.
 */
package kd.data.rsa.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.data.rsa.enums.AnalysisPeriodEnum;
import kd.data.rsa.enums.PeriodTypeEnum;
import kd.data.rsa.enums.ScanObjectEnum;
import kd.data.rsa.utils.DateUtil;

/**
 * @Description：风险扫描参数实体类
 */
public class RiskScanDTO implements Serializable {

    private static final long serialVersionUID = 4267944382153102040L;

    private static final Log logger = LogFactory.getLog(RiskScanDTO.class);

    /**
     * 扫描组织集合
     */
    private Set<Long> scanOrgIdSet;

    /**
     * 扫描周期类型（逗号分隔）
     */
    private String periodTypeStr;

    /**
     * 分析周期
     */
    private Long analysisPeriodId;

    /**
     * 财务周期类型
     */
    private Long accountPeriodTypeId;

    /**
     * 财务期间
     */
    private Long accountPeriodId;

    /**
     * 扫描对象
     */
    private String scanObjectStr;

    /**
     * 风险编号集合
     */
    private Set<Long> riskIdSet;

    /**
     * 风险项目集合
     */
    private Set<Long> riskItemIdSet;

    /**
     * 根据扫描方案集合参数列表批量解析
     */
    public static List<RiskScanDTO> batchParseScanParam(Collection<DynamicObject> scanParamDyCollections) {
        // Produces one DTO per input record in iteration order. Every record runs its own queries,
        // and a KDBizException from any record stops the whole batch.
        return scanParamDyCollections.stream().map(RiskScanDTO::parseScanParam).collect(Collectors.toList());
    }

    /**
     * 根据扫描方案参数解析
     */
    public static RiskScanDTO parseScanParam(DynamicObject scanParamDynamicObject) {
        // 扫描组织集合
        Set<Long> orgIdSet = null;
        // An absent or empty scanorg collection leaves orgIdSet null rather than empty, which
        // later also skips the risk item fallback.
        DynamicObjectCollection scanOrgDyCol = scanParamDynamicObject.getDynamicObjectCollection("scanorg");
        if (scanOrgDyCol != null && !scanOrgDyCol.isEmpty()) {
            orgIdSet = scanOrgDyCol.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        }
        // 扫描周期
        String periodTypeStr = scanParamDynamicObject.getString("periodtype");
        Long analysisPeriodId = null;
        Long accountPeriodTypeId = null;
        Long accountPeriodId = null;
        // Each comma-separated token is handled on its own. If a type appears twice, a later
        // successful lookup overwrites the earlier ID, while a lookup that finds nothing keeps the
        // earlier value.
        if (StringUtils.isNotEmpty(periodTypeStr)) {
            String[] periodTypes = periodTypeStr.split(",");
            for (String periodType : periodTypes) {
                PeriodTypeEnum periodTypeEnum = PeriodTypeEnum.getPeriodTypeEnum(periodType);
                switch (periodTypeEnum) {
                    case ANALYSIS:
                        // 分析周期
                        QFilter analysisPeriodFilter = getAnalysisPeriodQFilter(scanParamDynamicObject);
                        // Only enabled, non-adjusting analysis periods match; the year, quarter
                        // and month filter built from the current date picks the period.
                        QFilter analysisAdjustFilter = new QFilter("isadjust", "=", "0");
                        QFilter analysisEnableFilter = new QFilter("enable", "=", "1");
                        // loadSingleFromCache yields one record, and when nothing comes back
                        // analysisPeriodId stays null.
                        DynamicObject analysisPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", new QFilter[]{analysisPeriodFilter, analysisEnableFilter, analysisAdjustFilter});
                        if (analysisPeriodDy != null) {
                            analysisPeriodId = analysisPeriodDy.getLong("id");
                        }
                        break;
                    case ACCOUNT:
                        // 财务周期
                        accountPeriodTypeId = scanParamDynamicObject.getLong("accountperiodtype.id");
                        QFilter accountPeriodTypeFilter = new QFilter("periodtype", "=", accountPeriodTypeId);
                        QFilter accountPeriodQFilter = getAccountPeriodQFilter(scanParamDynamicObject);
                        QFilter accountAdjustFilter = new QFilter("isadjustperiod", "=", "0");
                        DynamicObject accountPeriodDy = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[]{accountPeriodTypeFilter, accountPeriodQFilter, accountAdjustFilter});
                        if (accountPeriodDy != null) {
                            accountPeriodId = accountPeriodDy.getLong("id");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // 扫描对象
        String scanObjectStr = scanParamDynamicObject.getString("scanobject");
        Set<Long> riskIdSet = null;
        Set<Long> riskItemIdSet = null;
        // Only RISK and RISKITEM fill an ID set, and each fills just its own; any other scan
        // object leaves both sets null.
        ScanObjectEnum scanObjectEnum = ScanObjectEnum.getScanObjectEnum(scanObjectStr);
        switch (scanObjectEnum) {
            case RISK:
                String riskIds = scanParamDynamicObject.getString("riskids");
                // With no explicit risk IDs, every risk whose responsible organization is among
                // the scanned organizations and whose bill status is C is taken. An empty result
                // leaves riskIdSet null.
                if (StringUtils.isEmpty(riskIds)) {
                    // 单据状态已审核可用的
                    QFilter dutyOrgFilter = new QFilter("dutyorg", "in", orgIdSet);
                    QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
                    DynamicObjectCollection allRiskDyCol = QueryServiceHelper.query("rsa_risk", "id", new QFilter[]{dutyOrgFilter, billStatusFilter});
                    if (allRiskDyCol != null && !allRiskDyCol.isEmpty()) {
                        riskIdSet = allRiskDyCol.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                    }
                } else {
                    try {
                        // riskids holds a JSON array of numbers. For example, "[101,102,101]"
                        // parses to the set {101, 102}, with duplicates collapsed.
                        riskIdSet = JSON.parseObject(riskIds, new TypeReference<Set<Long>>() {
                        });
                    } catch (Exception e) {
                        // The parse error is logged with its stack trace and replaced by a
                        // localized business exception, so a bad plan stops parsing instead of
                        // scanning with no risks.
                        logger.error("[DATA-RSA] RiskScanDTO Json parse error!", e);
                        throw new KDBizException(ResManager.loadKDString("解析风险编号集合失败，请查看对应json数据。", "RiskScanDTO_0", "data-rsa-business"));
                    }
                }
                break;
            case RISKITEM:
                DynamicObjectCollection riskItemDyCol = scanParamDynamicObject.getDynamicObjectCollection("riskitem");
                // Explicitly chosen risk items take precedence, and the fallback query runs only
                // when none are chosen.
                if (riskItemDyCol != null && !riskItemDyCol.isEmpty()) {
                    riskItemIdSet = riskItemDyCol.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
                } else {
                    // Without scanned organizations there is no base-data scope to query, so
                    // riskItemIdSet stays null.
                    if (orgIdSet != null && !orgIdSet.isEmpty()) {
                        // 没有的话，取所有可用的风险项目
                        QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("rsa_riskitem", new ArrayList<>(orgIdSet), true);
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        Map<Object, DynamicObject> allRiskItemMap = BusinessDataServiceHelper.loadFromCache("rsa_riskitem", "id", new QFilter[]{riskItemFilter, enableFilter});
                        if (allRiskItemMap != null && !allRiskItemMap.isEmpty()) {
                            riskItemIdSet = allRiskItemMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Assembled only after every lookup finishes, so an exception above means no DTO is
        // returned at all.
        RiskScanDTO riskScanDTO = new RiskScanDTO();
        riskScanDTO.setScanOrgIdSet(orgIdSet);
        riskScanDTO.setPeriodTypeStr(periodTypeStr);
        riskScanDTO.setAnalysisPeriodId(analysisPeriodId);
        riskScanDTO.setAccountPeriodTypeId(accountPeriodTypeId);
        riskScanDTO.setAccountPeriodId(accountPeriodId);
        riskScanDTO.setScanObjectStr(scanObjectStr);
        riskScanDTO.setRiskIdSet(riskIdSet);
        riskScanDTO.setRiskItemIdSet(riskItemIdSet);
        return riskScanDTO;
    }

    /**
     * 获取分析周期查询条件
     */
    public static QFilter getAnalysisPeriodQFilter(DynamicObject scanParamDynamicObject) {
        // An empty analysisperiod setting yields a null filter rather than one built from zeroed
        // parts.
        String analysisPeriod = scanParamDynamicObject.getString("analysisperiod");
        if (StringUtils.isEmpty(analysisPeriod)) {
            return null;
        }
        // Parts a case does not set stay 0. A quarter period is therefore matched with month = 0,
        // and a year period with quarter = 0 and month = 0.
        int year = 0;
        int quarter = 0;
        int month = 0;
        // 获取当前系统时间
        Date curDate = DateUtil.getCurrentDate();
        AnalysisPeriodEnum analysisPeriodEnum = AnalysisPeriodEnum.getAnalysisPeriodEnum(analysisPeriod);
        switch (analysisPeriodEnum) {
            // The CUR_ and LAST_ cases differ only in which date feeds DateUtil. CUR_ cases use
            // the current date, and LAST_ cases use the date returned by getLastMonth,
            // getLastQuarter or getLastYear with a step of 1.
            case CUR_MONTH:
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                month = DateUtil.getMonth(curDate);
                break;
            case LAST_MONTH:
                Date lastMonthDate = DateUtil.getLastMonth(curDate, 1);
                year = DateUtil.getYear(lastMonthDate);
                quarter = DateUtil.getQuarter(lastMonthDate);
                month = DateUtil.getMonth(lastMonthDate);
                break;
            case CUR_QUARTER:
                year = DateUtil.getYear(curDate);
                quarter = DateUtil.getQuarter(curDate);
                break;
            case LAST_QUARTER:
                Date lastQuarterDate = DateUtil.getLastQuarter(curDate, 1);
                year = DateUtil.getYear(lastQuarterDate);
                quarter = DateUtil.getQuarter(lastQuarterDate);
                break;
            case CUR_YEAR:
                year = DateUtil.getYear(curDate);
                break;
            case LAST_YEAR:
                Date lastYearDate = DateUtil.getLastYear(curDate, 1);
                year = DateUtil.getYear(lastYearDate);
                break;
            // Any other constant leaves year, quarter and month at 0, so the filter asks for year
            // 0, quarter 0, month 0.
            default:
                break;
        }
        return new QFilter("year", "=", year).and("quarter", "=", quarter).and("month", "=", month);
    }

    /**
     * 获取财务周期期间查询条件
     *
     */
    public static QFilter getAccountPeriodQFilter(DynamicObject scanParamDynamicObject) {
        // accountperiodoffset must hold a whole number, which is passed to DateUtil.getLastMonth
        // as its step. A non-numeric value makes Integer.parseInt throw NumberFormatException, and
        // an empty value yields a null filter.
        String offSet = scanParamDynamicObject.getString("accountperiodoffset");
        if (StringUtils.isEmpty(offSet)) {
            return null;
        }
        Date curDate = DateUtil.getCurrentDate();
        Date lastMonthDate = DateUtil.getLastMonth(curDate, Integer.parseInt(offSet));
        // The derived month is matched against periodnumber, so accounting period numbers are
        // taken to equal calendar months.
        int year = DateUtil.getYear(lastMonthDate);
        int quarter = DateUtil.getQuarter(lastMonthDate);
        int month = DateUtil.getMonth(lastMonthDate);
        return new QFilter("periodyear", "=", year).and("periodquarter", "=", quarter).and("periodnumber", "=", month);
    }

    public Set<Long> getScanOrgIdSet() {
        return scanOrgIdSet;
    }

    public void setScanOrgIdSet(Set<Long> scanOrgIdSet) {
        this.scanOrgIdSet = scanOrgIdSet;
    }

    public String getPeriodTypeStr() {
        return periodTypeStr;
    }

    public void setPeriodTypeStr(String periodTypeStr) {
        this.periodTypeStr = periodTypeStr;
    }

    /**
     * Null when no ANALYSIS period type is configured or no matching enabled, non-adjusting period
     * exists.
     */
    public Long getAnalysisPeriodId() {
        return analysisPeriodId;
    }

    public void setAnalysisPeriodId(Long analysisPeriodId) {
        this.analysisPeriodId = analysisPeriodId;
    }

    public Long getAccountPeriodTypeId() {
        return accountPeriodTypeId;
    }

    public void setAccountPeriodTypeId(Long accountPeriodTypeId) {
        this.accountPeriodTypeId = accountPeriodTypeId;
    }

    /**
     * Null when no ACCOUNT period type is configured or no bd_period row matches the period type,
     * year, quarter and month.
     */
    public Long getAccountPeriodId() {
        return accountPeriodId;
    }

    public void setAccountPeriodId(Long accountPeriodId) {
        this.accountPeriodId = accountPeriodId;
    }

    public String getScanObjectStr() {
        return scanObjectStr;
    }

    public void setScanObjectStr(String scanObjectStr) {
        this.scanObjectStr = scanObjectStr;
    }

    /**
     * Filled only for the RISK scan object, either from the riskids JSON or from the organization
     * query; null otherwise.
     */
    public Set<Long> getRiskIdSet() {
        return riskIdSet;
    }

    public void setRiskIdSet(Set<Long> riskIdSet) {
        this.riskIdSet = riskIdSet;
    }

    /**
     * Filled only for the RISKITEM scan object, either from the chosen items or from the enabled
     * items of the scanned organizations.
     */
    public Set<Long> getRiskItemIdSet() {
        return riskItemIdSet;
    }

    public void setRiskItemIdSet(Set<Long> riskItemIdSet) {
        this.riskItemIdSet = riskItemIdSet;
    }
}
