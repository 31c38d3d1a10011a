/*
 * Contract for an activity that supplies text for sharing.
 */
package com.torvalix.xlapp.map;

public interface MapActivityInterface {
	public String getShareContent();
}
