/*
 * Typed view of a tip message that stores its text under the "msgContent" key inside the wrapped
 * message's dynamic field map. This nested value is separate from the wrapped message's own
 * msgContent column, which holds the whole JSON.
 */
package com.torvalix.xlapp.chart.models;

public class MessageTipModel extends MessageModel{

	private static final long serialVersionUID = 1L;
	public static final String MSGCONTENT = "msgContent";
	private MessageModel messageModel;
	
	public MessageTipModel(){
		messageModel = new MessageModel();
	}

	public MessageTipModel(MessageModel messageModel){
		this.messageModel = messageModel;
	}

	@Override
	public String getMsgContent() {
		// getDynFields re-parses and merges the wrapped JSON on every read. A missing or
		// non-String value gives "".
		Object value = messageModel.getDynFields().get(MSGCONTENT);
		return value != null && value instanceof String ? String.valueOf(value)
				: "";
	}

	@Override
	public void setMsgContent(String msgContent) {
		// putField keeps the wrapped message's msgContent in step with its map.
		messageModel.putField(MSGCONTENT, msgContent);
	}
	
}
