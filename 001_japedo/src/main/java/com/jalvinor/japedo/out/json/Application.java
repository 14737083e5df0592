/*
 * Jackson-serialized view of one analyzed JPA application, filled from a JpaApplication in a
 * single constructor call. The database, java, errors and business domain sections are each filled
 * only when the source has content for them, and stay null otherwise. Up to three combined SVG
 * diagrams are picked from the application's diagrams by id and stored under descriptive keys. The
 * no-argument constructor leaves every field except diagrams null.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

@JsonClassDescription("Description of the persistence layer of a JPA application")
public class Application {

	@JsonPropertyDescription("A unique name of this application")
	@JsonProperty(value = "name")
	private String name;

	@JsonPropertyDescription("The creation date of this application description")
	@JsonProperty(value = "creationDate")
	private Date date;

	@JsonPropertyDescription("A description or comment on this application")
	@JsonProperty(value = "description")
	private String description;
	
	@JsonPropertyDescription("Description of the database scheme")
	@JsonProperty(value = "database")
	private Database database;
	
	@JsonPropertyDescription("Description of JPA relevant artifacts in the Java code")
	@JsonProperty(value = "java")
	private Java java;
	
	@JsonPropertyDescription("Description of the business domain")
	@JsonProperty(value = "businessDomain")
	private Domain domain;
	
	@JsonPropertyDescription("List of analyzation errors")
	@JsonProperty(value = "errors")
	private Set<Error> errors;
	
	public Application() {
		
	}
	
	public Application(JpaApplication app) {
		this.name = app.getName();
		this.date = app.getDate();
		this.description = app.getDescription();
		// The database section needs both a database and its metadata.
		if (app.getDatabase() != null && app.getDatabase().getMetaData() != null) {
			this.database = new Database(app);
		}
		if (!app.getRawClassModels().isEmpty()) {
			this.java = new Java(app);
		}
		if (!app.getErrors().isEmpty()) {
			// The TreeSet sorts errors by Error's natural ordering and drops any that compare
			// equal. If every error is ignored, the result is an empty set, not null.
			this.errors = new TreeSet<>();
			app.getErrors().stream().filter(e -> !app.getIgnoredErrors().contains(e)).forEach(e -> {
				this.errors.add(new Error(e));
			});
		}
		if (!app.getDomainObjects().isEmpty()) {
			this.domain = new Domain(app);
		}
		// Only the first diagram with each id is used; a missing id leaves its key absent from the
		// map.
		Optional<Diagram> opt = app.getDiagrams().parallelStream().filter(d -> 
			"xet".equals(d.getId())
		).findFirst();
		if (opt.isPresent()) {
			this.diagrams.put("tables-entities", opt.get().getDiagram());
		}
		opt = app.getDiagrams().parallelStream().filter(d -> 
			"xdt".equals(d.getId())
		).findFirst();
		if (opt.isPresent()) {
			this.diagrams.put("tables-domains", opt.get().getDiagram());
		}
		opt = app.getDiagrams().parallelStream().filter(d -> 
			"xde".equals(d.getId())
		).findFirst();
		if (opt.isPresent()) {
			this.diagrams.put("entities-domains", opt.get().getDiagram());
		}
	}
	
	@JsonPropertyDescription("Map of combined svg diagrams showing relations between tables and entities,"
			+ " tables and domain objects and entities and domain objects. ")
	@JsonProperty(value = "diagrams")
	private Map<String, String> diagrams = new HashMap<>();
}
