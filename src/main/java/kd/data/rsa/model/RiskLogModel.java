/*
 * Holds the outcome of one risk check and turns it into a new "rsa_exelog" data object. The
 * outcome covers the task key, organization, period, risk item, result status, failure text,
 * detected event IDs, check time, time type, risk, scan count and type. The constructors shorten a
 * "does not exist" failure message before storing it. toDynamicObject then copies each field onto
 * the object and adds one entry row per event ID.
 */
package kd.data.rsa.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RiskLogModel {
    private String taskKey;
    private long orgId;
    private long periodId;
    private long riskItemId;
    private String resultStatus;
    private String failMessage;
    private long[] riskEventIds;
    private Date checkTime;
    private String timeType;
    private long riskId;
    /**
     * Stays 0 unless set by the twelve-argument constructor or setScanCount, and is written out as
     * "scandatacount".
     */
    private int scanCount;
    private int type;

    public RiskLogModel() {
    }

    /**
     * Stores the arguments as given, except failMessage, which is shortened when it contains "does
     * not exist"; scanCount is left at 0.
     */
    public RiskLogModel(String taskKey, long orgId, long periodId, long riskItemId, String result, String failMessage, long[] riskEventIds, Date checkTime, String timeType, long riskId, int type) {
        this.taskKey = taskKey;
        this.orgId = orgId;
        this.periodId = periodId;
        this.riskItemId = riskItemId;
        this.resultStatus = result;
        // For a message such as "java.lang.RuntimeException: table t_x does not exist", the text
        // between "Exception:" and "does not exist" (" table t_x ") is kept. The localized
        // resource text RiskLogModel_0, wrapped in a LocaleString, is appended in place of the
        // English tail.
        if (StringUtils.isNotEmpty(failMessage) && failMessage.contains("does not exist")) {
            int index = failMessage.indexOf("does not exist");
            int startIndex = failMessage.indexOf("Exception:") + "Exception:".length();
            // startIndex is computed before the contains check, so when "Exception:" is absent it
            // is 9 and goes unused. The else branch also covers a first "Exception:" that sits
            // after the phrase, keeping everything before "does not exist".
            if (failMessage.contains("Exception:") && startIndex < index) {
                failMessage = failMessage.substring(startIndex, index) + new LocaleString(ResManager.loadKDString("不存在", "RiskLogModel_0", "data-rsa-business"));
            } else {
                failMessage = failMessage.substring(0, index) + new LocaleString(ResManager.loadKDString("不存在", "RiskLogModel_0", "data-rsa-business"));
            }
        }
        this.failMessage = failMessage;
        this.riskEventIds = riskEventIds;
        this.checkTime = checkTime;
        this.timeType = timeType;
        this.riskId = riskId;
        this.type = type;
    }

    /**
     * A null scanCount becomes 0, so the int field never receives an unboxing failure; every other
     * argument goes through the eleven-argument constructor first.
     */
    public RiskLogModel(String taskKey, long orgId, long periodId, long riskItemId, String resultStatus, String failMessage, long[] riskEventIds, Date checkTime, String timeType, long riskId, Integer scanCount, int type) {
        this(taskKey, orgId, periodId, riskItemId, resultStatus, failMessage, riskEventIds, checkTime, timeType, riskId, type);
        this.scanCount = scanCount == null ? 0 : scanCount;
    }

    public String getTaskKey() {
        return this.taskKey;
    }

    public void setTaskKey(String taskKey) {
        this.taskKey = taskKey;
    }

    public long getOrgId() {
        return this.orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return this.periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getRiskItemId() {
        return this.riskItemId;
    }

    public void setRiskItemId(long riskItemId) {
        this.riskItemId = riskItemId;
    }

    public String getResultStatus() {
        return this.resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getFailMessage() {
        return this.failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }

    public long[] getRiskEventIds() {
        return this.riskEventIds;
    }

    public void setRiskEventIds(long[] riskEventIds) {
        this.riskEventIds = riskEventIds;
    }

    public Date getCheckTime() {
        return this.checkTime;
    }

    public void setCheckTime(Date checkTime) {
        this.checkTime = checkTime;
    }

    public void setScanCount(int scanCount) {
        this.scanCount = scanCount;
    }

    /**
     * Builds and returns a new rsa_exelog object; nothing in this method saves it. Each event ID
     * becomes one entryentity row stored as a string, and eventcount is the array length, or 0 for
     * a null or empty array. Duplicate IDs give duplicate rows and are counted twice.
     */
    public DynamicObject toDynamicObject() {
        DynamicObject eventObj = BusinessDataServiceHelper.newDynamicObject("rsa_exelog");
        eventObj.set("org_id", this.orgId);
        eventObj.set("period_id", this.periodId);
        eventObj.set("checktime", this.checkTime);
        eventObj.set("riskitem_id", this.riskItemId);
        eventObj.set("result", this.resultStatus);
        eventObj.set("taskkey", this.taskKey);
        eventObj.set("failmessage_tag", this.failMessage);
        eventObj.set("timetype", this.timeType);
        eventObj.set("risk", this.riskId);
        eventObj.set("scandatacount", this.scanCount);
        eventObj.set("type", this.type);
        if (this.riskEventIds != null && this.riskEventIds.length > 0) {
            DynamicObjectCollection eventEntry = eventObj.getDynamicObjectCollection("entryentity");
            for (long eventId : this.riskEventIds) {
                DynamicObject entry = eventEntry.addNew();
                entry.set("eventid", String.valueOf(eventId));
            }
            eventObj.set("eventcount", this.riskEventIds.length);
        } else {
            eventObj.set("eventcount", 0);
        }
        return eventObj;
    }
}
