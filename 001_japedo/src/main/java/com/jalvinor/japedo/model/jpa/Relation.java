/*
 * Models one JPA relationship of an attribute: its kind, fetch type, cascades, join columns, join
 * table, map-key details, order column and target type. clone copies the collections and the join
 * table, so a copied relation can be changed on its own. key gives a hash-based identity.
 * completeWith merges a second definition of the same relation into this one, filling only the
 * fields that are still unset.
 */
package com.jalvinor.japedo.model.jpa;

import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Represents the JPA relation for an {@link JpaAttribute attribute}. It is used for annotations &#x40;ManyToOne, &#x40;ManyToMany,
 * &#x40;OneToMany and &#x40;OneToOne
 */
public class Relation implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(Relation.class.getName());

	/** lazy or eager loading of relation table                  */
	private FetchType fetchType;

	/** type of the relation                                     */
	private RelationType relationType;

	/**
	 * Set by callers through setBiDirectional; nothing in this class changes it.
	 */
	private boolean biDirectional = false;

	/** used in JoinColumn annotation                            */
	private List<JpaColumn> joinColumns = new ArrayList<JpaColumn>();

	/** used in MapKeyColumn annotation                          */
	private JpaColumn mapKeyColumn;

	/** used in PrimaryKeyJoinColumn annotation                  */
	private List<JpaColumn> primaryKeyJoinColumns = new ArrayList<JpaColumn>();

	/** used in JoinTable annotation                             */
	private JpaTable joinTable;

	/** target entity of the relation. */
	private String targetType;

	/**
	 * The resolved class object for targetType, set separately from the name string.
	 */
	private JpaClass targetTypeClass;

	/** type of the Map key. In case of a Map field, not the targetType classname but 
	 * the mapKeyType classname. */
	private String mapKeyType;

	private JpaClass mapKeyEntityClass;

	/** cascades of the relation                                 */
	private List<CascadeType> cascades = new ArrayList<CascadeType>();

	/** optional attribute of the relation */
	private Boolean optional;

	/**
	 * value of the MapsId annotation
	 */
	private String mapsId;

	/**
	 * name of the corresponding JPA class variable which is related;
	 */
	private String mappedBy;

	private JpaColumn orderColumn;

	@Override
	public Object clone() {
		// Cascades are copied into a new list, though the enum values themselves are shared. Join
		// columns, primary-key join columns and the join table are cloned. mapKeyColumn,
		// orderColumn and the two JpaClass references still point to the same objects as the
		// original.
		try {
			Relation clone;
			clone = (Relation) super.clone();
			clone.cascades = new ArrayList<CascadeType>();
			cascades.stream().forEach(c -> clone.cascades.add(c));
			clone.joinColumns = new ArrayList<JpaColumn>();
			joinColumns.stream().forEach(j -> clone.joinColumns.add((JpaColumn) j.clone()));
			if (joinTable != null) {
				clone.joinTable = (JpaTable) joinTable.clone();
			}
			clone.primaryKeyJoinColumns = new ArrayList<JpaColumn>();
			primaryKeyJoinColumns.stream().forEach(j -> clone.primaryKeyJoinColumns.add((JpaColumn) j.clone()));
			return clone;
		} catch (CloneNotSupportedException e) {
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
			throw new JapedoRuntimeException(e);
		}
	}

	public FetchType getFetchType() {
		return fetchType;
	}

	public void setFetchType(FetchType fetchType) {
		this.fetchType = fetchType;
	}

	public RelationType getRelationType() {
		return relationType;
	}

	public void setRelationType(RelationType relationType) {
		this.relationType = relationType;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetEntity) {
		this.targetType = targetEntity;
	}

	public String getMappedBy() {
		return mappedBy;
	}

	public void setMappedBy(String mappedBy) {
		this.mappedBy = mappedBy;
	}

	public List<CascadeType> getCascades() {
		return cascades;
	}

	public void setCascades(List<CascadeType> cascades) {
		this.cascades = cascades;
	}

	public Boolean isOptional() {
		return optional;
	}

	public void setOptional(Boolean optional) {
		this.optional = optional;
	}

	@Override
	public String toString() {
		return "Relation [fetchType=" + fetchType + ", relationType=" + relationType + ", targetEntity=" + targetType
				+ ", mappedBy=" + mappedBy + ", optional=" + optional + "]";
	}

	public List<JpaColumn> getJoinColumns() {
		return joinColumns;
	}

	public void setJoinColumns(List<JpaColumn> joinColumns) {
		this.joinColumns = joinColumns;
	}

	public JpaTable getJoinTable() {
		return joinTable;
	}

	public void setJoinTable(JpaTable joinTable) {
		this.joinTable = joinTable;
	}

	public List<JpaColumn> getPrimaryKeyJoinColumns() {
		return primaryKeyJoinColumns;
	}

	public void setPrimaryKeyJoinColumns(List<JpaColumn> primaryKeyJoinColumns) {
		this.primaryKeyJoinColumns = primaryKeyJoinColumns;
	}

	public String getMapsId() {
		return mapsId;
	}

	public void setMapsId(String mapsId) {
		this.mapsId = mapsId;
	}

	public JpaColumn getOrderColumn() {
		return orderColumn;
	}

	public void setOrderColumn(JpaColumn orderColumn) {
		this.orderColumn = orderColumn;
	}

	public String getMapKeyType() {
		return mapKeyType;
	}

	public void setMapKeyType(String mapKeyEntity) {
		this.mapKeyType = mapKeyEntity;
	}

	public JpaClass getMapKeyEntityClass() {
		return mapKeyEntityClass;
	}

	public void setMapKeyEntityClass(JpaClass mapKeyEntityClass) {
		this.mapKeyEntityClass = mapKeyEntityClass;
	}

	public JpaColumn getMapKeyColumn() {
		return mapKeyColumn;
	}

	public void setMapKeyColumn(JpaColumn mapKeyColumn) {
		this.mapKeyColumn = mapKeyColumn;
	}

	public boolean isBiDirectional() {
		return biDirectional;
	}

	public void setBiDirectional(boolean biDirectional) {
		this.biDirectional = biDirectional;
	}

	/**
	 * Builds a string from the join-column keys, the map-key column key and the join-table key,
	 * writing "null" for each missing part. It then hashes that string with cascades, fetchType
	 * and targetType through Objects.hash. mappedBy, optional, mapsId and the order column do not
	 * affect the key.
	 */
	public String key() {
		StringBuilder b = new StringBuilder();
		for (JpaColumn col : joinColumns) {
			b.append(col.key());
		}
		b.append(mapKeyColumn == null ? "null" : mapKeyColumn.key());
		b.append(joinTable == null ? "null" : joinTable.key());
		return String.valueOf(Objects.hash(cascades, fetchType, b.toString(), targetType));
	}

	/**
	 * With completeFromOrm true, only a missing targetType is copied from jcRel and every other
	 * field is left as it is. With false, each field that is still unset here takes jcRel's value.
	 */
	public void completeWith(Relation jcRel, boolean completeFromOrm) {

		// Cascades are copied only when this relation has none, so a non-empty list is never
		// merged with jcRel's list.
		if (cascades.isEmpty() && !completeFromOrm) {
			cascades.addAll(jcRel.getCascades());
		}
		if (fetchType == null && !completeFromOrm) {
			fetchType = jcRel.getFetchType();
		}
		if (!completeFromOrm) {
			JpaColumn.completeWith(joinColumns, jcRel.getJoinColumns());
			JpaColumn.completeWith(primaryKeyJoinColumns, jcRel.getPrimaryKeyJoinColumns());
			if (jcRel.getJoinTable() != null) {
				// Creates an empty join table so that a join table declared only by jcRel is still
				// completed into this relation.
				if (joinTable == null) {
					joinTable = new JpaTable();
				}
				joinTable.completeWith(jcRel.getJoinTable());
			}
		}

		if (jcRel.getMapKeyColumn() != null && !completeFromOrm) {
			// The map-key column and the order column follow the same create-then-complete step as
			// the join table.
			if (mapKeyColumn == null) {
				mapKeyColumn = new JpaColumn();
			}
			mapKeyColumn.completeWith(jcRel.getMapKeyColumn());
		}
		if (mapKeyType == null && !completeFromOrm) {
			mapKeyType = jcRel.getMapKeyType();
		}
		if (mappedBy == null && !completeFromOrm) {
			mappedBy = jcRel.getMappedBy();
		}
		if (mapsId == null && !completeFromOrm) {
			mapsId = jcRel.getMapsId();
		}
		if (optional == null && !completeFromOrm) {
			optional = jcRel.isOptional();
		}
		if (jcRel.getOrderColumn() != null && !completeFromOrm) {
			if (orderColumn == null) {
				orderColumn = new JpaColumn();
			}
			orderColumn.completeWith(jcRel.getOrderColumn());
		}

		// This is the only field that is also filled when completeFromOrm is true.
		if (targetType == null) {
			targetType = jcRel.getTargetType();
		}
	}

	public JpaClass getTargetTypeClass() {
		return targetTypeClass;
	}

	public void setTargetTypeClass(JpaClass targetTypeClass) {
		this.targetTypeClass = targetTypeClass;
	}

}
