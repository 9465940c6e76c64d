/*
 * Collects the results of a risk check run, keeping risk, risk item and risk event ids in sets
 * keyed by an organisation id and a time type joined with a hyphen, so repeated additions of one
 * id under a key count once. Success and failure are tracked in separate maps for risks and for
 * risk items, alongside a plain failure counter and a list of execution log ids. Only the sized
 * constructor creates the maps and the list, so the add methods need an instance built that way.
 * removeErrorRisk prunes failed risk ids from the success map.
 */
package kd.data.rsa.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RiskCheckStatisticsDTO implements Serializable {

    private static final long serialVersionUID = -3097710424066231781L;

	/**
	 * 检查失败的风险项
	 */
	private int failRiskItemCount;

	/**
	 * orgId-timeType 记录检查产生的风险事件id去重
	 */
	private Map<String, Set<Long>> riskEventCountMap;

	/**
	 * orgId-timeType 检查成功的风险项id去重
	 */
	private Map<String, Set<Long>> riskItemCountMap;

	private Map<String, Set<Long>> errorRiskItemMap;

	private Map<String, Set<Long>> riskCountMap;

	private Map<String, Set<Long>> errorRiskMap;

	/**
	 * 执行日志id，不做去重
	 */
	private List<Object> exeLogIds;

    /**
     * Changed only through setRiskCount; nothing here derives it from riskCountMap.
     */
    private int riskCount;

    private int errorRiskCount;

	public RiskCheckStatisticsDTO(){

	}

	/**
	 * mapSize is only the initial capacity for every map and the list; they still grow past it.
	 */
	public RiskCheckStatisticsDTO(int mapSize) {
		this.failRiskItemCount = 0;
		this.riskEventCountMap = new HashMap<>(mapSize);
		this.riskItemCountMap = new HashMap<>(mapSize);
		this.riskCountMap = new HashMap<>(mapSize);
		this.exeLogIds = new ArrayList<>(mapSize);
		this.errorRiskItemMap = new HashMap<>(mapSize);
		this.errorRiskMap = new HashMap<>(mapSize);

	}

	/**
	 * Counts failures separately from errorRiskItemMap, which holds the failed item ids per key.
	 */
	public void addFailRiskItem(){
		this.failRiskItemCount ++;
	}

	/**
	 * Ids that are null or zero are ignored. For orgId 7 and timeType Y the key is 7-Y; a null
	 * orgId becomes the text null in the key.
	 */
	public void addRiskEventCount(Long orgId,String timeType,Long riskEventId){
		if(riskEventId == null || riskEventId.equals(0L)){
			return;
		}
		String key = orgId + "-" + timeType;
		if(this.riskEventCountMap.get(key) == null){
			Set<Long> riskEventList = new HashSet<>(10);
			riskEventList.add(riskEventId);
			this.riskEventCountMap.putIfAbsent(key,riskEventList);
		}else{
			this.riskEventCountMap.get(key).add(riskEventId);
		}
	}

	/**
	 * Files each risk under its responsible organisation from riskDutyOrgMap, not under every
	 * entry of orgIds. Risks whose responsible organisation is not among orgIds are dropped, and
	 * so are risks missing from the map. A null map makes the whole call a no-op.
	 */
	public void addRiskId(Object[] orgIds,String timeType,List<Long> riskIds,boolean success,Map<Long, Long> riskDutyOrgMap){
		if(riskDutyOrgMap == null){
			return;
		}
		Set<Object> orgIdSet = new HashSet<>(Arrays.asList(orgIds));
		for(Long riskId :riskIds){
			Long orgId = riskDutyOrgMap.get(riskId);
			if(!orgIdSet.contains(orgId)){
				continue;
			}
			String key = orgId + "-" + timeType;
			Map<String, Set<Long>> processMap;
			if(success){
				processMap = riskCountMap;
			}else{
				processMap = errorRiskMap;
			}
			if(processMap.get(key) == null){
				Set<Long> riskSet = new HashSet<>(10);
				riskSet.add(riskId);
				processMap.putIfAbsent(key,riskSet);
			}else {
				processMap.get(key).add(riskId);
			}
		}
	}

	/**
	 * Unlike addRiskId, the item id is recorded under every organisation in orgIds.
	 */
	public void addRiskItemId(Object[] orgIds,String timeType,Long riskItemId,boolean success){
		for(Object orgId:orgIds){
			String key = orgId + "-" + timeType;
			Map<String, Set<Long>> processMap;
			if(success){
				processMap = riskItemCountMap;
			}else{
				processMap = errorRiskItemMap;
			}
			if(processMap.get(key) == null){
				Set<Long> riskItemList = new HashSet<>(10);
				riskItemList.add(riskItemId);
				processMap.putIfAbsent(key,riskItemList);
			}else{
				processMap.get(key).add(riskItemId);
			}
		}
	}

	/**
	 * 从成功的风险统计中移除给定的错误风险id
	 */
	public void removeErrorRisk(Set<Long> errorRiskId){
		if(this.riskCountMap == null || this.riskCountMap.isEmpty()){
			return;
		}
		// Emptied sets stay in the map, so a key can remain with no ids under it.
		for(Map.Entry<String,Set<Long>> riskEntry :this.riskCountMap.entrySet()){
			riskEntry.getValue().removeAll(errorRiskId);
		}
	}

	/**
	 * Ids are appended as given, duplicates included.
	 */
	public void addExeLogIds(List<Object> exeLogIds){
		this.exeLogIds.addAll(exeLogIds);
	}

	public int getFailRiskItemCount() {
		return failRiskItemCount;
	}

	public void setFailRiskItemCount(int failRiskItemCount) {
		this.failRiskItemCount = failRiskItemCount;
	}

	public Map<String, Set<Long>> getRiskEventCountMap() {
		return riskEventCountMap;
	}

	public Map<String, Set<Long>> getRiskItemCountMap() {
		return riskItemCountMap;
	}

	public List<Object> getExeLogIds() {
		return exeLogIds;
	}

	public int getRiskCount() {
		return riskCount;
	}

	public void setRiskCount(int riskCount) {
		this.riskCount = riskCount;
	}

	public int getErrorRiskCount() {
		return errorRiskCount;
	}

	public void setErrorRiskCount(int errorRiskCount) {
		this.errorRiskCount = errorRiskCount;
	}

	public Map<String, Set<Long>> getRiskCountMap() {
		return riskCountMap;
	}

	public Map<String, Set<Long>> getErrorRiskItemMap() {
		return errorRiskItemMap;
	}

	public Map<String, Set<Long>> getErrorRiskMap() {
		return errorRiskMap;
	}
}
