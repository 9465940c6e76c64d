/*
 * Gathers the values of one risk event and turns them into a new rsa_riskevent record. The
 * constructor or setters fill the fields. toDynamicObject then copies them onto the header and
 * builds one user row per alert notice user of the risk item. It also adds a single entry row that
 * repeats the period name, value, range, unit, level and time type for display. A risk item must
 * be set before conversion, because its notice users and group are read from it.
 */
package kd.data.rsa.model;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//风险事件实体类
public class RiskEventModel {

	private String billno;

	private String name;

	private long orgId;

	private long periodId;

	private Date checkTime;

	private long riskItemId;

	private long riskLevelId;

	private String influence;

	private long fasindexId;

	private BigDecimal value;

	private String rang;

	/**
	 * Serialised to one JSON string in toDynamicObject rather than mapped field by field.
	 */
	private List<DimensionValue> otherDimension;
	
	private DynamicObject riskItem;

	private String timeType;

	private String numericalUnit;

	private long riskId;

    private String periodName;

	public RiskEventModel(){

	}

	/**
	 * The riskLevel argument is stored in riskLevelId.
	 */
	public RiskEventModel(String billno, String name, long orgId, long periodId, Date checkTime,
			long riskItemId, long riskLevel, String influence, long fasindexId,
			BigDecimal value, String rang, List<DimensionValue> otherDimension,
			String timeType, String numericalUnit, long riskId, String periodName) {
		this.billno = billno;
		this.name = name;
		this.orgId = orgId;
		this.periodId = periodId;
		this.checkTime = checkTime;
		this.riskItemId = riskItemId;
		this.riskLevelId = riskLevel;
		this.influence = influence;
		this.fasindexId = fasindexId;
		this.value = value;
		this.rang = rang;
		this.otherDimension = otherDimension;
		this.timeType = timeType;
		this.numericalUnit = numericalUnit;
		this.riskId = riskId;
		this.periodName = periodName;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public void setRiskItem(DynamicObject riskItem) {
		this.riskItem = riskItem;
	}

	public String getTimeType() {
		return timeType;
	}

	public long getPeriodId() {
		return periodId;
	}

	/**
	 * Each call creates a fresh record and saves nothing. The new event starts with status and
	 * send status 0 and upper set to 1.
	 */
	public DynamicObject toDynamicObject(){

		DynamicObject eventObj = BusinessDataServiceHelper.newDynamicObject("rsa_riskevent");
		eventObj.set("billno", this.billno);
		eventObj.set("name", this.name);
		eventObj.set("org_id", this.orgId);
		eventObj.set("period_id", this.periodId);
		eventObj.set("checktime", this.checkTime);
		eventObj.set("riskitem_id", this.riskItemId);
		eventObj.set("risklevel_id", this.riskLevelId);
		DynamicObjectCollection userCollections = eventObj.getDynamicObjectCollection("user");

         // 设置关联关系
        MulBasedataDynamicObjectCollection noticeUser = (MulBasedataDynamicObjectCollection)this.riskItem.get("alternoticeuser");
        // Each notice user becomes its own row carrying only the referenced user id, so the
        // event's user list copies the risk item's alert recipients at conversion time.
        for (DynamicObject dyn : noticeUser) {
            DynamicObject user = new DynamicObject(userCollections.getDynamicObjectType());
            user.set("fbasedataid_id", dyn.get("fbasedataid_id"));
            userCollections.add(user);
        }
		eventObj.set("user",userCollections);
		eventObj.set("influence",this.influence);
		eventObj.set("fasindex_id", this.fasindexId);
		eventObj.set("value",this.value);
		eventObj.set("rang",this.rang);
		eventObj.set("riskItem", this.riskItem);
		eventObj.set("status", '0');
		eventObj.set("sendstatus",'0');
		eventObj.set("numericalunit", this.numericalUnit);
		eventObj.set("risk",this.riskId);
		eventObj.set("riskgroup",this.riskItem.get("group"));

		eventObj.set("upper","1");

        // 其它维度赋值
		eventObj.set("timetype",this.timeType);
		// Other dimensions are written as a fastjson string only when present; with a null or
		// empty list the field keeps its default.
		if (otherDimension != null && !otherDimension.isEmpty()){
			String otherDimensionValue = JSON.toJSONString(otherDimension);
			eventObj.set("otherdimensionvalue_tag",otherDimensionValue);
		}
		//分录
        DynamicObjectCollection entryentity = eventObj.getDynamicObjectCollection("entryentity");
		// Exactly one entry row is added per event.
		DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
		entry.set("riskriskitem",this.riskItem);
		entry.set("displayfasindex", this.fasindexId);
		entry.set("displayperiod",this.periodName);
		entry.set("displayvalue", this.value);
		entry.set("unit", this.numericalUnit);
		entry.set("displayrang", this.rang);
		entry.set("earlywarnlevel",this.riskLevelId);
		entry.set("timetypeentry",this.timeType);
		entryentity.add(entry);
		eventObj.set("entryentity", entryentity);
		return eventObj;
	}

}
