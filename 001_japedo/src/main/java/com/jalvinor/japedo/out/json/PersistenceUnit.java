/*
 * Builds the JSON description of one JPA persistence unit from its model object, mostly by copying
 * attributes one to one. The only lookup concerns mapping files: each file's value is matched
 * against the application's description map, and the output records the matching description key.
 * The properties map is taken over from the model at the end of the constructor.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.logging.Logger;

@JsonClassDescription("Description of a JPA persistence unit")
public class PersistenceUnit {

	private static final Logger LOG = Logger.getLogger(PersistenceUnit.class.getName());

	@JsonProperty(value = "id")
	@JsonPropertyDescription("A unique id of this persistence unit")
	private String id;

	@JsonProperty(value = "name")
	@JsonPropertyDescription("name of the persistence unit")
	private String name;

	@JsonProperty(value = "url")
	@JsonPropertyDescription("URL of the persistence.xml file that contains the persistence unit")
	private String url;

	@JsonProperty(value = "provider")
	@JsonPropertyDescription("provider property of the persistence unit")
	private String provider;

	@JsonProperty(value = "transactionType")
	@JsonPropertyDescription("transaction type of the persistence unit, JTA or RESOURCE_LOCAL")
	private String transactionType;

	@JsonProperty(value = "dataSourceType")
	@JsonPropertyDescription("Datasource type, either JTA Datasource or Non-JTA Datasource")
	private String datasourceType;

	@JsonProperty(value = "dataSource")
	@JsonPropertyDescription("Datasource of the persistence unit")
	private String datasourceName;

	/**
	 * Has the keys of the model's mapping file map, but each value is the key of a matching entry
	 * in the application's descriptions. Files without a match are left out, so once created this
	 * map can be empty.
	 */
	@JsonProperty(value = "mappingFiles")
	@JsonPropertyDescription("List of mapping files that are declared by this persistence unit with file name as key and content as value")
	private Map<String, String> ormFiles;

	@JsonProperty(value = "jarFiles")
	@JsonPropertyDescription("Comma- separated list of jar files that are declared by this persistence unit")
	private String jarFiles;

	@JsonProperty(value = "classes")
	@JsonPropertyDescription("Comma- separated list of classes that are declared by this persistence unit")
	private String classes;

	@JsonProperty(value = "excludeUnlistedClasses")
	@JsonPropertyDescription("Flag if unlisted classes are excluded. Default is true")
	private Boolean excludeUnlistedClasses;

	@JsonProperty(value = "sharedCacheMode")
	@JsonPropertyDescription("Value of the sharedCacheMode property of this persistence unit")
	private String sharedCacheMode;

	@JsonProperty(value = "validationMode")
	@JsonPropertyDescription("Value of the validationMode of this persistence unit")
	private String validationMode;

	@JsonProperty(value = "description")
	@JsonPropertyDescription("The description property of the persistence unit")
	private String description;

	public PersistenceUnit(JpaApplication app, JpaPersistenceUnit p) {
		this.id = p.getId();
		this.name = p.getName();
		this.url = p.getUrl();
		this.provider = p.getProvider();
		this.transactionType = p.getTransactionType();
		this.datasourceType = p.getDatasourceType();
		this.datasourceName = p.getDatasourceName();

		// An empty source leaves ormFiles null instead of an empty map.
		if (!p.getOrmFiles().isEmpty()) {
			this.ormFiles = new HashMap<>();
			p.getOrmFiles().entrySet().stream().forEach(e -> {
				// Drops the first four characters of the mapping value before comparing, so each
				// value needs at least four characters or substring throws. For a value
				// "abcdorm.xml" the comparison text is "orm.xml". When several descriptions share
				// that text, the first found in the map's iteration order wins.
				Optional<Map.Entry<String, String>> opt = app.getDescriptions().entrySet().stream()
						.filter(e1 -> e1.getValue().equals(e.getValue().substring(4))).findFirst();
				if (opt.isPresent()) {
					ormFiles.put(e.getKey(), opt.get().getKey());
				}
			});
		}

		this.jarFiles = p.getJarFiles();
		this.classes = p.getClasses();
		this.excludeUnlistedClasses = p.isExcludeUnlistedClasses();
		this.sharedCacheMode = p.getSharedCacheMode();
		this.validationMode = p.getValidationMode();
		this.description = p.getDescription();
		// Replaces the empty TreeMap from the field initializer, so the serialised properties are
		// whatever map the model returns.
		this.properties = p.getProperties();
	}

	/**
	 * The position after the constructor does not matter: this initializer runs before the
	 * constructor body.
	 */
	@JsonProperty(value = "properties")
	@JsonPropertyDescription("List of defined properties with property name as key and property value as value")
	private Map<String, String> properties = new TreeMap<>();

}
