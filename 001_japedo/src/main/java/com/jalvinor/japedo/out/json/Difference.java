/*
 * Flattens one result of comparing the analysed applications into a JSON record. It holds the
 * artifact name and type, an optional property, property type and attribute, a two-way difference
 * kind, and the value in each application as a string. Only the copying constructor exists, so
 * every instance is built from a diff.Difference.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.diff.DifferenceType;

import java.util.HashMap;
import java.util.Map;

@JsonClassDescription(value = "Description of a table or entity difference between the analyzed applications")
public class Difference {

    public Difference(com.jalvinor.japedo.diff.Difference d) {
        super();
        this.name = d.getName();
        this.type = d.getObjectType();
        // The internal object type ClassModel is shown under the label JPA type; any other type
        // name passes through unchanged.
        if ("ClassModel".equals(type)) {
            type = "JPA type";
        }
        // Null and empty strings are treated alike: a diff whose property is "" leaves property
        // null, so the JSON omits that key. The same holds for propertyType and attribute.
        if (d.getProperty() != null && d.getProperty().length() > 0) {
            this.property = d.getProperty();
        }
        if (d.getPropertyType() != null && d.getPropertyType().length() > 0) {
            this.propertyType = d.getPropertyType();
        }
        if (d.getAttribute() != null && d.getAttribute().length() > 0) {
            this.attribute = d.getAttribute();
        }
        // Every difference type other than MODIFIED is reported as ADDED_OR_REMOVED.
        this.differenceType = (d.getDifferenceType() == DifferenceType.MODIFIED ? "MODIFIED" : "ADDED_OR_REMOVED");
        // getValue() must be non-null and hold no null values, since toString is called on each
        // one. The values map is created at its declaration, so it exists before this line fills
        // it.
        d.getValue().entrySet().stream().forEach(e -> values.put(e.getKey(), e.getValue().toString()));
    }

    @JsonProperty("name")
    @JsonPropertyDescription(value = "The name of the table, entity or other artifact that shows a difference")
    private String name;

    @JsonProperty("type")
    @JsonPropertyDescription(value = "The artifact type that shows a difference, e.g. Table, Sequence, JPA type, IdGenerator etc.")
    private String type;

    @JsonProperty("property")
    @JsonPropertyDescription(value = "The name of a column, an index, an entity attribute or other property of the artifact that show a difference. Not present, if only the artifact itself has been removed or added in an application")
    private String property;

    @JsonProperty("propertyType")
    @JsonPropertyDescription(value = "The type of the property if a property shows a difference like column, index, constraint, attribute")
    private String propertyType;

    @JsonProperty("attribute")
    @JsonPropertyDescription(value = "Present if the attribute of an artifact property show a difference, e.g. java type, allocation size, data type, size, nullable etc.")
    private String attribute;

    @JsonProperty("diffType")
    @JsonPropertyDescription(value = "type of the difference, either MODIFIED or ADDED_OR_REMOVED")
    private String differenceType;

    @JsonProperty("values")
    @JsonPropertyDescription(value = "This property lists the actual value of the artifact/property/attribute in an application mapped to the application name")
    private Map<String, String> values = new HashMap<>();

}
