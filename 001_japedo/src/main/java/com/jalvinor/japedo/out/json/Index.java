/*
 * Copies a database index model into JSON with its name, unique flag and the names of its columns.
 * The no-argument constructor leaves name and columns null and unique false.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;
import java.util.stream.Collectors;

@JsonClassDescription(value = "Description of a database column index")
public class Index {

    public Index() {
        super();
    }

    public Index(com.jalvinor.japedo.model.db.Index in) {
        super();
        this.name = in.getName();
        this.unique = in.isUnique();
        // Column names keep the index's column order.
        this.columns = in.getColumnList().stream().map(c -> c.getName()).collect(Collectors.toList());
    }

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Index name")
    private String name;

    @JsonProperty("columns")
    @JsonPropertyDescription(value = "List of columns that compose this index")
    private List<String> columns;

    @JsonProperty("unique")
    @JsonPropertyDescription(value = "Flag if the index is unique")
    private boolean unique;

}
