/*
 * Copies a JPA id generator model into its JSON form, one flat record for both sequence and table
 * generators. Table-generator fields such as the primary key column and value column sit beside
 * the sequence name, and entities holds the ids of the entities that use this generator. Only the
 * copying constructor exists, and it sets every field from the model.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Set;

@JsonClassDescription(value = "Description of a generator for generating unique ids for entities")
public class IdGenerator {

    public IdGenerator(com.jalvinor.japedo.model.jpa.IdGenerator g) {
        super();
        this.id = g.getId();
        this.name = g.getQualifiedName();
        // getGeneratorType() must be non-null, because name() is called on it; the enum constant's
        // name becomes the type string, such as SEQUENCE or TABLE.
        this.generatorType = g.getGeneratorType().name();
        // allocationSize and initialValue are boxed Integer fields, so they can hold null and
        // Jackson then writes null, not 0.
        this.allocationSize = g.getAllocationSize();
        this.initialValue = g.getInitialValue();
        this.pkColumnName = g.getPkColumnName();
        this.pkColumnValue = g.getPkColumnValue();
        this.tableName = g.getTableName();
        this.valueColumnName = g.getValueColumnName();
        this.sequenceName = g.getSequenceName();
        this.entities = g.getEntityIds();
    }

    @JsonProperty("id")
    @JsonPropertyDescription(value = "A unique id of this generator")
    private String id;

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Generator name")
    private String name;

    @JsonProperty("type")
    @JsonPropertyDescription(value = "Generator type as one of [SEQUENCE, TABLE]")
    private String generatorType;

    @JsonProperty("allSize")
    @JsonPropertyDescription(value = "The amount to increment by when allocating id numbers from the table generator")
    private Integer allocationSize;

    @JsonProperty("initValue")
    @JsonPropertyDescription(value = "The initial value to be used by this table generator to initialize the column that stores the last value generated")
    private Integer initialValue;

    @JsonProperty("primKeyColumn")
    @JsonPropertyDescription(value = "Name of the primary key column in the table")
    private String pkColumnName;

    @JsonProperty("primKeyValue")
    @JsonPropertyDescription(value = "The primary key value in the generator table that distinguishes this set of generated values from others that may be stored in the table")
    private String pkColumnValue;

    @JsonProperty("table")
    @JsonPropertyDescription(value = "Name of table that stores the generated id values")
    private String tableName = "";

    @JsonProperty("valueColumn")
    @JsonPropertyDescription(value = "Name of the column that stores the last value generated")
    private String valueColumnName;

    @JsonProperty("sequence")
    @JsonPropertyDescription(value = "The name of the database sequence object from which to obtain primary key values")
    private String sequenceName = "";

    @JsonProperty("entities")
    @JsonPropertyDescription(value = "List of entities that use this generator to generate unique ids")
    private Set<String> entities;

}
