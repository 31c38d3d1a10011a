/*
 * Holds one selectable logo file name and its checked state. The stored name can be read with or
 * without the ".png" suffix.
 */
package com.torvalix.xlapp.chart.models;

public class LogoItem extends AbsModels {

	private static final long serialVersionUID = 1L;
	public static String KEY = LogoItem.class.getName();
	private String logo;
	private boolean isChecked;

	/**
	 * Appends the suffix only when it is missing, so "3" gives "3.png" and "3.png" stays the same.
	 * logo must not be null.
	 */
	public String getLogoFullName() {
		return !logo.endsWith(".png") ? logo.concat(".png") : logo;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

}
