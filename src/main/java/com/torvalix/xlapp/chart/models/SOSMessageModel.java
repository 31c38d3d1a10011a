/*
 * Typed view of an SOS message that keeps position, address and the sender's nickname, gender, age
 * and team name in a wrapped MessageModel's dynamic field map. The coordinates are stored as
 * Doubles and the other values as Strings. The latitude, longitude and address keys use the same
 * strings as LocationMessageModel, so either wrapper can read those values from the same content.
 */
package com.torvalix.xlapp.chart.models;

public class SOSMessageModel extends MessageModel {

	private static final long serialVersionUID = 1L;

	public static final String LNG = "longitude";
	public static final String LAT = "latitude";
	public static final String ADDRESS = "address";
	public static final String NICKNAME = "nickname";
	public static final String GENDER = "gender";
	public static final String AGE = "age";
	public static final String TEAMNAME = "teamname";

	/**
	 * All accessors delegate to this wrapped message, and each setter re-serializes its JSON
	 * content through putField.
	 */
	private MessageModel messageModel;

	public SOSMessageModel() {
		messageModel = new MessageModel();
	}

	public SOSMessageModel(MessageModel messageModel) {
		this.messageModel = messageModel;
	}

	public String getAddress() {
		return messageModel.getStringField(ADDRESS);
	}

	public void setAddress(String address) {
		messageModel.putField(ADDRESS, address);
	}

	/**
	 * As with location messages, LAT and LNG must hold Doubles before being read, or unboxing
	 * fails.
	 */
	public double getLatitude() {
		return messageModel.getDoubleField(LAT);
	}

	public void setLatitude(double latitude) {
		messageModel.putField(LAT, latitude);
	}

	public double getLongitude() {
		return messageModel.getDoubleField(LNG);
	}

	public void setLongitude(double longitude) {
		messageModel.putField(LNG, longitude);
	}

	/**
	 * Age is kept as text here, and a missing or non-String value reads as "".
	 */
	public String getAge() {
		return messageModel.getStringField(AGE);
	}

	public void setAge(String age) {
		messageModel.putField(AGE, age);
	}

	public String getNickname() {
		return messageModel.getStringField(NICKNAME);
	}

	public void setNickname(String nickname) {
		messageModel.putField(NICKNAME, nickname);
	}

	public String getGender() {
		return messageModel.getStringField(GENDER);
	}

	public void setGender(String gender) {
		messageModel.putField(GENDER, gender);
	}

	public String getTeamName() {
		return messageModel.getStringField(TEAMNAME);
	}

	public void setTeamName(String teamName) {
		messageModel.putField(TEAMNAME, teamName);
	}

}
