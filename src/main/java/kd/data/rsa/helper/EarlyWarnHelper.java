/*
 * Sends a risk warning message for every risk event whose sendstatus is "0", then marks those
 * events as sent. execute loads the events with their notified users and builds one message per
 * event, naming the event and its bill number. It sets sendstatus to "1" on each loaded event,
 * saves them all in one update and logs how many were handled.
 */
package kd.data.rsa.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 风险预警：未发送预警的风险事件，发消息给其预警通知人
 */
public class EarlyWarnHelper {

    private static final Log logger = LogFactory.getLog(EarlyWarnHelper.class);

    private EarlyWarnHelper() {
    }

    public static void execute() {
        DynamicObject[] riskEvents = BusinessDataServiceHelper.load("rsa_riskevent", "id,billno,name,user,sendstatus",
                new QFilter[]{new QFilter("sendstatus", "=", "0")});
        // When no event is unsent, there is no update call and no log line.
        if (riskEvents.length == 0) {
            return;
        }
        for (DynamicObject riskEvent : riskEvents) {
            // fbasedataid_id is the user id on each row of the multi-user field; distinct stops a
            // user from being listed twice.
            List<Long> userIds = riskEvent.getDynamicObjectCollection("user").stream()
                    .map(user -> user.getLong("fbasedataid_id")).distinct().collect(Collectors.toList());
            if (!userIds.isEmpty()) {
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setTitle(ResManager.loadKDString("风险预警", "EarlyWarnHelper_0", "data-rsa-business"));
                messageInfo.setContent(String.format(ResManager.loadKDString("产生风险事件：%s（%s），请及时处理。", "EarlyWarnHelper_1", "data-rsa-business"),
                        riskEvent.getString("name"), riskEvent.getString("billno")));
                messageInfo.setUserIds(userIds);
                messageInfo.setEntityNumber("rsa_riskevent");
                messageInfo.setBizDataId(riskEvent.getLong("id"));
                MessageCenterServiceHelper.sendMessage(messageInfo);
            }
            // An event with no users gets no message but is still marked sent, so a later run
            // skips it too.
            riskEvent.set("sendstatus", "1");
        }
        // Statuses are saved only after the loop, so if sendMessage throws partway, no event from
        // this run is stored as sent.
        SaveServiceHelper.update(riskEvents);
        logger.info("[DATA-RSA] EarlyWarnHelper send riskEvent count:" + riskEvents.length);
    }
}
