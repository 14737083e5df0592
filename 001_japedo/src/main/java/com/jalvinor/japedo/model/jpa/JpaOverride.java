/*
 * Holds an override for one named attribute or association, given as a column, join columns or a
 * join table, and merges a second definition of the same override into it.
 */
package com.jalvinor.japedo.model.jpa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * a javax.persistence.AssociationOverride or
 * javax.persistence.AttributeOverride
 */
public class JpaOverride implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private JpaTable joinTable;

	private List<JpaColumn> joinColumns = new ArrayList<JpaColumn>();

	private JpaColumn column;

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the joinTable
	 */
	public JpaTable getJoinTable() {
		return joinTable;
	}

	/**
	 * @param joinTable the joinTable to set
	 */
	public void setJoinTable(JpaTable joinTable) {
		this.joinTable = joinTable;
	}

	/**
	 * @return the joinColumns
	 */
	public List<JpaColumn> getJoinColumns() {
		return joinColumns;
	}

	/**
	 * @param joinColumns the joinColumns to set
	 */
	public void setJoinColumns(List<JpaColumn> joinColumns) {
		this.joinColumns = joinColumns;
	}

	/**
	 * @return the column
	 */
	public JpaColumn getColumn() {
		return column;
	}

	/**
	 * @param column the column to set
	 */
	public void setColumn(JpaColumn column) {
		this.column = column;
	}

	/**
	 * Fills without replacing. A missing column or join table is created and then completed from
	 * jcOver, join columns are paired by name through JpaColumn.completeWith, and the name is
	 * taken only while it is still null.
	 */
	public void completeWith(final JpaOverride jcOver) {
		if (jcOver.getColumn() != null) {
			if (column == null) {
				column = new JpaColumn();
			}
			column.completeWith(jcOver.getColumn());
		}

		JpaColumn.completeWith(joinColumns, jcOver.getJoinColumns());

		if (jcOver.getJoinTable() != null) {
			if (joinTable == null) {
				joinTable = new JpaTable();
			}
			joinTable.completeWith(jcOver.getJoinTable());
		}

		if (name == null) name = jcOver.getName();
	}

	/**
	 * Pairs overrides by name, which must be set on every jcList entry because equals is called on
	 * it. An unmatched override is appended as a new, empty override and then filled from jcOver,
	 * so ormList can only grow.
	 */
	public static void completeWith(List<JpaOverride> ormList, final List<JpaOverride> jcList) {
		for (JpaOverride jcOver : jcList) {
			JpaOverride ormOver = null;
			for (JpaOverride o : ormList) {
				if (jcOver.getName().equals(o.getName())) {
					ormOver = o;
					break;
				}
			}
			if (ormOver == null) {
				ormOver = new JpaOverride();
				ormList.add(ormOver);
			}
			ormOver.completeWith(jcOver);
		}
	}

}
