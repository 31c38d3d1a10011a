/*
 * Data model for one row of the "trace_main" table, mapped through xUtils @Column annotations on
 * its public fields. The string constants give the column names, so queries can use the same names
 * as the annotations. The accessors only read and write the fields. area and isChecked carry no
 * @Column annotation, and isChecked holds on-screen selection state for the instance.
 */
package com.torvalix.xlapp.user.db;

import com.lidroid.xutils.db.annotation.Column;
import com.torvalix.xlapp.chart.models.AbsModels;

public class UserTraceMain extends AbsModels {

	/**
	 * Fixed serialization id, also returned by getSerialversionuid.
	 */
	private static final long serialVersionUID = 1L;
	public static final String TABLE = "trace_main";
	public static final String ID = "id";
	public static final String BEGINTIME = "beginTime";
	public static final String ENDTIME = "endTime";
	public static final String MEMO = "memo";
	public static final String LINETYPE = "lineType";
	public static final String DESC = "desc";
	public static final String MI = "mi";
	public static final String ISLOAD = "isload";
	public static final String ISBACKUPS="isbackups";

	@Column(column = ID)
	public int id;
	@Column(column = BEGINTIME)
	public String beginTime;
	@Column(column = ENDTIME)
	public String endTime;
	@Column(column = MEMO)
	public String memo;
	@Column(column = MI)
	public String mi;
	@Column(column = LINETYPE)
	public int lineType;
	@Column(column = DESC)
	public String desc;
	/**
	 * Stored as an int, not a boolean, like isbackups; the code here sets no meaning for its
	 * values.
	 */
	@Column(column = ISLOAD)
	public int isload;

	public String area;// 区域
	/**
	 * Newly built instances start at 0 until a setter or a loaded row changes it.
	 */
	@Column(column = ISBACKUPS)
	public int isbackups = 0;
	public boolean isChecked = false;

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMi() {
		return mi;
	}

	public void setMi(String mi) {
		this.mi = mi;
	}

	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getIsload() {
		return isload;
	}

	public void setIsload(int isload) {
		this.isload = isload;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getIsbackups() {
		return isbackups;
	}

	public void setIsbackups(int isbackups) {
		this.isbackups = isbackups;
	}

	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * Named in the boolean bean style, so the pair reads as isChecked()/setChecked() rather than
	 * getIsChecked().
	 */
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
