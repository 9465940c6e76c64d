package kd.bos.servicehelper.workflow;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 平台替身（stand-in）：消息中心。发出的消息存为 msg_message 记录（标题、内容、接收人 id、实体、业务 id）。
 */
public class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /**
     * Only stores the message as an in-memory msg_message record, while the platform message
     * center delivers it to the receivers.
     */
    public static Long sendMessage(MessageInfo messageInfo) {
        DynamicObject message = new DynamicObject(new MainEntityType("msg_message"));
        message.set("title", messageInfo.getTitle());
        message.set("content", messageInfo.getContent());
        message.set("receivers", messageInfo.getUserIds() == null ? "" : messageInfo.getUserIds().toString());
        message.set("entitynumber", messageInfo.getEntityNumber());
        message.set("bizdataid", messageInfo.getBizDataId());
        message.set("sendtime", new Date());
        return DataStore.save(message).getLong("id");
    }
}
