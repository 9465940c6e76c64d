/*
 * Carries the inputs of one risk calculation between steps: the index key, parameter map,
 * organisation, period and other-dimension data, the risk item and the list of risk ids. The
 * public full constructor hands the first nine values to the private one and then sets the rest.
 * The no-arg constructor leaves every field null except the two collections that have defaults.
 * After construction only the risk item can be replaced. Each getter returns the stored reference
 * itself, so changes made through a returned map, list or array show in this object.
 */
package kd.data.rsa.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.data.rsa.enums.TimeTypeEnum;

/**
 * 部分属性不需要设置设置检查记录、sql解析生成值时设置不需要
 * 风险项预警值时需要设置
 */
public class RiskCalculateDTO {

	private static final Log logger = LogFactory.getLog(RiskCalculateDTO.class);
	private Long fasIndexPk;

	private Map<Long, Object[]> params;

	private String orgNumber;

	private String periodNumber;

	private String fasNumber;

	private Map<String, ThreeTuple<Long, String, String>> intervalLevelMap;

	private DynamicObject riskItem;

	private Map<String, Long> otherDimensionMap;

	private Object[] orgIds;

	private Object periodId;

	private TimeTypeEnum timeTypeEnum;

	private String periodName;

	/**
	 * 检查时传递 传空理论指标与模型是否关联均可记录
	 */
	private List<Long> riskIdList = new ArrayList<>(0);

	/**
	 * Starts as an empty map, so a no-arg instance returns an empty map here rather than null. The
	 * full constructor replaces it with its argument as given, null included.
	 */
	private Map<Long, Long> riskDutyOrgMap = new HashMap<>(10);

	public RiskCalculateDTO(){

	}

	/**
	 * Sets only the first nine fields; code outside the class reaches it through the public full
	 * constructor.
	 */
	private RiskCalculateDTO(Long fasIndexPk, Map<Long, Object[]> params, String orgNumber, String periodNumber,
							 String fasNumber, Map<String, ThreeTuple<Long, String, String>> intervalLevelMap,
							 DynamicObject riskItem, Map<String, Long> otherDimensionMap,Object[] orgIds) {
		this.fasIndexPk = fasIndexPk;
		this.params = params;
		this.orgNumber = orgNumber;
		this.periodNumber = periodNumber;
		this.fasNumber = fasNumber;
		this.intervalLevelMap = intervalLevelMap;
		this.riskItem = riskItem;
		this.otherDimensionMap = otherDimensionMap;
		this.orgIds = orgIds;
	}


	public RiskCalculateDTO(Long fasIndexPk, Map<Long, Object[]> params, String orgNumber, String periodNumber,
							String fasNumber, Map<String, ThreeTuple<Long, String, String>> intervalLevelMap,
							DynamicObject riskItem, Map<String, Long> otherDimensionMap,Object[] orgIds,
							List<Long> riskIdList,Object periodId,TimeTypeEnum timeTypeEnum,String periodName,
							Map<Long, Long> riskDutyOrgMap) {
		this(fasIndexPk, params, orgNumber, periodNumber,
                fasNumber, intervalLevelMap, riskItem, otherDimensionMap,orgIds);
		// A null list becomes an empty one, so an instance built here never returns null from
		// getRiskIdList.
		this.riskIdList = riskIdList == null ? new ArrayList<>(0):riskIdList;
		this.periodId = periodId;
		this.timeTypeEnum = timeTypeEnum;
		this.periodName = periodName;
		this.riskDutyOrgMap = riskDutyOrgMap;
	}

	public Long getFasIndexPk() {
		return fasIndexPk;
	}

	public Map<Long, Object[]> getParams() {
		return params;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public String getPeriodNumber() {
		return periodNumber;
	}

	public String getFasNumber() {
		return fasNumber;
	}

	public Map<String, ThreeTuple<Long, String, String>> getIntervalLevelMap() {
		return intervalLevelMap;
	}

	public DynamicObject getRiskItem() {
		return riskItem;
	}

	public Map<String, Long> getOtherDimensionMap() {
		return otherDimensionMap;
	}

	public Object[] getOrgIds() {
		return orgIds;
	}

	public TimeTypeEnum getTimeTypeEnum() {
		return timeTypeEnum;
	}

	public List<Long> getRiskIdList() {
		return riskIdList;
	}

	public String getPeriodName() {
		return periodName;
	}

    public Object getPeriodId() {
        return periodId;
    }

    public Map<Long, Long> getRiskDutyOrgMap() {
        return riskDutyOrgMap;
    }

    /**
     * The only mutator; every other field stays as a constructor left it.
     */
    public void setRiskItem(DynamicObject riskItem) {
        this.riskItem = riskItem;
    }
}
