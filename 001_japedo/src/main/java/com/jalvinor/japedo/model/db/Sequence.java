/*
 * Holds one database sequence, with its start value, bounds and increment as Long values that stay
 * null until set. Jackson writes the fields under two-letter keys. It also holds the ids of the id
 * generators that use the sequence.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.model.json.AbstractModel;

import java.util.HashSet;
import java.util.Set;

import org.javers.core.metamodel.annotation.DiffIgnore;

/**
 * a database sequence
 */
public class Sequence extends AbstractModel {

    @JsonProperty("st")
    private Long startValue;

    @JsonProperty("mi")
    private Long minValue;

    @JsonProperty("ma")
    private Long maxValue;

    @JsonProperty("in")
    private Long incrementValue;

    /**
     * ids of the id generators using this sequence
     */
    @DiffIgnore
    @JsonProperty("gi")
    private Set<String> idGeneratorIds = new HashSet<>();

    public Sequence() {
    }

    /**
     * The name is stored through the superclass as the qualified name, and DatabaseInspector keys
     * the sequence map of the database by that name.
     */
    public Sequence(String name) {
        setQualifiedName(name);
    }

    public Long getStartValue() {
        return startValue;
    }

    public void setStartValue(Long startValue) {
        this.startValue = startValue;
    }

    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    public Long getIncrementValue() {
        return incrementValue;
    }

    public void setIncrementValue(Long incrementValue) {
        this.incrementValue = incrementValue;
    }

    /**
     * Returns the live set, so callers add the generator ids to it directly. The set starts empty
     * and is left out of JaVers diffs.
     */
    public Set<String> getIdGeneratorIds() {
        return idGeneratorIds;
    }

}
