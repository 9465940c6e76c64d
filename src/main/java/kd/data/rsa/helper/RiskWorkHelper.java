/*
 * Reads and updates rsa_riskwork records for risk closure. groupRiskWork aggregates work items per
 * risk into a map keyed by risk id. batchUpdateOverDue marks entries whose estimated completion
 * time has passed and saves only the changed records. The two methods share nothing but ALGO_KEY,
 * which names the data set query.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险闭环相关，工作事项数量，时效超期数量
 *
 */
public class RiskWorkHelper {
	
	private static final String ALGO_KEY = RiskWorkHelper.class.getName();
	
	private RiskWorkHelper() {
		
	}
	
	/**
	 * 以风险分组统计，工作事项数量，总损失金额
	 * @param riskIdList 风险ID列表
	 * @return 根据风险ID分组统计结果，key为风险ID，value为分组统计行
	 *	value=>riskid : 风险ID
	 *  value=>count : 工作事项数量
	 *  value=>lossamount : 总损失金额
	 */
	public static Map<Long,DynamicObject> groupRiskWork(List<Long> riskIdList){
	    QFilter riskFilter = new QFilter("riskid", "in", riskIdList); 
	    // Only bills whose status is C, D or E are counted.
	    QFilter billStatusFilter = new QFilter("billstatus", "in", new String[] {"C","D","E"}); 
	    try(DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, 
	    		"rsa_riskwork", 
	    		"id,riskid,lossamount", 
	    		new QFilter[] {riskFilter, billStatusFilter}, null)) {
	    	
	    	// Grouping yields one row per riskid with the row count and the summed lossamount;
	    	// both data sets are closed by try-with-resources.
	    	try(DataSet resultDataSet = dataSet.groupBy(new String[] { "riskid" }).count().sum("lossamount").finish()){
	    		DynamicObjectCollection dyCol = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
	    		// toMap would throw on a duplicate key, but grouping already guarantees one row
	    		// per riskid.
	    		return dyCol.stream().collect(Collectors.toMap(dy-> dy.getLong("riskid"), dy-> dy));	    		
	    	}
	    }	    
	}
	
	/**
	 * 批量更新风险事项时效类型
	 */
	public static void batchUpdateOverDue(){
		Date now = new Date();
		// Only works that have at least one entry whose overtime is not "1" are loaded.
		final List<Object> rsaRiskWorkIds = QueryServiceHelper.queryPrimaryKeys("rsa_riskwork", 
				new QFilter[] {new QFilter("entryentity.overtime", "!=", "1")}, null, -1);
		final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("rsa_riskwork");
	    DynamicObject[] riskWorkDynArray = BusinessDataServiceHelper.load(rsaRiskWorkIds.toArray(), dataEntityType);
	    List<DynamicObject> overTimeRiskWorks = new ArrayList<>(riskWorkDynArray.length);
	    for (DynamicObject dyn : riskWorkDynArray) {
	    	boolean isOverTime = false;
	        DynamicObjectCollection collection = dyn.getDynamicObjectCollection("entryentity");
	        for (DynamicObject entry : collection) {
	            Date estCompleteTime = entry.getDate("estcompletetime");
	            // A null estimated completion time never counts as overdue, and the comparison is
	            // strict.
	            if (estCompleteTime != null && now.after(estCompleteTime)) {
	                entry.set("overtime", "1");
	                isOverTime = true;
	            }
	        }
	        // Only works with a newly flagged entry are collected, so unchanged records are not
	        // rewritten.
	        if(isOverTime) {
	        	overTimeRiskWorks.add(dyn);
	        }  
	    }	   
	    if(!overTimeRiskWorks.isEmpty()) {
	    	BusinessDataWriter.save(dataEntityType, overTimeRiskWorks.toArray());
	    }
	}
	

}
