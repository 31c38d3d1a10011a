/*
 * Base type for chat-list entries that stores the latest message and an unread count in memory
 * only. The compareTo implementation makes every pair of entries compare as equal.
 */
package com.torvalix.xlapp.chart.models;

import com.lidroid.xutils.db.annotation.Transient;

public abstract class ChatModel extends AbsModels implements
		Comparable<ChatModel> {

	/**
	 * The three view types take the values 0 to 2, so VIEW_CHAT_TYPE_COUNT (3) equals the number
	 * of types.
	 */
	public static final int VIEW_CHAT_TYPE_TITLE = 0;
	public static final int VIEW_CHAT_TYPE_GROUP = 1;
	public static final int VIEW_CHAT_TYPE_SINGLE = 2;
	public static final int VIEW_CHAT_TYPE_COUNT = 3;

	public static final String CLASS_KEY = ChatModel.class.getName();

	@Transient
	private MessageModel message;

	@Transient
	private String unReaderMsgCount;

	public MessageModel getMessage() {
		return message;
	}

	public void setMessage(MessageModel message) {
		this.message = message;
	}

	public String getUnReaderMsgCount() {
		return unReaderMsgCount;
	}

	public void setUnReaderMsgCount(String unReaderMsgCount) {
		this.unReaderMsgCount = unReaderMsgCount;
	}

	@Override
	public int compareTo(ChatModel another) {
		// all chats are treated as equal in ordering
		return 0;
	}
}
