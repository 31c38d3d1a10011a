/*
 * Root of the serializable model classes; it holds the database row id that every model shares.
 */
package com.torvalix.xlapp.chart.models;

import java.io.Serializable;

/**
 * 所有数据模型的基类，id 为数据库自增主键
 */
public abstract class AbsModels implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
