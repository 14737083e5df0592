/*
 * Builds the JSON view of the analysed database schema from a JpaApplication. Connection metadata
 * is copied one value at a time, and tables, views, sequences and partitionings are each wrapped
 * in their own output type. The overview SVG is taken from the application's diagrams. Table,
 * Sequence and PartitionDefinition convert the items one by one, and Table and PartitionDefinition
 * also receive the application so they can look up related data. The no-argument constructor
 * leaves everything unset.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@JsonClassDescription(value = "Description of the database scheme")
public class Database {

    public Database() {
        super();
    }

    /**
     * app.getDatabase() and its getMetaData() must be non-null, since every metadata value is read
     * through that same call chain.
     */
    public Database(JpaApplication app) {
        this.databaseProductName = app.getDatabase().getMetaData().getDatabaseProductName();
        this.databaseProductVersion = app.getDatabase().getMetaData().getDatabaseProductVersion();
        this.driverName = app.getDatabase().getMetaData().getDriverName();
        this.driverVersion = app.getDatabase().getMetaData().getDriverVersion();
        this.maxConcurrentConnections = app.getDatabase().getMetaData().getMaxConcurrentConnections();
        this.url = app.getDatabase().getMetaData().getUrl();
        this.user = app.getDatabase().getMetaData().getUser();
        this.schema = app.getDatabase().getMetaData().getSchema();
        this.catalog = app.getDatabase().getMetaData().getCatalog();

        // Each list is created only when its source map has entries, so an empty map leaves the
        // field null rather than an empty list, and the JSON has no such key. Items follow the
        // iteration order of the map's values(), and views reuse the Table type.
        if (!app.getDatabase().getTables().isEmpty()) {
            tables = new ArrayList<>();
            app.getDatabase().getTables().values().stream().forEach(t -> tables.add(new Table(app, t)));
        }

        if (!app.getDatabase().getViews().isEmpty()) {
            views = new ArrayList<>();
            app.getDatabase().getViews().values().stream().forEach(t -> views.add(new Table(app, t)));
        }

        if (!app.getDatabase().getSequences().isEmpty()) {
            sequences = new ArrayList<>();
            app.getDatabase().getSequences().values().stream().forEach(s -> sequences.add(new Sequence(s)));
        }

        if (!app.getDatabase().getPartitions().isEmpty()) {
            partitionings = new ArrayList<>();
            app.getDatabase().getPartitions().values().stream()
                    .forEach(t -> partitionings.add(new PartitionDefinition(app, t)));
        }

        // The overview diagram is found by the fixed id xta. When no diagram has that id, svg
        // stays null.
        Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> "xta".equals(d.getId())).findFirst();
        if (opt.isPresent()) {
            svg = opt.get().getDiagram();
        }
    }

    @JsonProperty("dbName")
    @JsonPropertyDescription(value = "Product name of the database")
    private String databaseProductName;

    @JsonProperty("dbNersion")
    @JsonPropertyDescription(value = "Product version of the database")
    private String databaseProductVersion;

    @JsonProperty("driver")
    @JsonPropertyDescription(value = "Name of the database driver")
    private String driverName;

    @JsonProperty("driverVersion")
    @JsonPropertyDescription(value = "Version of the database driver")
    private String driverVersion;

    /**
     * Being a primitive, this is never null and stays 0 when only the no-argument constructor
     * runs.
     */
    @JsonProperty("maxConnections")
    @JsonPropertyDescription(value = "Maximum number of possible concurrent connections")
    private int maxConcurrentConnections;

    @JsonProperty("url")
    @JsonPropertyDescription(value = "Database URL")
    private String url;

    @JsonProperty("user")
    @JsonPropertyDescription(value = "Database user")
    private String user;

    @JsonProperty("scheme")
    @JsonPropertyDescription(value = "Database scheme")
    private String schema;

    @JsonProperty("catalog")
    @JsonPropertyDescription(value = "Database catalog")
    private String catalog;

    @JsonProperty("tables")
    @JsonPropertyDescription(value = "List of tables of this database scheme")
    private List<Table> tables;

    @JsonProperty("views")
    @JsonPropertyDescription(value = "List of views of this database scheme")
    private List<Table> views;

    @JsonProperty("partitionings")
    @JsonPropertyDescription(value = "List table partitionings")
    private List<PartitionDefinition> partitionings;

    @JsonProperty("sequences")
    @JsonPropertyDescription(value = "List of sequences of this database scheme")
    private List<Sequence> sequences;

    @JsonProperty("diagram")
    @JsonPropertyDescription(value = "An svg overview diagram displaying the tables with their columns and the relations to other tables")
    private String svg;

}
