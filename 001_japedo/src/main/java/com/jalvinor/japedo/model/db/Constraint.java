/*
 * Describes one key constraint on a single column. Its fields are written to JSON under two-letter
 * keys. Javers identifies it by name and ignores the referenced table's id. A primary key needs
 * only a name, a type and a column. A foreign key also carries the referenced table and column and
 * its delete and update rules, which the three-argument constructor leaves null.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;

/**
 * a primary or foreign key constraint on one column of a table
 */
public class Constraint {

    /**
     * The name is the Javers identity, so constraints are matched by name when applications are
     * compared.
     */
    @Id
    @JsonProperty("na")
    private String name;

    @JsonProperty("ty")
    private ConstraintType type;

    /**
     * the primary or foreign key column
     */
    @JsonProperty("co")
    private String column;

    /**
     * for a foreign key the referenced table, as it is keyed in the database's tables
     */
    @JsonProperty("pt")
    private String primaryKeyTable;

    /**
     * This is the column in the referenced table that the foreign key points to.
     */
    @JsonProperty("pc")
    private String primaryKeyColumn;

    /**
     * id of the referenced table; set for foreign keys only
     */
    @DiffIgnore
    @JsonProperty("pi")
    private String pkTableId;

    /**
     * The delete and update rules stay null until they are set, as they do for any constraint
     * built with the short constructor.
     */
    @JsonProperty("dr")
    private ReferentialRule deleteRule;

    @JsonProperty("ur")
    private ReferentialRule updateRule;

    public Constraint() {
    }

    /**
     * Only the name, type and column are set here. The caller must add the referenced table,
     * column, id and rules for a foreign key.
     */
    public Constraint(String name, ConstraintType type, String column) {
        this.name = name;
        this.type = type;
        this.column = column;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConstraintType getType() {
        return type;
    }

    public void setType(ConstraintType type) {
        this.type = type;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getPrimaryKeyTable() {
        return primaryKeyTable;
    }

    public void setPrimaryKeyTable(String primaryKeyTable) {
        this.primaryKeyTable = primaryKeyTable;
    }

    public String getPrimaryKeyColumn() {
        return primaryKeyColumn;
    }

    public void setPrimaryKeyColumn(String primaryKeyColumn) {
        this.primaryKeyColumn = primaryKeyColumn;
    }

    public String getPkTableId() {
        return pkTableId;
    }

    public void setPkTableId(String pkTableId) {
        this.pkTableId = pkTableId;
    }

    public ReferentialRule getDeleteRule() {
        return deleteRule;
    }

    public void setDeleteRule(ReferentialRule deleteRule) {
        this.deleteRule = deleteRule;
    }

    public ReferentialRule getUpdateRule() {
        return updateRule;
    }

    public void setUpdateRule(ReferentialRule updateRule) {
        this.updateRule = updateRule;
    }

}
