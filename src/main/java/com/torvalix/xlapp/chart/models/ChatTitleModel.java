/*
 * Extends ChatModel so a heading can sit in the same list as conversations, carrying only its
 * text.
 */
package com.torvalix.xlapp.chart.models;

/**
 * 会话列表中的分组标题（群聊/私聊），不存库
 */
public class ChatTitleModel extends ChatModel {

	private static final long serialVersionUID = 1L;

	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
