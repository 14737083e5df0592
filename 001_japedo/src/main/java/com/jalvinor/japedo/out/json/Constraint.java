/*
 * Copies a database-model constraint into the shape written as JSON by Jackson, under output keys
 * such as primKeyTable and primKeyColumn. The no-argument constructor leaves every field null. The
 * copying constructor takes over the name, the type, the referenced table and column, and the
 * constrained column. Jackson finds the private fields through their @JsonProperty annotations,
 * since the class has no getters.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.db.ConstraintType;

@JsonClassDescription(value = "Description of a database constraint")
public class Constraint {

    public Constraint() {
        super();
    }

    /**
     * The two primKey fields only mean something for a foreign key, yet they are copied for every
     * type, so a primary key constraint carries whatever the model returns for them.
     */
    public Constraint(com.jalvinor.japedo.model.db.Constraint con) {
        super();
        this.name = con.getName();
        this.type = con.getType();
        this.primaryKeyTable = con.getPrimaryKeyTable();
        this.primaryKeyColumn = con.getPrimaryKeyColumn();
        this.column = con.getColumn();
    }

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Constraint name")
    private String name;

    @JsonProperty("type")
    @JsonPropertyDescription(value = "Constraint type [primary or foreign key constraint]")
    private ConstraintType type;

    @JsonProperty("primKeyTable")
    @JsonPropertyDescription(value = "For a foreign key constraint the table that hosts the referenced column")
    private String primaryKeyTable;

    @JsonProperty("primKeyColumn")
    @JsonPropertyDescription(value = "For a foreign key constraint the column that is referenced")
    private String primaryKeyColumn;

    @JsonProperty("column")
    @JsonPropertyDescription(value = "Depending on the constraint type either the primary or foreign key column")
    private String column;

}
