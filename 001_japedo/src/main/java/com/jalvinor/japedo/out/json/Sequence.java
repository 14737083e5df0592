/*
 * Carries the JSON form of one database sequence, copied field by field from the model sequence.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Set;

@JsonClassDescription("Description of a database sequence")
public class Sequence {

	@JsonProperty(value = "id")
	@JsonPropertyDescription("Unique id of the sequence")
	private String id;

	/**
	 * The values are boxed Long, so a null from the model stays null in the output and does not
	 * turn into zero.
	 */
	@JsonProperty(value = "start")
	@JsonPropertyDescription("The start value defined for the sequence")
	private Long startValue;

	@JsonProperty(value = "min")
	@JsonPropertyDescription("The minimum value defined for the sequence")
	private Long minValue;

	@JsonProperty(value = "max")
	@JsonPropertyDescription("The maximum value defined for the sequence")
	private Long maxValue;

	@JsonProperty(value = "increment")
	@JsonPropertyDescription("The increment value defined for the sequence")
	private Long incrementValue;

	@JsonProperty(value = "generators")
	@JsonPropertyDescription("List of defined SequenceGenerators that use this sequence for generating unique ids")
	private Set<String> sequenceGenerators;

	/**
	 * Leaves every field null; only the other constructor fills values.
	 */
	public Sequence() {
	}

	public Sequence(com.jalvinor.japedo.model.db.Sequence seq) {
		this.id = seq.getId();
		this.startValue = seq.getStartValue();
		this.minValue = seq.getMinValue();
		this.maxValue = seq.getMaxValue();
		this.incrementValue = seq.getIncrementValue();
		// Takes the set returned by getIdGeneratorIds as it is, with no emptiness or null check,
		// unlike the Table class.
		this.sequenceGenerators = seq.getIdGeneratorIds();
	}

}
