/*
 * Models one index of a table: its name, which Javers uses as identity, a unique flag, and its
 * columns. The column list is excluded from diffs, while the derived column string is compared. As
 * a result, two indexes differ when their column names or their order differ, and not when the
 * column objects do.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.javers.core.metamodel.annotation.DiffIgnore;
import org.javers.core.metamodel.annotation.Id;

/**
 * an index of a table
 */
public class Index {

    @Id
    @JsonProperty("na")
    private String name;

    @JsonProperty("un")
    private boolean unique;

    /**
     * the indexed columns in index order
     */
    @DiffIgnore
    @JsonProperty("cl")
    private List<Column> columnList = new ArrayList<>();

    /**
     * the names of the indexed columns, comma separated
     */
    @JsonProperty("cs")
    private String columnString;

    public Index() {
    }

    public Index(String name, boolean unique) {
        this.name = name;
        this.unique = unique;
    }

    /**
     * appends the column and updates the column string
     */
    public void addColumn(Column column) {
        // Both lists grow only through this method or the getter. Adding through the getter does
        // not update the string.
        columnList.add(column);
        // The string is rebuilt from the whole list on each call. For example, adding ID and then
        // NAME yields "ID" and then "ID, NAME".
        columnString = columnList.stream().map(Column::getName).collect(Collectors.joining(", "));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public List<Column> getColumnList() {
        return columnList;
    }

    public String getColumnString() {
        return columnString;
    }

    /**
     * A value set here is kept only until the next addColumn, which overwrites it.
     */
    public void setColumnString(String columnString) {
        this.columnString = columnString;
    }

}
