/*
 * Flat JSON view of one database table partition or sub-partition, filled once from the model
 * Partition and serialised by Jackson through its annotated fields.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonClassDescription("A table partition")
public class Partition {

	@JsonProperty(value = "name")
	@JsonPropertyDescription("partition name")
	private String name;

	@JsonProperty(value = "position")
	@JsonPropertyDescription("partition position")
	private int position;

	@JsonProperty(value = "subName")
	@JsonPropertyDescription("sub-partition name")
	private String subName;

	@JsonProperty(value = "subPosition")
	@JsonPropertyDescription("sub-partition position")
	private int subPosition;

	@JsonProperty(value = "nbrOfRows")
	@JsonPropertyDescription("number of rows")
	private long nbrOfRows;

	/**
	 * Written under the key average, not the field name.
	 */
	@JsonProperty(value = "average")
	@JsonPropertyDescription("average row length")
	private int avgRowLength;

	/**
	 * Written under the key high.
	 */
	@JsonProperty(value = "high")
	@JsonPropertyDescription("high value")
	private String highValue;

	/**
	 * Each value comes from pa, including the sub-partition name and position, so top-level
	 * partitions and sub-partitions share one JSON shape.
	 */
	public Partition(com.jalvinor.japedo.model.db.PartitionDefinition p, com.jalvinor.japedo.model.db.Partition pa) {
		this.name = pa.getPartitionName();
		this.position = pa.getPosition();
		this.nbrOfRows = pa.getNbrOfRows();
		this.avgRowLength = pa.getAvgRowLength();
		this.highValue = pa.getHighValue();
		this.subName = pa.getSubPartitionName();
		this.subPosition = pa.getSubPosition();
	}

}
