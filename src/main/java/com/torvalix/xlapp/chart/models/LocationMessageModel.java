/*
 * Typed view of a location message that keeps address, latitude and longitude as entries in a
 * wrapped MessageModel's dynamic field map. Each setter goes through putField, which also
 * re-serializes the wrapped message's content. formatMsg builds a separate plain-text form from
 * two coordinates.
 */
package com.torvalix.xlapp.chart.models;

public class LocationMessageModel extends MessageModel {

	private static final long serialVersionUID = 1L;

	public static final String LNG = "longitude";
	public static final String LAT = "latitude";
	public static final String ADDRESS = "address";

	/**
	 * Every accessor reads and writes this wrapped message, not the fields this object inherits
	 * from MessageModel.
	 */
	private MessageModel messageModel;
	public static final String LOCATION_MSG_PREFIX = "L#";

	/**
	 * With no argument, the wrapper writes into a new empty message of its own.
	 */
	public LocationMessageModel() {
		messageModel = new MessageModel();
	}

	public LocationMessageModel(MessageModel messageModel) {
		this.messageModel = messageModel;
	}

	public String getAddress() {
		return messageModel.getStringField(ADDRESS);
	}

	public void setAddress(String address) {
		messageModel.putField(ADDRESS, address);
	}

	/**
	 * getDoubleField unboxes the map value, so LAT must have been stored as a Double before this
	 * is read.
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
	 * Concatenates the prefix with both numbers. For example, 31.2 and 121.5 give "L#31.2,121.5".
	 */
	public static String formatMsg(double mLatitude, double mLongitude) {
		return LOCATION_MSG_PREFIX + mLatitude + "," + mLongitude;
	}

}
