/*
 * Wraps a MessageModel and keeps the text under the "msgContent" key of that wrapped model's
 * dynamic field map, not in this object's own inherited state. formatMsg adds the "T#" prefix to
 * the text.
 */
package com.torvalix.xlapp.chart.models;

public class TextMessageModel extends MessageModel {

	public static final String MSGCONTENT = "msgContent";
	public static final String TEXT_MSG_PREFIX = "T#";
	private static final long serialVersionUID = 1L;
	private MessageModel messageModel;

	public TextMessageModel(){
		messageModel = new MessageModel();
	}
	
	public TextMessageModel(MessageModel msgModel){
		messageModel = msgModel;
	}
	
	@Override
	public String getMsgContent() {
		// Returns "" when the key is missing or holds a non-String value.
		Object msg = messageModel.getDynFields().get(MSGCONTENT);
		if(msg != null && (msg instanceof String)){
			return String.valueOf(msg);
		}
		return "";
	}

	@Override
	public void setMsgContent(String msgContent) {
		messageModel.getDynFields().put(MSGCONTENT, msgContent);
	}


	/**
	 * Prepends the prefix, so "hi" becomes "T#hi"; a null argument gives "T#null".
	 */
	public static String formatMsg(String msgContent) {
		return TEXT_MSG_PREFIX+msgContent;
	}

}
