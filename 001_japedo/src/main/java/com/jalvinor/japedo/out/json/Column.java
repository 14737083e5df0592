/*
 * JSON form of a database column, copied from the model column. Its primary key and foreign key
 * flags are derived from the table's constraints that name this column.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.db.ConstraintType;

import java.util.List;
import java.util.stream.Collectors;

@JsonClassDescription("Description of a database column")
public class Column {

    @JsonProperty(value = "id")
    @JsonPropertyDescription("Unique id of the column")
    private String id;

    @JsonProperty(value = "name")
    @JsonPropertyDescription("Column name")
    private String name;

    @JsonProperty(value = "type")
    @JsonPropertyDescription("Column data type")
    private String columnType;

    @JsonProperty(value = "size")
    @JsonPropertyDescription("Column size")
    private Integer size;

    @JsonProperty(value = "default")
    @JsonPropertyDescription("Default value")
    private String defaultValue;

    @JsonProperty(value = "remark")
    @JsonPropertyDescription("Column remark")
    private String remark;

    @JsonProperty(value = "nullable")
    @JsonPropertyDescription("Flag if the column is nullable")
    private boolean nullable;

    /**
     * The no-argument constructor leaves every field at its default.
     */
    public Column() {
		
	}
    
    public Column(com.jalvinor.japedo.model.db.Table tab, com.jalvinor.japedo.model.db.Column col) {
    	this.id = col.getId();
    	this.name = col.getName();
    	this.columnType = col.getColumnType();
    	this.size = col.getSize();
    	this.defaultValue = col.getDefaultValue();
    	this.remark = col.getRemark();
    	this.nullable =  col.isNullable();
    	
    	// Constraints are matched by exact, case-sensitive column name; a column in both a primary
    	// key and a foreign key constraint gets both flags.
    	List<com.jalvinor.japedo.model.db.Constraint> constraints = tab.getConstraints().stream().filter(c -> c.getColumn().equals(this.name))
    			.collect(Collectors.toList());
    	if (constraints.stream().filter(c -> c.getType() == ConstraintType.PRIMARY_KEY).findFirst().isPresent()) {
    		this.primaryKey = true;
    	}
    	if (constraints.stream().filter(c -> c.getType() == ConstraintType.FOREIGN_KEY).findFirst().isPresent()) {
    		this.foreignKey = true;
    	}
    }

	/**
	 * These false initializers run before the constructor body even though they are declared after
	 * it, so the true values set there are kept.
	 */
	@JsonProperty(value = "primarykey")
    @JsonPropertyDescription("Flag if the column is a primary key")
	private boolean primaryKey = false;
	
	@JsonProperty(value = "foreignKey")
    @JsonPropertyDescription("Flag if the column is a foreign Key")
	private boolean foreignKey = false;

}
