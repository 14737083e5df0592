/*
 * Holds the table part of a JPA mapping: its name, the linked database table, and the join,
 * inverse-join and map-key column lists. clone gives deep copies of the three column lists. key
 * builds a hash-based identity string, and completeWith fills in missing values from a second
 * definition of the same table.
 */
package com.jalvinor.japedo.model.jpa;

import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * defines a table to map with a Class or Attribute. Used for &#x40;Table annotation
 */
public class JpaTable implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(JpaTable.class.getName());

	/** reference declared by &#x40;Table name attribute. needed as id     */
	private String name;

	/** reference to Table          */
	private Table dbTable;

	/** used in JoinTable annotation                       */
	private List<JpaColumn> mapKeyColumns = new ArrayList<JpaColumn>();

	/** used in JoinTable annotation                       */
	private List<JpaColumn> joinColumns = new ArrayList<JpaColumn>();

	/** used in JoinTable annotation                       */
	private List<JpaColumn> inverseJoinColumns = new ArrayList<JpaColumn>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<JpaColumn> getJoinColumns() {
		return joinColumns;
	}

	public void setJoinColumns(List<JpaColumn> joinColumns) {
		this.joinColumns = joinColumns;
	}

	public List<JpaColumn> getInverseJoinColumns() {
		return inverseJoinColumns;
	}

	public void setInverseJoinColumns(List<JpaColumn> inverseJoinColumns) {
		this.inverseJoinColumns = inverseJoinColumns;
	}

	public List<JpaColumn> getMapKeyColumns() {
		return mapKeyColumns;
	}

	public void setMapKeyColumns(List<JpaColumn> keyColumn) {
		this.mapKeyColumns = keyColumn;
	}

	public Table getDbTable() {
		return dbTable;
	}

	public void setDbTable(Table dbTable) {
		this.dbTable = dbTable;
	}

	@Override
	public Object clone() {
		try {
			JpaTable cloned = (JpaTable) super.clone();
			cloned.joinColumns = new ArrayList<JpaColumn>();
			joinColumns.stream().forEach(j -> cloned.joinColumns.add((JpaColumn) j.clone()));
			cloned.mapKeyColumns = new ArrayList<JpaColumn>();
			mapKeyColumns.stream().forEach(j -> cloned.mapKeyColumns.add((JpaColumn) j.clone()));
			cloned.inverseJoinColumns = new ArrayList<JpaColumn>();
			inverseJoinColumns.stream().forEach(j -> cloned.inverseJoinColumns.add((JpaColumn) j.clone()));
			return cloned;
		} catch (CloneNotSupportedException e) {
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
			// Wraps the checked exception in an unchecked one, so callers can use clone without a
			// try block.
			throw new JapedoRuntimeException(e);
		}
	}
	
	/**
	 * Concatenates the key of every join and inverse-join column plus the name, then returns the
	 * decimal hashCode of that string. Map-key columns and dbTable do not affect the result, and a
	 * null name contributes "null".
	 */
	public String key() {
		StringBuilder b = new StringBuilder();
		for (JpaColumn col : joinColumns) {
			b.append(col.key());
		}
		for (JpaColumn col : inverseJoinColumns) {
			b.append(col.key());
		}
		b.append(name);
		return String.valueOf(b.toString().hashCode());
	}

	/**
	 * Merges column lists from jcTab through JpaColumn.completeWith. Only the name is filled, and
	 * only when it is still null, so values already set here win.
	 */
	public void completeWith(JpaTable jcTab) {
		JpaColumn.completeWith(inverseJoinColumns, jcTab.getInverseJoinColumns());
		JpaColumn.completeWith(joinColumns, jcTab.getJoinColumns());
		JpaColumn.completeWith(mapKeyColumns, jcTab.getMapKeyColumns());
		if (name == null) {
			name = jcTab.getName();
		}
	}

}
