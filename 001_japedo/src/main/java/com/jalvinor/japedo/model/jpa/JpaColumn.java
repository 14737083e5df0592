/*
 * Holds the values of a column or join column mapping, using Boolean and Integer wrappers so that
 * null marks a value that was not given, and links to the database Column once
 * JpaClassAttribute.combine finds it. completeWith fills only still-null fields from a second
 * definition, either for one column or for whole lists matched by name. toDefaults then replaces
 * any remaining nulls in length, unique and nullable with fixed defaults. clone and key both leave
 * the database Column out, so copies start unlinked and keys depend only on the mapping values.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Column;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * An JPA Column. Represents both javax.persistence.Column and
 * javax.persistence. JoinColumn annotations. Provides a link to a database
 * column.
 */
@JsonClassDescription(value = "Definition of a Column in JPA annotations")
public class JpaColumn implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(JpaColumn.class.getName());

	public static final int DEFAULT_DISCRIMINATOR_LENGTH = 31;

	public static final int DEFAULT_COLUMN_LENGTH = 255;

	/**
	 * Null means not specified, so completeWith can still fill it. toDefaults turns null into
	 * true.
	 */
	@JsonProperty("nullable")
	@JsonPropertyDescription("Flag if the column definition allows null values in the column")
	private Boolean nullable;

	@JsonProperty("name")
	@JsonPropertyDescription("Column name")
	private String name;

	@JsonProperty("referencedColumn")
	@JsonPropertyDescription("If this column defines a foreign key relation the column name in the referenced table")
	private String referencedColumnName;

	@JsonProperty("length")
	@JsonPropertyDescription("Column length as defined by the column definition")
	private Integer length;

	@JsonProperty("table")
	@JsonPropertyDescription("The name of the table that contains the column. If a table is not specified, the column is assumed to be in the primary table of the applicable entity")
	private String tableName;

	@JsonProperty("unique")
	@JsonPropertyDescription("Flag if the column definition requires uniqueness of the column values")
	private Boolean unique;

	/**
	 * Database column found by JpaClassAttribute.combine, or null when none matched. It is left
	 * out of JSON, key and clones.
	 */
	@JsonIgnore
	private Column column;

	/**
	 * @return the nullable
	 */
	public Boolean isNullable() {
		return nullable;
	}

	/**
	 * @param nullable the nullable to set
	 */
	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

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
	 * @return the referencedColumnName
	 */
	public String getReferencedColumnName() {
		return referencedColumnName;
	}

	/**
	 * @param referencedColumnName the referencedColumnName to set
	 */
	public void setReferencedColumnName(String referencedColumnName) {
		this.referencedColumnName = referencedColumnName;
	}

	/**
	 * Returns table name
	 * 
	 * @return the table
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName the tableName to set
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * @return the unique
	 */
	public Boolean isUnique() {
		return unique;
	}

	/**
	 * @param unique the unique to set
	 */
	public void setUnique(Boolean unique) {
		this.unique = unique;
	}

	public Integer getLength() {
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(Integer length) {
		this.length = length;
	}

	@Override
	public Object clone() {
		try {
			JpaColumn cloned = (JpaColumn) super.clone();
			// The copy starts without a database link and gets one only when it is combined again.
			cloned.column = null;
			return cloned;
		} catch (CloneNotSupportedException e) {
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
			throw new JapedoRuntimeException(e);
		}

	}

	public String key() {
		// Hash of the six mapping values without the database link, so columns with equal values
		// give equal keys.
		return String.valueOf(Objects.hash(length, name, nullable, referencedColumnName, tableName, unique));
	}

	public void toDefaults() {
		// Fills only unset values: a length of 10 stays 10, while a null length becomes 255.
		if (length == null) length = DEFAULT_COLUMN_LENGTH;
		if (unique == null) unique = false;
		if (nullable == null) nullable = true;
	}

	public void completeWith(final JpaColumn jcCol) {
		// Values already set win. For example, name C1 here and C2 in jcCol stays C1.
		if (length == null) length = jcCol.getLength();
		if (name == null) name = jcCol.getName();
		if (nullable == null) nullable = jcCol.isNullable();
		if (referencedColumnName == null) referencedColumnName = jcCol.getReferencedColumnName();
		if (tableName == null) tableName = jcCol.getTableName();
		if (unique == null) unique = jcCol.isUnique();
	}

	public static void completeWith(List<JpaColumn> ormCols, final List<JpaColumn> jcCols) {
		for (JpaColumn jcCol : jcCols) {
			JpaColumn ormCol = null;
			for (JpaColumn c : ormCols) {
				// Matching is by name, and every jcCols entry needs a name, because equals is
				// called on it. Entries in ormCols that no jcCol matches stay unchanged.
				if (jcCol.getName().equals(c.getName())) {
					ormCol = c;
					break;
				}
			}
			if (ormCol == null) {
				// A column that exists only in jcCols is added as a new empty column and then
				// filled from it, so the list grows by one.
				ormCol = new JpaColumn();
				ormCols.add(ormCol);
			}
			ormCol.completeWith(jcCol);
		}
	}

	public Column getColumn() {
		return column;
	}

	public void setColumn(Column column) {
		this.column = column;
	}

}
