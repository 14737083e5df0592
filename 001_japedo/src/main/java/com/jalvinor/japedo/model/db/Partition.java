/*
 * Stores one partition or sub-partition of a table: its names, its position, its row count and
 * average row length, and its high value. The constructor derives the id from the two names.
 * Javers identifies partitions by that id, so a partition and its sub-partitions never share one.
 */
package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.javers.core.metamodel.annotation.Id;

/**
 * a partition or sub-partition of a table
 */
public class Partition {

    /**
     * partition name, followed by "." and the sub-partition name for a sub-partition
     */
    @Id
    @JsonProperty("id")
    private String id;

    /**
     * The partition name has no setter. It is set by the constructor, or by JSON through the
     * annotated field.
     */
    @JsonProperty("pn")
    private String partitionName;

    @JsonProperty("po")
    private int position;

    /**
     * The row count is a long, since a partition can hold more rows than an int can count.
     */
    @JsonProperty("nr")
    private long nbrOfRows;

    @JsonProperty("ar")
    private int avgRowLength;

    @JsonProperty("hv")
    private String highValue;

    /**
     * set for sub-partitions only
     */
    @JsonProperty("sn")
    private String subPartitionName;

    /**
     * The sub-position stays 0 for a plain partition, because only sub-partitions set it.
     */
    @JsonProperty("sp")
    private int subPosition;

    public Partition() {
    }

    public Partition(String partitionName, String subPartitionName) {
        this.partitionName = partitionName;
        this.subPartitionName = subPartitionName;
        // For example, partition P1 with sub-partition SP1 gets the id "P1.SP1", and P1 alone gets
        // "P1".
        this.id = subPartitionName == null ? partitionName : partitionName + "." + subPartitionName;
    }

    public String getId() {
        return id;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getNbrOfRows() {
        return nbrOfRows;
    }

    public void setNbrOfRows(long nbrOfRows) {
        this.nbrOfRows = nbrOfRows;
    }

    public int getAvgRowLength() {
        return avgRowLength;
    }

    public void setAvgRowLength(int avgRowLength) {
        this.avgRowLength = avgRowLength;
    }

    public String getHighValue() {
        return highValue;
    }

    public void setHighValue(String highValue) {
        this.highValue = highValue;
    }

    public String getSubPartitionName() {
        return subPartitionName;
    }

    public int getSubPosition() {
        return subPosition;
    }

    public void setSubPosition(int subPosition) {
        this.subPosition = subPosition;
    }

}
