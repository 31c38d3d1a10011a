/*
 * Carries one stored trace as public fields that callers read and assign directly; only a few
 * fields have getters, and isChecked, which starts false, is a flag kept beside the stored
 * columns.
 */
package com.torvalix.xlapp.db;

/**
 * 轨迹主表（trace_main）的一行
 */
public class TraceMain {

	public int id;
	public String beginTime;
	public String endTime;
	public String memo;
	public String mi;// 里程（米）
	public int lineType;
	public String desc;
	public int isload;
	public int isbackups;
	public String area;// 区域
	public String file_path;// 上传到服务器后的文件路径
	public boolean isChecked = false;

	public int getId() {
		return id;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public int getLineType() {
		return lineType;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
}
