/*
 * Updates risk events and builds their display names. One method sets a new status on a batch of
 * events and records each change as a remark entry; the other joins entity, level and period names
 * into a length-capped name.
 */
package kd.data.rsa.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.data.rsa.enums.RiskEventStatusEnum;

public class RiskEventHelper {
    private static final String ALGO_KEY = RiskEventHelper.class.getName();

    private RiskEventHelper() {
    }

    /**
     * 待办处理风险
     * @param pks       待处理事件
     * @param status    待处理事件状态
     * @param remark    处理备注
     */
    public static void processEvent(Object[] pks, RiskEventStatusEnum status, String remark) {
        // Each loaded event gets the same status on its header and a new remark row holding that
        // status, the remark text, the current time and the current user; all events are then
        // saved in one call.
        DynamicObject[] eventObjs = BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType("rsa_riskevent"));
        for (DynamicObject eventObj : eventObjs) {
            eventObj.set("status", status.getCode());
            DynamicObjectCollection remarkEntryEntity = eventObj.getDynamicObjectCollection("remarkentryentity");
            DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
            entry.set("remarkstatus", status.getCode());
            entry.set("processremark", remark);
            entry.set("remarkdate", new Date());
            entry.set("remarkuser", RequestContext.get().getCurrUserId());
            remarkEntryEntity.add(entry);
        }

        SaveServiceHelper.save(eventObjs);
    }

    public static String genRiskEventName(String entityName, String riskLevelName, String periodName) {
        // Returns a single space when the level or period name is empty, and a missing entity name
        // becomes empty. The parts are cut to 140, 50 and 50 characters, so the result is at most
        // 243 characters; for example, Order, High and P1 give Order-High-P1- with a trailing
        // hyphen.
        if (StringUtils.isEmpty(riskLevelName) || StringUtils.isEmpty(periodName)) {
            return " ";
        }
        if (StringUtils.isEmpty(entityName)) {
            entityName = "";
        }
        if (entityName.length() > 140) {
            entityName = entityName.substring(0, 140);
        }
        if (riskLevelName.length() > 50) {
            riskLevelName = riskLevelName.substring(0, 50);
        }
        if (periodName.length() > 50) {
            periodName = periodName.substring(0, 50);
        }
        return entityName + "-" + riskLevelName + "-" + periodName + "-";
    }
}
