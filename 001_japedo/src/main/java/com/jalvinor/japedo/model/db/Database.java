package com.jalvinor.japedo.model.db;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.javers.core.metamodel.annotation.DiffIgnore;

/**
 * the analysed database. Tables, views, sequences and partitions are written to the data file as
 * lines of their own, so only the metadata is part of its JSON. Without metadata no database was
 * analysed.
 */
public class Database {

    @JsonProperty("md")
    private MetaData metaData;

    /**
     * tables by qualified name. Tables and views share one id space.
     */
    @JsonIgnore
    private Map<String, Table> tables = new TreeMap<>();

    @JsonIgnore
    private Map<String, Table> views = new TreeMap<>();

    @JsonIgnore
    private Map<String, Sequence> sequences = new TreeMap<>();

    /**
     * partition definitions by table name
     */
    @JsonIgnore
    private Map<String, PartitionDefinition> partitions = new TreeMap<>();

    @DiffIgnore
    @JsonIgnore
    private JpaApplication javaApplication;

    @JsonIgnore
    private String svgDiagram;

    /**
     * @param name name of a table or view, matched ignoring case
     * @return the table or view, or null
     */
    public Table find(String name) {
        if (name == null) {
            return null;
        }
        return Stream.concat(tables.values().stream(), views.values().stream())
                .filter(t -> name.equalsIgnoreCase(t.getQualifiedName())).findFirst().orElse(null);
    }

    /**
     * @return the id of the table or view, or "" if there is none of that name
     */
    public String findId(String name) {
        Table table = find(name);
        return table == null ? "" : table.getId();
    }

    /**
     * @return the partition definition of that id, or null
     */
    public PartitionDefinition findPartitionDefinition(String partitionId) {
        return partitions.values().stream().filter(p -> p.getId().equals(partitionId)).findFirst().orElse(null);
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }

    public Map<String, Table> getTables() {
        return tables;
    }

    public Map<String, Table> getViews() {
        return views;
    }

    public Map<String, Sequence> getSequences() {
        return sequences;
    }

    public Map<String, PartitionDefinition> getPartitions() {
        return partitions;
    }

    public JpaApplication getJavaApplication() {
        return javaApplication;
    }

    public void setJavaApplication(JpaApplication javaApplication) {
        this.javaApplication = javaApplication;
    }

    public String getSvgDiagram() {
        return svgDiagram;
    }

    public void setSvgDiagram(String svgDiagram) {
        this.svgDiagram = svgDiagram;
    }

}
