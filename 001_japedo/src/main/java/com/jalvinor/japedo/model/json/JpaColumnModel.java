package com.jalvinor.japedo.model.json;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * a column of a JPA attribute with its table and, for a join column, the referenced table and
 * column
 */
public class JpaColumnModel {

    @JsonProperty("cn")
    private String columnName;

    @JsonProperty("tn")
    private String tableName;

    /**
     * id of the database table, "%" if the table is not in the database
     */
    @JsonProperty("ti")
    private String tableId;

    @JsonProperty("rn")
    private String refTableName;

    @JsonProperty("ri")
    private String refTableId;

    @JsonProperty("rc")
    private String refColumnName;

    /**
     * kind of column such as "Key", "Value" or "Ordered by"
     */
    @JsonProperty("ty")
    private String type;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getRefTableName() {
        return refTableName;
    }

    public void setRefTableName(String refTableName) {
        this.refTableName = refTableName;
    }

    public String getRefTableId() {
        return refTableId;
    }

    public void setRefTableId(String refTableId) {
        this.refTableId = refTableId;
    }

    public String getRefColumnName() {
        return refColumnName;
    }

    public void setRefColumnName(String refColumnName) {
        this.refColumnName = refColumnName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
