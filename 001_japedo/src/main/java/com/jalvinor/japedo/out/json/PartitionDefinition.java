/*
 * Converts a model partitioning definition of a table into its JSON form. Scalar attributes are
 * copied directly, while the key-column maps and the partition lists are rebuilt. Each partition
 * and sub-partition becomes a json Partition built from the same model definition. Collections are
 * created only when the source holds entries, so an empty source leaves the field null instead of
 * an empty container.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

@JsonClassDescription("Description of a partitioning definition of a database table")
public class PartitionDefinition {

	private static final Logger LOG = Logger.getLogger(PartitionDefinition.class.getName());

	@JsonProperty(value = "table")
	@JsonPropertyDescription("Table name of this partitioning definition")
	private String tableName;

	@JsonProperty(value = "id")
	@JsonPropertyDescription("Unique id of this partitioning definition")
	private String id;

	@JsonProperty(value = "type")
	@JsonPropertyDescription("type of the partitioning")
	private String partitionType;

	@JsonProperty(value = "tableSpace")
	@JsonPropertyDescription("tablespace where the partitions are located")
	private String tableSpace;

	@JsonProperty(value = "subpartitionType")
	@JsonPropertyDescription("type of the sub-partitioning if subpartitions exist")
	private String subpartitionType;

	@JsonProperty(value = "partitionCount")
	@JsonPropertyDescription("number of partitions")
	private long partitionCount;

	@JsonProperty(value = "subpartitionCount")
	@JsonPropertyDescription("number of sub-partitions")
	private long subpartitionCount;

	@JsonProperty(value = "interval")
	@JsonPropertyDescription("partition interval if existing")
	private String interval;

	/**
	 * Maps key column name to object type; it is a TreeMap, so keys are written in natural string
	 * order.
	 */
	@JsonProperty(value = "columns")
	@JsonPropertyDescription("mapping of the key columns of the partitioning to the object type")
	private Map<String, String> keyColumnNames;

	@JsonProperty(value = "subColumns")
	@JsonPropertyDescription("mapping of the key columns of sub-partitioning to the object type")
	private Map<String, String> subkeyColumnNames;

	@JsonProperty(value = "partitions")
	@JsonPropertyDescription("Current partitions")
	private List<Partition> partitions;

	@JsonProperty(value = "subPartitions")
	@JsonPropertyDescription("Current sub-partitions")
	private List<Partition> subPartitions;

	/**
	 * All four model collections are read with isEmpty, so their getters must not return null.
	 */
	public PartitionDefinition(JpaApplication app, com.jalvinor.japedo.model.db.PartitionDefinition p) {
		this.id = p.getId();
		this.tableName = p.getTableName();
		this.partitionType = p.getPartitionType();
		this.tableSpace = p.getTableSpace();
		this.subpartitionType = p.getSubpartitionType();
		this.partitionCount = p.getPartitionCount();
		this.subpartitionCount = p.getSubpartitionCount();
		this.interval = p.getInterval();

		// Example: source keys REGION and DAY become a TreeMap that iterates DAY then REGION; an
		// empty source leaves keyColumnNames null.
		if (!p.getKeyColumnNames().isEmpty()) {
			this.keyColumnNames = new TreeMap<>();
			p.getKeyColumnNames().entrySet().stream().forEach(e -> keyColumnNames.put(e.getKey(), e.getValue()));
		}

		// Sub-partition keys get the same sorting and the same null rule as the partition keys
		// above.
		if (!p.getSubpartitionKeyColumnNames().isEmpty()) {
			this.subkeyColumnNames = new TreeMap<>();
			p.getSubpartitionKeyColumnNames().entrySet().stream()
					.forEach(e -> subkeyColumnNames.put(e.getKey(), e.getValue()));
		}

		// Partition order follows the model list's iteration order; nothing is sorted here.
		if (!p.getPartitions().isEmpty()) {
			this.partitions = new ArrayList<>();
			p.getPartitions().stream().forEach(pa -> partitions.add(new Partition(p, pa)));
		}

		// Sub-partitions go into their own list, built the same way as the partitions.
		if (!p.getSubPartitions().isEmpty()) {
			this.subPartitions = new ArrayList<>();
			p.getSubPartitions().stream().forEach(pa -> subPartitions.add(new Partition(p, pa)));
		}

	}

}
