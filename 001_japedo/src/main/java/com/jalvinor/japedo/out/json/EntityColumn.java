/*
 * Describes one column that a JPA attribute maps to, for JSON output. Names are first copied from
 * the JpaColumnModel. When a database model is supplied, the owning table and the referenced table
 * are looked up again by id, first among the database's tables and then among its views. The map
 * key of a match replaces the copied name.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.json.JpaColumnModel;

public class EntityColumn {

    public EntityColumn(com.jalvinor.japedo.model.db.Database database, JpaColumnModel c) {
        super();
        this.columnName = c.getColumnName();
        this.tableName = c.getTableName();
        this.refTableName = c.getRefTableName();
        this.refColumnName = c.getRefColumnName();
        this.type = c.getType();

        // Without a database, the names copied from the column model are final.
        if (database == null) {
            return;
        }
        // resolve table names by id, looking in the tables first and then in the views
        if (c.getRefTableId() != null) {
            // Views are searched only when no table has the id, and when neither matches, the name
            // copied from the model stays. Each table's and view's getId() must be non-null, as
            // equals is called on it.
            database.getTables().entrySet().stream().filter(e -> e.getValue().getId().equals(c.getRefTableId()))
                    .findFirst()
                    .ifPresentOrElse(t -> this.refTableName = t.getKey(),
                            () -> database.getViews().entrySet().stream()
                                    .filter(e -> e.getValue().getId().equals(c.getRefTableId())).findFirst()
                                    .ifPresent(t -> this.refTableName = t.getKey()));
        }
        // The same two-step lookup as for the referenced table, applied to the id of the owning
        // table.
        if (c.getTableId() != null) {
            database.getTables().entrySet().stream().filter(e -> e.getValue().getId().equals(c.getTableId())).findFirst()
                    .ifPresentOrElse(t -> this.tableName = t.getKey(),
                            () -> database.getViews().entrySet().stream()
                                    .filter(e -> e.getValue().getId().equals(c.getTableId())).findFirst()
                                    .ifPresent(t -> this.tableName = t.getKey()));
        }
    }

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Column name")
    private String columnName;

    @JsonProperty("table")
    @JsonPropertyDescription(value = "Table name")
    private String tableName;

    @JsonProperty("refTable")
    @JsonPropertyDescription(value = "Name of references table if this column is a foreign key")
    private String refTableName;

    @JsonProperty("refColumn")
    @JsonPropertyDescription(value = "Name of references column if this column is a foreign key")
    private String refColumnName;

    @JsonProperty("type")
    @JsonPropertyDescription(value = "If this column defines an ordering the type is 'order by'. If the attribute is a map the type is either 'Key' or 'Value'")
    private String type;

}
