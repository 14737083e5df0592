/*
 * Describes how one table is partitioned: the types and counts of its partitions and
 * sub-partitions, the tablespace, the interval, the key columns with their types, and the
 * partitions themselves. It inherits the qualified name from AbstractModel and sets it to the
 * table name. The counts are stored values and are not derived from the sizes of the two partition
 * sets.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jalvinor.japedo.model.json.AbstractModel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * the partitioning of a table. The qualified name is the table name.
 */
public class PartitionDefinition extends AbstractModel {

    @JsonProperty("tn")
    private String tableName;

    @JsonProperty("pt")
    private String partitionType;

    @JsonProperty("ts")
    private String tableSpace;

    @JsonProperty("st")
    private String subpartitionType;

    /**
     * Both counts are longs set from outside. Nothing keeps them equal to the number of entries in
     * the sets below.
     */
    @JsonProperty("pc")
    private long partitionCount;

    @JsonProperty("sc")
    private long subpartitionCount;

    @JsonProperty("iv")
    private String interval;

    /**
     * partition key column mapped to its type
     */
    @JsonProperty("kc")
    private Map<String, String> keyColumnNames = new LinkedHashMap<>();

    /**
     * Like keyColumnNames, this is a LinkedHashMap, so sub-partition key columns keep the order
     * they were added in.
     */
    @JsonProperty("sk")
    private Map<String, String> subKeyColumnNames = new LinkedHashMap<>();

    /**
     * in the order of their position
     */
    @JsonProperty("pa")
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<Partition> partitions = new LinkedHashSet<>();

    /**
     * Forcing LinkedHashSet on read keeps the partitions in the order of the JSON array. Partition
     * does not override equals, so these sets keep every added object, even two with the same id.
     */
    @JsonProperty("sp")
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<Partition> subPartitions = new LinkedHashSet<>();

    /**
     * This constructor serves JSON reading. It leaves tableName null, and tableName has no setter.
     */
    public PartitionDefinition() {
    }

    /**
     * The table name doubles as the qualified name, so both must be given here.
     */
    public PartitionDefinition(String tableName) {
        this.tableName = tableName;
        setQualifiedName(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getPartitionType() {
        return partitionType;
    }

    public void setPartitionType(String partitionType) {
        this.partitionType = partitionType;
    }

    public String getTableSpace() {
        return tableSpace;
    }

    public void setTableSpace(String tableSpace) {
        this.tableSpace = tableSpace;
    }

    public String getSubpartitionType() {
        return subpartitionType;
    }

    public void setSubpartitionType(String subpartitionType) {
        this.subpartitionType = subpartitionType;
    }

    public long getPartitionCount() {
        return partitionCount;
    }

    public void setPartitionCount(long partitionCount) {
        this.partitionCount = partitionCount;
    }

    public long getSubpartitionCount() {
        return subpartitionCount;
    }

    public void setSubpartitionCount(long subpartitionCount) {
        this.subpartitionCount = subpartitionCount;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public Map<String, String> getKeyColumnNames() {
        return keyColumnNames;
    }

    /**
     * This getter returns the live map, so callers add sub-partition key columns to it directly.
     */
    public Map<String, String> getSubpartitionKeyColumnNames() {
        return subKeyColumnNames;
    }

    public Set<Partition> getPartitions() {
        return partitions;
    }

    public Set<Partition> getSubPartitions() {
        return subPartitions;
    }

}
