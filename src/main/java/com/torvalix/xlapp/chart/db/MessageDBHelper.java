/*
 * Stores and reads chat messages through the shared DbUtils. Each save method builds a
 * MessageModel with a fresh UUID msgId, a type constant, a direction, a status and the current
 * time in milliseconds. It then fills the type-specific content and returns the msgId, or "" if
 * saveBindingId fails. Reading by msgId first loads the base row to learn its type, then loads the
 * row of the matching subtype.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.torvalix.xlapp.chart.models.LocationMessageModel;
import com.torvalix.xlapp.chart.models.MessageModel;
import com.torvalix.xlapp.chart.models.MessageTipModel;
import com.torvalix.xlapp.chart.models.SOSMessageModel;
import com.torvalix.xlapp.chart.models.TextMessageModel;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.UUID;

public class MessageDBHelper extends AbstractDBHelper {
    private DbUtils dbUtils = null;

    public MessageDBHelper(Context context) {
        super(context);
        dbUtils = DBHelper.getInstance(this.context).getDBUtils();
    }

    /**
     * Only the text, location and SOS types are mapped. Any other type, including MSG_TYPE_MSGTIP,
     * gives null, and so does an unknown msgId.
     */
    public MessageModel getMessageByMsgId(String msgId) throws DbException {
        MessageModel model = null;
        if (!StringUtils.isEmpty(msgId)) {
            // 消息
            MessageModel mm = dbUtils.findFirst(Selector.from(MessageModel.class)
                    .where("msgId", "=", msgId));
            if (mm != null) {
                int msgType = mm.getMsgType();
                if (MessageModel.MSG_TYPE_TEXT == msgType) {
                    // 文本消息
                    model = dbUtils.findFirst(Selector.from(TextMessageModel.class)
                            .where("msgId", "=", msgId));
                } else if (MessageModel.MSG_TYPE_LOCATION == msgType) {
                    // 位置
                    model = dbUtils.findFirst(Selector.from(LocationMessageModel.class)
                            .where("msgId", "=", msgId));
                } else if (MessageModel.MSG_TYPE_SOS == msgType) {
                    // SOS
                    model = dbUtils.findFirst(Selector.from(SOSMessageModel.class)
                            .where("msgId", "=", msgId));
                }
            }
        }
        return model;
    }

    /**
     * Empty text throws an unchecked RuntimeException instead of returning "". The other save
     * methods do not check their content.
     */
    public String saveTextMessage(String textMsg, int msgDirect, int msgStatus) throws DbException {
        if (StringUtils.isEmpty(textMsg)) {
            throw new RuntimeException("文本消息不能为空.");
        }
        String msgId = UUID.randomUUID().toString();
        // 消息
        MessageModel mm = new MessageModel();
        mm.setMsgId(msgId);
        mm.setMsgType(MessageModel.MSG_TYPE_TEXT);
        mm.setMsgStatus(msgStatus);
        mm.setMsgDirect(msgDirect);
        mm.setMsgCreateTime(System.currentTimeMillis());
        // The text is passed through putField under the key msgContent, and the location save uses
        // the same mechanism with three keys.
        mm.putField("msgContent", textMsg);
        boolean flag = dbUtils.saveBindingId(mm);
        if (!flag) {
            msgId = "";
        }
        return msgId;
    }

    /**
     * Coordinates are stored as given with no range check, so a 0,0 position is saved like any
     * other.
     */
    public String saveLocationMessage(double lat, double lng,
                                      String address, int msgDirect, int msgStatus) throws DbException {
        String msgId = UUID.randomUUID().toString();
        // 消息
        MessageModel mm = new MessageModel();
        mm.setMsgId(msgId);
        mm.setMsgType(MessageModel.MSG_TYPE_LOCATION);
        mm.setMsgStatus(msgStatus);
        mm.setMsgDirect(msgDirect);
        mm.setMsgCreateTime(System.currentTimeMillis());
        mm.putField("address", address);
        mm.putField("latitude", lat);
        mm.putField("longitude", lng);
        boolean flag = dbUtils.saveBindingId(mm);
        if (!flag) {
            msgId = "";
        }
        return msgId;
    }

    public String saveSOSMessage(String teamName, String nickname, String age, String gender,
                                 double lat, double lng, String address,
                                 int msgDirect, int msgStatus) throws DbException {
        String msgId = UUID.randomUUID().toString();
        // 消息
        MessageModel mm = new MessageModel();
        mm.setMsgId(msgId);
        mm.setMsgType(MessageModel.MSG_TYPE_SOS);
        mm.setMsgStatus(msgStatus);
        mm.setMsgDirect(msgDirect);
        mm.setMsgCreateTime(System.currentTimeMillis());
        // SOS details are set on the object returned by getSosMsgModel before the single
        // saveBindingId call, and this method makes no separate save for it.
        SOSMessageModel smm = mm.getSosMsgModel();
        smm.setTeamName(teamName);
        smm.setNickname(nickname);
        smm.setAge(age);
        smm.setGender(gender);
        smm.setAddress(address);
        smm.setLatitude(lat);
        smm.setLongitude(lng);
        boolean flag = dbUtils.saveBindingId(mm);
        if (!flag) {
            msgId = "";
        }
        return msgId;
    }

    public String saveMessageTip(String msgtip,
                                 int msgDirect, int msgStatus) throws DbException {
        String msgId = UUID.randomUUID().toString();
        // 消息
        MessageModel mm = new MessageModel();
        mm.setMsgId(msgId);
        mm.setMsgType(MessageModel.MSG_TYPE_MSGTIP);
        mm.setMsgStatus(msgStatus);
        mm.setMsgDirect(msgDirect);
        mm.setMsgCreateTime(System.currentTimeMillis());
        // Follows the same pattern as the SOS save but uses the tip model. A tip saved here cannot
        // be read back through getMessageByMsgId.
        MessageTipModel smm = mm.getMessageTipModel();
        smm.setMsgContent(msgtip);
        boolean flag = dbUtils.saveBindingId(mm);
        if (!flag) {
            msgId = "";
        }
        return msgId;
    }
}
