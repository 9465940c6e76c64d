/*
 * Sends message-center notices during risk assessment. One notice goes to the confirmer when an
 * assessment result confirmation is created, and one goes to the evaluator of each evaluation bill
 * that is returned. Both public methods build a localized title and content and hand off to send.
 * send addresses exactly one user, links the message to the given record id under entity
 * rsa_evalwith, and logs the receiver.
 */
package kd.data.rsa.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 风险评估消息发送工具类
 */
public class MessageSendHelper {

    private static final Log logger = LogFactory.getLog(MessageSendHelper.class);

    private MessageSendHelper() {
    }

    /**
     * 评估结果确认单生成后，通知确认人
     *
     * @param evalAck 评估结果确认单
     */
    public static void sendEvalAckMessage(DynamicObject evalAck) {
        String content = String.format(ResManager.loadKDString("评估编号%s的评估结果待您确认。", "MessageSendHelper_1", "data-rsa-business"),
                evalAck.getString("evalno"));
        // The receiver is the bill's ackuser, and the linked record is the confirmation itself.
        send(ResManager.loadKDString("风险评估结果确认", "MessageSendHelper_0", "data-rsa-business"),
                content, evalAck.getLong("ackuser.id"), evalAck.getLong("id"));
    }

    /**
     * 评估单打回后，通知各评估人
     *
     * @param evalWithIds 打回的评估单id
     */
    public static void sendCallBackEvalMessage(List<Object> evalWithIds) {
        // Full bills are loaded by id with the rsa_evalwith entity type, and each loaded bill
        // yields its own message.
        DynamicObject[] evalWiths = BusinessDataServiceHelper.load(evalWithIds.toArray(),
                MetadataServiceHelper.getDataEntityType("rsa_evalwith"));
        for (DynamicObject evalWith : evalWiths) {
            // The content carries the bill number and the callbackinfo reason, for example
            // 评估单PG001已被打回：评分偏高.
            String content = String.format(ResManager.loadKDString("评估单%s已被打回：%s", "MessageSendHelper_3", "data-rsa-business"),
                    evalWith.getString("billno"), evalWith.getString("callbackinfo"));
            send(ResManager.loadKDString("风险评估打回", "MessageSendHelper_2", "data-rsa-business"),
                    content, evalWith.getLong("evaluser.id"), evalWith.getLong("id"));
        }
    }

    private static void send(String title, String content, Long userId, Long bizDataId) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setTitle(title);
        messageInfo.setContent(content);
        messageInfo.setUserIds(Collections.singletonList(userId));
        // Both kinds of message use rsa_evalwith, the entity in which the tests also find
        // confirmation bills.
        messageInfo.setEntityNumber("rsa_evalwith");
        messageInfo.setBizDataId(bizDataId);
        MessageCenterServiceHelper.sendMessage(messageInfo);
        logger.info("[DATA-RSA] MessageSendHelper send message to user:" + userId);
    }
}
