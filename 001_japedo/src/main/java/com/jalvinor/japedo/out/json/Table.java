/*
 * Builds the JSON description of one database table from its model table and the owning
 * application. Entities are reduced to qualified names, and columns, constraints and indexes are
 * wrapped in their JSON types. The table's SVG diagram is looked up among the application's
 * diagrams by a derived id. Each collection is created only when the source has entries; otherwise
 * the field stays null.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

@JsonClassDescription("Description of a database table")
public class Table {

	@JsonProperty(value = "id")
	@JsonPropertyDescription("Unique id of this table/view")
	private String id;

	@JsonProperty(value = "name")
	@JsonPropertyDescription("Table name")
	private String name;

	@JsonProperty(value = "remark")
	@JsonPropertyDescription("A description/remark of the table")
	private String remark;

	@JsonProperty(value = "type")
	@JsonPropertyDescription("Table type [domain object table, association table, utility table]")
	private String type;

	@JsonProperty(value = "entities")
	@JsonPropertyDescription("List of entities that are mapped to this table")
	private Set<String> entities;

	@JsonProperty(value = "assEntities")
	@JsonPropertyDescription("If this table represents an association table this list contains the entities that are referred to by foreign keys")
	private Set<String> associatedEntities;

	/**
	 * Columns, constraints and indexes use HashSet containers, so output order is not fixed and
	 * membership depends on equals and hashCode of Column, Constraint and Index.
	 */
	@JsonProperty(value = "columns")
	@JsonPropertyDescription("List of table columns")
	private Set<Column> columns;

	@JsonProperty(value = "constraints")
	@JsonPropertyDescription("List of table constraints")
	private Set<Constraint> constraints;

	@JsonProperty(value = "indexes")
	@JsonPropertyDescription("List of table indexes")
	private Set<Index> indexes;

	@JsonProperty(value = "generators")
	@JsonPropertyDescription("List of defined TableGenerators that use this table for generating unique ids")
	private Set<String> tableGenerators;
	
	@JsonProperty(value = "diagram")
	@JsonPropertyDescription("An svg diagram displaying the table with its columns and the relations to other tables")
	private String svg;

	public Table() {
	}

	/**
	 * getEntities, getAssociatedEntities, getColumns, getConstraints and getIndexes are used
	 * without a null check; only the generator ids are checked for null.
	 */
	public Table(JpaApplication app, com.jalvinor.japedo.model.db.Table tab) {
		this.id = tab.getId();
		this.name = tab.getQualifiedName();
		this.remark = tab.getTableRemarks();
		this.type = tab.getType();
		if (!tab.getEntities().isEmpty()) {
			entities = new HashSet<>();
			tab.getEntities().stream().forEach(c -> entities.add(c.getQualifiedName()));
		}
		if (!tab.getAssociatedEntities().isEmpty()) {
			associatedEntities = new HashSet<>();
			tab.getAssociatedEntities().stream().forEach(c -> associatedEntities.add(c.getQualifiedName()));
		}
		if (!tab.getColumns().isEmpty()) {
			columns = new HashSet<>();
			// Each Column also receives the model table it belongs to.
			tab.getColumns().stream().forEach(c -> columns.add(new Column(tab, c)));
		}
		if (!tab.getConstraints().isEmpty()) {
			constraints = new HashSet<>();
			tab.getConstraints().stream().forEach(c -> constraints.add(new Constraint(c)));
		}
		if (!tab.getIndexes().isEmpty()) {
			indexes = new HashSet<>();
			tab.getIndexes().stream().forEach(i -> indexes.add(new Index(i)));
		}
		if (tab.getIdGeneratorIds() != null && !tab.getIdGeneratorIds().isEmpty()) {
			// Copies the generator ids into a new set, so later changes to the model set do not
			// reach this one.
			tableGenerators = new HashSet<>(tab.getIdGeneratorIds());
		}
		// Diagram ids are the table id with the prefix adb, so a table with id T1 is looked up as
		// adbT1.
		String id = "adb" + tab.getId();
		// findFirst on this parallel stream still returns the first match in encounter order; with
		// no match, svg stays null.
		Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> id.equals(d.getId())).findFirst();
		if (opt.isPresent()) {
			svg = opt.get().getDiagram();
		}
	}

}
