/*
 * Models one database table: its columns, indexes and constraints are kept in sets ordered by
 * name, and remarks, type and layout values are held alongside them. Jackson writes each field
 * under a two-letter key. Fields marked JsonIgnore (the owning database, the mapped JPA class sets
 * and the diagram) are left out of the JSON, and id lists travel in their place. Javers compares
 * tables only on the fields declared here without DiffIgnore, so a diff reports changes to
 * columns, indexes, constraints, remarks and type. ID generators link themselves in by adding
 * their ids to idGeneratorIds.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.AbstractModel;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.javers.core.metamodel.annotation.DiffIgnore;

public class Table extends AbstractModel implements Serializable {

    private static final Logger LOG = Logger.getLogger(Table.class.getName());

    private static final long serialVersionUID = 1L;

    /**
     * Back-reference to the owning database. It is kept out of both JSON and diffs, so it stays
     * null after a table is read from JSON until setDatabase is called.
     */
    @DiffIgnore
    @JsonIgnore
    private Database database;

    /**
     * Columns are ordered by name with case-sensitive String.compareTo. The TreeSet treats a
     * result of 0 as a duplicate, so adding a second column with an equal name is ignored and the
     * first one is kept. For example, "ID" and "id" are both kept, with "ID" sorting first.
     */
    @JsonProperty("co")
    private Set<Column> columns = new TreeSet<Column>(new Comparator<Column>() {
        public int compare(Column o1, Column o2) {
            if (o1 != null && o1.getName() != null && o2 != null) {
                return o1.getName().compareTo(o2.getName());
            } else {
                return 0;
            }
        };
    });

    /**
     * Indexes follow the same name ordering and duplicate rule as columns.
     */
    @JsonProperty("in")
    private Set<Index> indexes = new TreeSet<Index>(new Comparator<Index>() {
        public int compare(Index o1, Index o2) {
            if (o1 != null && o1.getName() != null && o2 != null) {
                return o1.getName().compareTo(o2.getName());
            } else {
                return 0;
            }
        };
    });

    /**
     * Constraints follow the same name ordering and duplicate rule, and are serialized under "fk".
     */
    @JsonProperty("fk")
    private Set<Constraint> constraints = new TreeSet<Constraint>(new Comparator<Constraint>() {
        public int compare(Constraint o1, Constraint o2) {
            if (o1 != null && o1.getName() != null && o2 != null) {
                return o1.getName().compareTo(o2.getName());
            } else {
                return 0;
            }
        };
    });


    @JsonProperty("re")
    private String tableRemarks;

    @JsonProperty("ty")
    private String type;

    /**
     * This field and every field declared after it are marked DiffIgnore, so changing any of them
     * never shows up as a change to the table in a Javers diff.
     */
    @DiffIgnore
    @JsonProperty("cr")
    private String hasColumnRemarks;

    @DiffIgnore
    @JsonProperty("de")
    private String hasColumnDefaults;

    @DiffIgnore
    @JsonProperty("la")
    private String label;

    
    /**
     * JPA classes mapped to this table, kept only in memory. The JSON carries the separate
     * entityIds list instead, and setting one of the two fields does not update the other.
     */
    @DiffIgnore
    @JsonIgnore
    private Set<JpaClass> entities = new HashSet<JpaClass>();

    @DiffIgnore
    @JsonProperty("me")
    private List<String> entityIds;

    @DiffIgnore
    @JsonIgnore
    private Set<JpaClass> associatedEntities = new HashSet<JpaClass>();

    @DiffIgnore
    @JsonProperty("ae")
    private List<String> associatedEntityIds;

    @DiffIgnore
    @JsonProperty("cs")
    private Integer colspan;

    /**
     * Ids of ID generators that point at this table. The field starts null and is created by
     * IdGenerator.combineTable on first use, so getIdGeneratorIds may return null.
     */
    @JsonProperty("gi")
    @DiffIgnore
    private Set<String> idGeneratorIds;
    
    @JsonProperty("pi")
    @DiffIgnore
    private String partitionId;
    
    /**
     * Neither written to JSON nor compared in diffs.
     */
    @DiffIgnore
    @JsonIgnore
    private String svgDiagram;
    
    
    public Table() {
    }

    /**
     * Stores the given name as the qualified name. IdGenerator.combineTable matches its table name
     * against this value, ignoring case.
     */
    public Table(String tableName) {
        super();
        this.setQualifiedName(tableName);
    }

    /**
     * Scans the columns in name order and returns the first whose name equals columnName ignoring
     * case, or null when none match. For example, findColumn("ID") finds a column named "id", even
     * though the set itself orders names case-sensitively.
     */
    public Column findColumn(String columnName) {
        return columns.stream().filter(c -> c.getName().equalsIgnoreCase(columnName)).findFirst().orElse(null);
    }

    public Set<Column> getColumns() {
        return columns;
    }

    
    public Set<Index> getIndexes() {
        return indexes;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Set<Constraint> getConstraints() {
        return constraints;
    }

    
    public String getType() {
        return type;
    }

    
    public void setType(String type) {
        this.type = type;
    }

    
    public String getTableRemarks() {
        return tableRemarks;
    }

    
    public void setTableRemarks(String remarks) {
        this.tableRemarks = remarks;
    }

    
    public Set<JpaClass> getEntities() {
        return entities;
    }

    
    public void setEntities(Set<JpaClass> entities) {
        this.entities = entities;
    }

    public Set<JpaClass> getAssociatedEntities() {
        return associatedEntities;
    }

    public void setAssociatedEntities(Set<JpaClass> associatedEntities) {
        this.associatedEntities = associatedEntities;
    }

    
    
    public String getHasColumnRemarks() {
        return hasColumnRemarks;
    }

    
    public void setHasColumnRemarks(String hasColumnRemarks) {
        this.hasColumnRemarks = hasColumnRemarks;
    }

    
    public String getHasColumnDefaults() {
        return hasColumnDefaults;
    }

    
    public void setHasColumnDefaults(String hasColumnDefaults) {
        this.hasColumnDefaults = hasColumnDefaults;
    }

    
    public String getLabel() {
        return label;
    }

    
    public void setLabel(String label) {
        this.label = label;
    }

    
    public List<String> getEntityIds() {
        return entityIds;
    }

    
    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }

    public List<String> getAssociatedEntityIds() {
        return associatedEntityIds;
    }

    public void setAssociatedEntityIds(List<String> associatedEntityIds) {
        this.associatedEntityIds = associatedEntityIds;
    }

    
    public Integer getColspan() {
        return colspan;
    }

    
    public void setColspan(Integer colspan) {
        this.colspan = colspan;
    }

    
    public Set<String> getIdGeneratorIds() {
        return idGeneratorIds;
    }

    
    public void setIdGeneratorIds(Set<String> idGeneratorIds) {
        this.idGeneratorIds = idGeneratorIds;
    }

    
    public String getPartitionId() {
        return partitionId;
    }

    
    public void setPartitionId(String partitionId) {
        this.partitionId = partitionId;
    }

    
    public String getSvgDiagram() {
        return svgDiagram;
    }

    
    public void setSvgDiagram(String svgDiagram) {
        this.svgDiagram = svgDiagram;
    }

}
