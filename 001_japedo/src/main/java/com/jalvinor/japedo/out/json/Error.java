/*
 * Wraps an AnalyzeError, an issue found while analysing the application, into the JSON error
 * record. Name, level, description and solution come from its persistence error, while the message
 * and id come from the AnalyzeError itself. Instances sort by name through compareTo.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorLevel;

import java.util.logging.Logger;

@JsonClassDescription(value = "Description of an error or issue detected during analyzation of the application. This can also be a violation of the Japedo ruleset")
public class Error implements Comparable<Error> {

    private static final Logger LOG = Logger.getLogger(Error.class.getName());

    public Error() {
        super();
    }

    /**
     * err and err.getPersistenceError() must both be non-null, as fields are read from each.
     */
    public Error(AnalyzeError err) {
        super();
        this.name = err.getPersistenceError().getName();
        this.level = err.getPersistenceError().getLevel();
        // The id is whatever getAbsHashcode returns for the analysed error, so errors the analysis
        // treats as equal share an id.
        this.id = err.getAbsHashcode();
        this.text = err.getText();
        this.description = err.getPersistenceError().getDescription();
        this.solution = err.getPersistenceError().getSolution();
    }

    @JsonProperty("id")
    @JsonPropertyDescription(value = "Unique id of the error")
    private String id;

    @JsonProperty("name")
    @JsonPropertyDescription(value = "Japedo name of the error")
    private String name;

    @JsonProperty("level")
    @JsonPropertyDescription(value = "Error level")
    private ErrorLevel level;

    @JsonProperty("message")
    @JsonPropertyDescription(value = "Message that describes the concreate error")
    private String text;

    @JsonProperty("description")
    @JsonPropertyDescription(value = "A general description of the error")
    private String description;

    @JsonProperty("solution")
    @JsonPropertyDescription(value = "A proposition of measurements to fix the error")
    private String solution;

    @Override
    public int compareTo(Error err) {
        // Ordering is by String.compareTo on the names. A null argument or a null name on this
        // instance compares as equal, returning 0.
        if (err == null || this.name == null) {
            return 0;
        }
        return this.name.compareTo(err.name);
    }

}
