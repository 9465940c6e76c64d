/*
 * Persists risk execution logs to rsa_exelog and risk events to rsa_riskevent, and records the
 * saved primary keys and event counts in a RiskCheckStatisticsDTO that the caller passes in. save
 * cuts log models into batches for doSave, and saveRiskExeLog builds one log per organization
 * before calling save. Both saveRiskExeLogAndEvent overloads save numbered events first, call
 * EarlyWarnHelper.execute when any event was saved, and then write logs that point at the events.
 * When noCodeRule is set, they write failure logs instead and save no events. The map overload
 * must run setMinSeqRiskLevel before setBillnoAndName, because the generated name reads the chosen
 * risklevel_id.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.enums.RiskExeLogResultStatusEnum;
import kd.data.rsa.model.RiskCalculateDTO;
import kd.data.rsa.model.RiskCheckStatisticsDTO;
import kd.data.rsa.model.RiskEventModel;
import kd.data.rsa.model.RiskLogModel;

public class RiskLogHelper {

	private static final Log logger = LogFactory.getLog(RiskLogHelper.class);

	private RiskLogHelper() {

	}

	/**
	 * 保存执行日志
	 */
	public static List<Object> save(List<RiskLogModel> exeLogList) {
		// Null or empty input gives a new empty list rather than null, so callers can pass the
		// result straight to addExeLogIds.
		if (exeLogList == null || exeLogList.isEmpty()) {
			return new ArrayList<>(0);
		}
		List<Object> result = new ArrayList<>(exeLogList.size());
		List<DynamicObject> list = new ArrayList<>(1400);
		// Batch size: 2500 models are saved as 1000, 1000, and then the remaining 500 by the flush
		// after the loop.
		int length = 1000;
		for (RiskLogModel model : exeLogList) {
			DynamicObject eventObj = model.toDynamicObject();
			list.add(eventObj);
			if (list.size() >= length) {
				// The array is copied out before clear, so the same list can be reused for the
				// next batch.
				result.addAll(doSave(list.toArray(new DynamicObject[0])));
				list.clear();
			}
		}
		if (!list.isEmpty()) {
			result.addAll(doSave(list.toArray(new DynamicObject[0])));
			list.clear();
		}
		return result;
	}

	/**
	 * Returns only the keys the save operation reports as successful, so the list can be shorter
	 * than datas.
	 */
	public static List<Object> doSave(DynamicObject[] datas) {
		OperationResult save = OperationServiceHelper.executeOperate("save", "rsa_exelog", datas,
				OperateOption.create());
		return save.getSuccessPkIds();
	}

	/**
	 * 生成风险执行错误日志
	 *
	 * @param orgList
	 *            组织列表
	 * @param periodId
	 *            期间ID
	 * @param timeType
	 *            扫描期间
	 * @param errorMessage
	 *            错误信息
	 * @param isError
	 *            是否报错
	 * @param statisticsDTO
	 *            统计DTO
	 */
	public static void saveRiskExeLog(String taskKey, String timeType, List<Object> orgList, Object periodId,
			Long riskItemId, String errorMessage, boolean isError, RiskCheckStatisticsDTO statisticsDTO, int type,
			Long riskId) {
		// With no organizations nothing is written and statisticsDTO is left untouched.
		if (orgList == null || orgList.isEmpty()) {
			return;
		}
		//批量保存日志
		Date date = new Date();
		List<RiskLogModel> exeLogList = new ArrayList<>(orgList.size());
		// A single status covers every organization in this call.
		String statusCode = isError ? RiskExeLogResultStatusEnum.FAIL.getCode()
				: RiskExeLogResultStatusEnum.SUCCESS.getCode();

		for (Object orgId : orgList) {
			// Each orgId and periodId must print as a decimal long for parseLong; a null periodId
			// is stored as 0 and no event ids are attached.
			exeLogList.add(new RiskLogModel(taskKey, Long.parseLong(orgId.toString()),
					periodId == null ? 0L : Long.parseLong(periodId.toString()), riskItemId, statusCode,
					errorMessage, null, date, timeType, riskId, type));

		}
		List<Object> objectList = RiskLogHelper.save(exeLogList);
		statisticsDTO.addExeLogIds(objectList);
	}

	public static void saveRiskExeLogAndEvent(String taskKey, String timeType, Long orgId, Long periodId,
			RiskCalculateDTO riskDto, RiskCheckStatisticsDTO statisticsDTO, List<RiskEventModel> riskEventDynList,
			int scanCount, int type, boolean noCodeRule) {
		// An empty event list returns at once, so no log is written even when noCodeRule is true.
		if (riskEventDynList == null || riskEventDynList.isEmpty()) {
			return;
		}
		// The log starts as SUCCESS with an empty message and riskId 0; the branches below either
		// mark it FAIL or attach the saved event ids.
		RiskLogModel logModel = new RiskLogModel(taskKey, orgId, periodId,
				riskDto.getRiskItem().getLong("id"), RiskExeLogResultStatusEnum.SUCCESS.getCode(), "", null,
				new Date(), timeType, 0L, scanCount, type);
		//预警事件生成不了时，保存执行日志
		if (noCodeRule) {
			// Failure path: only the FAIL log is saved, and clearing the caller's list drops the
			// events, so nothing reaches rsa_riskevent.
			logModel.setResultStatus(RiskExeLogResultStatusEnum.FAIL.getCode());
			logModel.setFailMessage(ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。",
					"RiskLogHelper_0", "data-rsa-business"));
			OperationResult result = OperationServiceHelper.executeOperate("save", "rsa_exelog",
					new DynamicObject[] { logModel.toDynamicObject() }, OperateOption.create());
			statisticsDTO.addExeLogIds(result.getSuccessPkIds());
			riskEventDynList.clear();
			return;
		}

		List<DynamicObject> saveList = new ArrayList<>(riskEventDynList.size());
		for (RiskEventModel riskEvent : riskEventDynList) {
			DynamicObject dynamicObject = riskEvent.toDynamicObject();
			// A bill number is generated for each event, with a key built from a short UUID passed
			// as the last argument.
			String billNo = CodeRuleHelper.generateNumber("rsa_riskevent",
					dynamicObject, null, "riskEvent-" + Uuid8.generateShortUuid());
			int length = billNo.length();
			// The last four characters of the bill number become the name suffix; for example
			// "RE-000123" gives "0123", and a number of four characters or fewer is used whole.
			String serialNumber = length > 4 ? billNo.substring(length - 4, length) : billNo;
			dynamicObject.set("billno", billNo);
			dynamicObject.set("name", riskEvent.getName() + serialNumber);
			saveList.add(dynamicObject);
		}
		// The returned objects are the saved events, cast below to read their generated ids.
		Object[] save = SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		List<Long> riskEventIds = new ArrayList<>(save.length);
		for (Object riskEvent : save) {
			long riskEventId = ((DynamicObject)riskEvent).getLong("id");
			statisticsDTO.addRiskEventCount(orgId, timeType, riskEventId);
			riskEventIds.add(riskEventId);
		}
		//有新的风险事件产生时执行预警
		if (save.length > 0) {
			EarlyWarnHelper.execute();
		}
		// The log is saved only after the events, so it can carry their ids, unboxed here into a
		// long[].
		logModel.setRiskEventIds(ArrayUtils.toPrimitive(riskEventIds.toArray(new Long[0])));
		// The caller's list is emptied once its events are persisted.
		riskEventDynList.clear();
		OperationResult result = OperationServiceHelper.executeOperate("save", "rsa_exelog",
				new DynamicObject[] { logModel.toDynamicObject() }, OperateOption.create());
		statisticsDTO.addExeLogIds(result.getSuccessPkIds());
	}

	public static void saveRiskExeLogAndEvent(String taskKey, Map<Long, DynamicObject> riskDynMap,
			RiskCheckStatisticsDTO statisticsDTO, Map<Long, Integer> riskScanCountMap, int type, boolean noCodeRule,
			Map<Object, DynamicObject> riskMap, Map<Long, String> risklevelMap, String date) {
		//预警事件生成不了时，保存执行日志
		if (noCodeRule) {
			for (DynamicObject riskEventDyn : riskDynMap.values()) {
				// Tracks risk items already logged for this event, so an item on several entries
				// gets exactly one log.
				List<Long> riskItemIds = new ArrayList<>(10);
				DynamicObjectCollection entryentity = riskEventDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					long riskItemId = entry.getLong("riskriskitem");
					if (!riskItemIds.contains(riskItemId)) {
						riskItemIds.add(riskItemId);
						String timeType = entry.getString("timetypeentry");
						// A time type of "bd_period" takes the accounting period; any other value
						// takes the analysis period.
						long periodId = "bd_period".equals(timeType) ? riskEventDyn.getLong("accountperiod_id")
								: riskEventDyn.getLong("analysisperiod_id");
						long riskId = riskEventDyn.getLong("risk");
						RiskLogModel logModel = new RiskLogModel(taskKey, riskEventDyn.getLong("org_id"), periodId,
								entry.getLong("riskriskitem"), RiskExeLogResultStatusEnum.FAIL.getCode(),
								ResManager.loadKDString("找不到风险预警的可用的编号规则，请检查编号规则配置情况。", "RiskLogHelper_0",
										"data-rsa-business"),
								null, new Date(), timeType, riskId, riskScanCountMap.remove(riskId), type);
						OperationResult result = OperationServiceHelper.executeOperate("save", "rsa_exelog",
								new DynamicObject[] { logModel.toDynamicObject() }, OperateOption.create());
						statisticsDTO.addExeLogIds(result.getSuccessPkIds());
					}
				}
			}
			return;
		}
		// Any exception from numbering, saving, statistics or logging is rethrown as a
		// KDBizException that carries only the original message.
		try {
			// This must run before naming, because genRiskEventName receives the level text looked
			// up by risklevel_id.
			setMinSeqRiskLevel(riskDynMap);
			setBillnoAndName(riskDynMap, riskMap, date, risklevelMap);
			Object[] save = SaveServiceHelper.save(riskDynMap.values().toArray(new DynamicObject[0]));
			// The keys of riskDynMap are passed to the statistics update only after the events are
			// saved.
			RiskHelper.batchUpdateStatistics(new ArrayList<>(riskDynMap.keySet()));
			for (Object riskEvent : save) {
				List<Long> riskItemIds = new ArrayList<>(10);
				DynamicObject riskEventDyn = (DynamicObject) riskEvent;
				DynamicObjectCollection entryentity = riskEventDyn.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					long riskItemId = entry.getLong("riskriskitem");
					// The event count is added once for every entry, before the duplicate check,
					// so an event with three entries adds three times.
					statisticsDTO.addRiskEventCount(riskEventDyn.getLong("org_id"), entry.getString("timetypeentry"), riskEventDyn.getLong("id"));
					if (!riskItemIds.contains(riskItemId)) {
						riskItemIds.add(riskItemId);
						String timeType = entry.getString("timetypeentry");
						long periodId = "bd_period".equals(timeType) ? riskEventDyn.getLong("accountperiod_id")
								: riskEventDyn.getLong("analysisperiod_id");
						long riskId = riskEventDyn.getLong("risk_id");
						RiskLogModel logModel = new RiskLogModel(taskKey, riskEventDyn.getLong("org_id"), periodId,
								entry.getLong("riskriskitem_id"), RiskExeLogResultStatusEnum.SUCCESS.getCode(), "",
								new long[] { riskEventDyn.getLong("id") }, new Date(), timeType, riskId,
								riskScanCountMap.remove(riskId), type);
						OperationResult result = OperationServiceHelper.executeOperate("save", "rsa_exelog",
								new DynamicObject[] { logModel.toDynamicObject() }, OperateOption.create());
						statisticsDTO.addExeLogIds(result.getSuccessPkIds());
					}
				}

			}
			//有新的风险事件产生时执行预警
			if (save.length > 0) {
				EarlyWarnHelper.execute();
			}
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据库事务异常： %s", "RiskLogHelper_1", "data-rsa-business"),
					e.getMessage()));
		}
	}

	/**
	 * Sets each event's bill number, and sets its name from genRiskEventName plus the bill
	 * number's last four characters; riskMap must hold every key of riskDynMap, or the name lookup
	 * throws.
	 */
	private static void setBillnoAndName(Map<Long, DynamicObject> riskDynMap, Map<Object, DynamicObject> riskMap,
			String date, Map<Long, String> risklevelMap) {
		for (Map.Entry<Long, DynamicObject> entry : riskDynMap.entrySet()) {
			DynamicObject riskEvent = entry.getValue();
			String name = RiskEventHelper.genRiskEventName(riskMap.get(entry.getKey()).getString("name"),
					risklevelMap.get(riskEvent.getLong("risklevel_id")), date);
			String billNo = CodeRuleHelper.generateNumber("rsa_riskevent",
					riskEvent, null, "riskEvent-" + Uuid8.generateShortUuid());
			int length = billNo.length();
			String serialNumber = length > 4 ? billNo.substring(length - 4, length) : billNo;
			riskEvent.set("billno", billNo);
			riskEvent.set("name", name + serialNumber);
		}
	}

	/**
	 * Picks, for each event, the early-warning level of its entries with the lowest risklevelseq;
	 * for example, entry levels with seq 3 and 1 give the seq-1 level, and if the query finds none
	 * the event keeps its existing level.
	 */
	private static void setMinSeqRiskLevel(Map<Long, DynamicObject> riskDynMap) {
		for (DynamicObject riskEvent : riskDynMap.values()) {
			DynamicObjectCollection entryEntity = riskEvent.getDynamicObjectCollection("entryentity");
			List<Long> riskLevelIds = new ArrayList<>(entryEntity.size());
			for (DynamicObject entry : entryEntity) {
				riskLevelIds.add(entry.getLong("earlywarnlevel"));
			}
			List<Object> riskLevelIdList = QueryServiceHelper.queryPrimaryKeys("rsa_risklevel",
					new QFilter[] { new QFilter("id", "in", riskLevelIds.toArray()) }, "risklevelseq", 1);
			if (!riskLevelIdList.isEmpty()) {
				riskEvent.set("risklevel_id", riskLevelIdList.get(0));
			}
		}

	}

}
