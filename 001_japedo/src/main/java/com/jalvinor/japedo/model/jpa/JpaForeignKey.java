package com.jalvinor.japedo.model.jpa;

import java.io.Serializable;

/**
 * embeds all necessary information about a foreign key constraint stored on the
 * JpaClassAttribute.
 */
public class JpaForeignKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName;

	private String columnName;

	/**
	 * Both values are fixed at construction. There are no setters.
	 */
	public JpaForeignKey(String tableName, String columnName) {
		super();
		this.tableName = tableName;
		this.columnName = columnName;
	}

	/**
	 * @return the tableName
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

}
