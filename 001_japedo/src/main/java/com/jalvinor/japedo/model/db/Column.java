/*
 * Holds one column of a table or view as read from the database. Its fields are written to JSON
 * under two-letter keys. Javers compares columns by name and skips the fields marked DiffIgnore,
 * so only the column's own properties count as differences. The id is derived from the table's
 * qualified name and the column name. The links and the JPA attribute list tie the column to the
 * Java side of the model.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.json.DbLinkModel;

import java.util.ArrayList;
import java.util.List;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;

/**
 * a column of a database table or view
 */
public class Column {

    /**
     * The name is the Javers identity, so two compared columns with equal names count as the same
     * column and only their other fields can differ.
     */
    @Id
    @JsonProperty("na")
    private String name;

    /**
     * The id is left out of diffs because it is a derived key, not a property. The no-argument
     * constructor leaves it null until setId runs.
     */
    @DiffIgnore
    @JsonProperty("id")
    private String id;

    @JsonProperty("ct")
    private String columnType;

    /**
     * The size is a plain int, so it reads 0 when it was never set.
     */
    @JsonProperty("si")
    private int size;

    @JsonProperty("dv")
    private String defaultValue;

    @JsonProperty("re")
    private String remark;

    /**
     * These four flags default to false, so an unset flag and a false one look the same.
     */
    @JsonProperty("nu")
    private boolean nullable;

    @JsonProperty("pk")
    private boolean primaryKey;

    @JsonProperty("fk")
    private boolean foreignKey;

    @JsonProperty("un")
    private boolean unique;

    /**
     * 1 if the column is the discriminator column of an entity
     */
    @DiffIgnore
    @JsonProperty("dc")
    private int isDiscriminatorColumn;

    /**
     * links to the JPA attributes mapped to this column
     */
    @DiffIgnore
    @JsonProperty("li")
    private List<DbLinkModel> links;

    /**
     * The back reference is not written to JSON. A column read from JSON has no table until
     * setTable is called, and hashId throws a NullPointerException before that.
     */
    @DiffIgnore
    @JsonIgnore
    private Table table;

    /**
     * This list starts empty, is neither written nor compared, and has no setter, so callers add
     * to the live list that the getter returns.
     */
    @DiffIgnore
    @JsonIgnore
    private List<JpaClassAttribute> classAttributes = new ArrayList<>();

    public Column() {
    }

    /**
     * The table must be non-null here, because hashId reads its qualified name.
     */
    public Column(Table table, String name) {
        this.table = table;
        this.name = name;
        // The id is computed once. A later setName or setTable does not change it.
        this.id = hashId();
    }

    /**
     * Like {@link JpaClassAttribute#hashId()}: the minus sign of the hash code becomes "x".
     * Requires the table to be set.
     */
    public String hashId() {
        // Equal table and column names always give equal ids. For example, if the joined string
        // has hash code -12345, the id is "x12345", and a positive hash code such as 678 stays
        // "678".
        return String.valueOf((table.getQualifiedName() + "." + name).hashCode()).replaceAll("-", "x");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(boolean foreignKey) {
        this.foreignKey = foreignKey;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public int getIsDiscriminatorColumn() {
        return isDiscriminatorColumn;
    }

    public void setIsDiscriminatorColumn(int isDiscriminatorColumn) {
        this.isDiscriminatorColumn = isDiscriminatorColumn;
    }

    /**
     * Unlike classAttributes, the links list has no default, so it is null until setLinks is
     * called.
     */
    public List<DbLinkModel> getLinks() {
        return links;
    }

    public void setLinks(List<DbLinkModel> links) {
        this.links = links;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public List<JpaClassAttribute> getClassAttributes() {
        return classAttributes;
    }

}
