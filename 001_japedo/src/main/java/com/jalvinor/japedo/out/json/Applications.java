/*
 * Root object of the JSON output. It wraps each JpaApplication in an Application and reads the
 * class and table difference lists that ModelComparer keeps in static state. The comparison must
 * therefore run before this constructor for any differences to appear.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.diff.ModelComparer;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.ArrayList;
import java.util.List;

@JsonClassDescription("Root of Japedo JSON documentation")
public class Applications {
	
	@JsonPropertyDescription("The list of analyzed applications according to configuration")
	@JsonProperty(value = "applications")
	private List<Application> applications = new ArrayList<>();

	@JsonPropertyDescription("The list of database differences if more than one application has been analyzed")
	@JsonProperty(value = "databaseDifferences")
	private List<Difference> databaseDifferences;

	@JsonPropertyDescription("The list of jpa differences if more than one application has been analyzed")
	@JsonProperty(value = "jpaDifferences")
	private List<Difference> jpaDifferences;

	public Applications(List<JpaApplication> appList) {
		appList.stream().forEach(a -> {
			applications.add(new Application(a));
		});
		// The difference lists stay null when ModelComparer has none. The first entry of each list
		// is always skipped, so a list with one entry yields an empty, non-null list.
		if (!ModelComparer.getClassDiffList().isEmpty()) {
			jpaDifferences = new ArrayList<>();
			ModelComparer.getClassDiffList().stream().skip(1).forEach(d -> {
				jpaDifferences.add(new Difference(d));
			});
		}
		if (!ModelComparer.getTableDiffList().isEmpty()) {
			databaseDifferences = new ArrayList<>();
			ModelComparer.getTableDiffList().stream().skip(1).forEach(d -> {
				databaseDifferences.add(new Difference(d));
			});
		}
	}
	
	/**
	 * @return the applications
	 */
	public List<Application> getApplications() {
		return applications;
	}

}
