/*
 * Holds the model of one analyzed Java application: its persistent classes grouped by kind,
 * persistence units, id generators, errors, class models and output data. Analysis fills the maps
 * through the add methods. completeOverriddenOrmClasses then merges classes declared in ORM files
 * into the classes found in code. combine links the result to extracted database metadata, and
 * assignKeys hands out short numeric string ids. Only fields marked JsonProperty are serialized,
 * under short keys. The JsonIgnore fields are working state. Because most kind maps are TreeMaps,
 * assignKeys numbers classes in qualified-name order within each kind.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Database;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.Dependency;
import com.jalvinor.japedo.model.json.DomainModel;
import com.jalvinor.japedo.model.json.ManifestData;
import com.jalvinor.japedo.model.json.SearchItem;
import com.jalvinor.japedo.out.diagrams.Diagram;

import java.io.Serializable;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * the analyzed java application. It contains the entity model
 *
 */
public class JpaApplication implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(JpaApplication.class.getName());

	@JsonProperty("name")
	private String name;

	/**
	 * Set when the object is constructed, so without setDate it records the creation time of the
	 * analysis model.
	 */
	@JsonProperty("da")
	private Date date = new Date();

	@JsonProperty("do")
	private String description;

	@JsonProperty("db")
	private Database database;

	@JsonProperty("so")
	private Set<ManifestData> sources = new HashSet<>();

	@JsonProperty("de")
	private Set<Dependency> dependencies = new HashSet<>();

	/**
	 * Starts out null, unlike the other collections, until setSearchItems is called.
	 */
	@JsonProperty("si")
	private Set<SearchItem> searchItems;

	/**
	 * A TreeSet with no comparator orders errors by AnalyzeError's natural ordering. It drops an
	 * error that compares equal to one already stored.
	 */
	@JsonProperty("er")
	private Set<AnalyzeError> errors = new TreeSet<>();

	@JsonIgnore
	private Set<AnalyzeError> ignoredErrors = new TreeSet<>();

	@JsonIgnore
	private Map<String, ErrorType> errorTypeMap = new TreeMap<>();

	/**
	 * Keyed by qualified name; completeOverriddenOrmClasses looks up code-level classes here.
	 */
	@JsonIgnore
	private Map<String, JpaClass> allJpaClasses = new HashMap<>();

	@JsonIgnore
	private Map<String, JpaClass> nonJpaClasses = new HashMap<>();

	@JsonIgnore
	private Set<String> excludedSources = new HashSet<>();

	/**
	 * combine walks a sorted stream over this list without reordering the list itself.
	 */
	@JsonIgnore
	private List<JpaClass> allJpaTypeInstances = new ArrayList<>();

	/**
	 * Each qualified name maps to a list because the same class can be added more than once, for
	 * example once from code and again from an ORM file.
	 */
	@JsonIgnore
	private Map<String, List<JpaClass>> entities = new TreeMap<>();

	@JsonIgnore
	private Map<String, Enum> enums = new TreeMap<>();

	@JsonIgnore
	private Map<String, JpaPersistenceUnit> persistenceUnits = new TreeMap<>();

	@JsonIgnore
	private Map<String, List<JpaClass>> embeddables = new TreeMap<>();

	@JsonIgnore
	private Map<String, List<JpaClass>> mappedSuperclasses = new TreeMap<>();

	@JsonIgnore
	private Map<JpaClass, com.jalvinor.japedo.model.json.ClassModel> domainObjects = new HashMap<>();

	/**
	 * A TreeMap, so assignKeys numbers generators in key order.
	 */
	@JsonIgnore
	private Map<String, IdGenerator> idGenerators = new TreeMap<>();

	/**
	 * qualified name of an entity, mapped superclass, embeddable or enum mapped
	 * to its generated id
	 */
	@JsonIgnore
	private Map<String, String> jpaKeys = new TreeMap<>();

	@JsonIgnore
	private Map<String, String> descriptions = new HashMap<>();

	/**
	 * integer key mapped to its generated id
	 */
	@JsonIgnore
	private Map<Integer, String> jpaTabKeys = new HashMap<>();

	@JsonIgnore
	private String dataFilename;

	@JsonIgnore
	private int run;

	/**
	 * Holds one merged model per qualified name; see addClassModel.
	 */
	@JsonIgnore
	private Map<String, ClassModel> classModels = new HashMap<String, ClassModel>();

	@JsonIgnore
	private Map<String, List<ClassModel>> rawClassModels = new TreeMap<String, List<ClassModel>>();

	@JsonIgnore
	private Map<String, List<ClassModel>> rawEnumClassModels = new TreeMap<String, List<ClassModel>>();

	@JsonIgnore
	private Set<Path> dependencyPaths = new HashSet<>();

	@JsonIgnore
	private Map<String, String> domainsMap = new HashMap<>();

	@JsonIgnore
	private Collection<Diagram> diagrams = new HashSet<>();

	@JsonIgnore
	private Map<String, DomainModel> domains = new HashMap<>();

	/**
	 * Reused as the running id source by assignKeys, which resets it to zero first.
	 */
	@JsonIgnore
	private AtomicInteger counter = new AtomicInteger(0);

	/**
	 * For every ORM application of every persistence unit, each ORM class is matched to the code
	 * class with the same qualified name. A match is completed from the code class and registered
	 * under its persistent type. A class with no match becomes an UNKNOWN_MANAGEDTYPE error.
	 */
	public void completeOverriddenOrmClasses() {
		for (JpaPersistenceUnit pu : getPersistenceUnits().values()) {
			for (Map.Entry<String, JpaApplication> entry : pu.getOrmApplications().entrySet()) {
				for (JpaClass ormClass : entry.getValue().getAllJpaClasses().values()) {
					JpaClass jc = getAllJpaClasses().get(ormClass.getQualifiedName());
					if (jc != null) {
						ormClass.completeWith(jc);
						// The unit is removed only when more than one is listed, so the code class
						// never loses its last unit.
						if (jc.getPersistenceUnits().size() > 1) {
							jc.getPersistenceUnits().remove(pu.getPersistenceUnit().getName());
						}

						// Registration appends the ORM class next to the code class under the same
						// name. Any other persistent type is not registered.
						switch (ormClass.getPersistentType()) {
						case EMBEDDABLE:
							addEmbeddable(ormClass);
							break;
						case ENTITY:
							addEntity(ormClass);
							break;
						case MAPPEDSUPERCLASS:
							addMappedSuperclass(ormClass);
							break;
						default:
							break;
						}
					} else {
						// The pattern keeps its {0} placeholder. The log line gets it filled with
						// the unit name, while the error stores the raw pattern and passes the
						// unit name separately in the map.
						String err = "class " + ormClass.getQualifiedName()
								+ " not found which is referenced in orm file [" + entry.getKey()
								+ "] of persistence unit [{0}]";
						LOG.log(LogLevel.DEBUG, MessageFormat.format(err, pu.getPersistenceUnit().getName()));
						addError(new AnalyzeError(ErrorType.UNKNOWN_MANAGEDTYPE, err,
								Map.of(pu.getPersistenceUnit().getName(), "pu")));
					}
				}
			}
		}
	}

	/**
	 * combine the extracted database with analyzed java application
	 * 
	 * @param dbDatabase database with metadata
	 */
	public void combine(Database dbDatabase) {
		// Without a database or its metadata the call does nothing, and the database field keeps
		// its previous value.
		if (dbDatabase == null) {
			return;
		}
		if (dbDatabase.getMetaData() == null) {
			return;
		}
		
		long start = System.currentTimeMillis();
		LOG.info("--- start combine ---");
		// Both directions of the link are set before any class combines, so classes can reach the
		// application through the database during their own combine.
		this.database = dbDatabase;
		dbDatabase.setJavaApplication(this);

		// Each class instance combines against the database in natural order.
		allJpaTypeInstances.stream().sorted().forEach(e -> e.combine(dbDatabase));

		// Sequence generators are matched against the database sequences and table generators
		// against its tables. Generators of other types are left untouched.
		idGenerators.values().stream().filter(g -> g.getGeneratorType() == IdGenerationType.SEQUENCE)
				.forEach(g -> g.combineSequence(dbDatabase.getSequences().values()));

		idGenerators.values().stream().filter(g -> g.getGeneratorType() == IdGenerationType.TABLE)
				.forEach(g -> g.combineTable(dbDatabase.getTables().values()));

		long end = System.currentTimeMillis() - start;
		LOG.info("--- combine done [ " + end + " ms ] ---");
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Database getDatabase() {
		return database;
	}

	public void setDatabase(Database database) {
		this.database = database;
	}

	public Map<String, Enum> getEnums() {
		return enums;
	}

	public void setEnums(Map<String, Enum> enums) {
		this.enums = enums;
	}

	public Map<String, JpaClass> getAllJpaClasses() {
		return allJpaClasses;
	}

	public Map<String, IdGenerator> getIdGenerators() {
		return idGenerators;
	}

	public List<JpaClass> getAllJpaTypeInstances() {
		return allJpaTypeInstances;
	}

	public Set<AnalyzeError> getErrors() {
		return errors;
	}

	public void setErrors(Set<AnalyzeError> errors) {
		this.errors = errors;
	}

	public void addError(AnalyzeError error) {
		this.errors.add(error);
	}

	public Map<String, JpaPersistenceUnit> getPersistenceUnits() {
		return persistenceUnits;
	}

	public void setPersistenceUnits(Map<String, JpaPersistenceUnit> persistenceUnits) {
		this.persistenceUnits = persistenceUnits;
	}

	public Map<String, List<JpaClass>> getEntities() {
		return entities;
	}

	/**
	 * Appends rather than replaces, creating the list on first use. Every list in the map
	 * therefore holds at least one class, which assignKeys relies on.
	 */
	public void addEntity(JpaClass entity) {
		List<JpaClass> list = entities.get(entity.getQualifiedName());
		if (list == null) {
			list = new ArrayList<JpaClass>();
			entities.put(entity.getQualifiedName(), list);
		}
		list.add(entity);
	}

	public Map<String, List<JpaClass>> getEmbeddables() {
		return embeddables;
	}

	/**
	 * Same append-per-name scheme as addEntity.
	 */
	public void addEmbeddable(JpaClass embed) {
		List<JpaClass> list = embeddables.get(embed.getQualifiedName());
		if (list == null) {
			list = new ArrayList<JpaClass>();
			embeddables.put(embed.getQualifiedName(), list);
		}
		list.add(embed);
	}

	public Map<String, List<JpaClass>> getMappedSuperclasses() {
		return mappedSuperclasses;
	}

	/**
	 * Same append-per-name scheme as addEntity.
	 */
	public void addMappedSuperclass(JpaClass msc) {
		List<JpaClass> list = mappedSuperclasses.get(msc.getQualifiedName());
		if (list == null) {
			list = new ArrayList<JpaClass>();
			mappedSuperclasses.put(msc.getQualifiedName(), list);
		}
		list.add(msc);
	}

	public Map<String, JpaClass> getNonJpaClasses() {
		return nonJpaClasses;
	}

	/**
	 * Unlike the kind maps, a later class with the same qualified name replaces the earlier one.
	 */
	public void addNonJpaClasses(JpaClass nonJpaClass) {
		nonJpaClasses.put(nonJpaClass.getQualifiedName(), nonJpaClass);
	}

	public Map<String, String> getJpaKeys() {
		return jpaKeys;
	}

	/**
	 * Hands out dense ids in first-request order: the new id is the map size before insertion.
	 * Starting empty, key 42 gets "0", key 7 gets "1", and asking for 42 again returns "0".
	 */
	public String getJpaTabKey(Integer key) {
		String value = jpaTabKeys.get(key);
		if (value == null) {
			value = String.valueOf(jpaTabKeys.size());
			jpaTabKeys.put(key, value);
		}
		return value;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	/**
	 * Generators are numbered from zero in map order. Then entities, mapped superclasses,
	 * embeddables and enums share one sequence, each new key taking the current map size. With two
	 * entities and one embeddable, the entities get "0" and "1" and the embeddable gets "2".
	 */
	public void assignKeys() {
		// assign keys for id generators
		counter.set(0);
		idGenerators.values().stream().forEach(g -> g.setId(counter.getAndIncrement() + ""));

		// assign keys for jpa class
		for (List<JpaClass> list : getEntities().values()) {
			// Only the first list element is used, since all entries in a list share the same
			// qualified name.
			jpaKeys.put(list.get(0).getQualifiedName(), String.valueOf(jpaKeys.size()));
		}
		for (List<JpaClass> list : getMappedSuperclasses().values()) {
			jpaKeys.put(list.get(0).getQualifiedName(), String.valueOf(jpaKeys.size()));
		}
		for (List<JpaClass> list : getEmbeddables().values()) {
			jpaKeys.put(list.get(0).getQualifiedName(), String.valueOf(jpaKeys.size()));
		}
		for (Enum en : getEnums().values()) {
			jpaKeys.put(en.getQualifiedName(), String.valueOf(jpaKeys.size()));
		}
	}

	public String getDataFilename() {
		return dataFilename;
	}

	public void setDataFilename(String dataFilename) {
		this.dataFilename = dataFilename;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getRun() {
		return run;
	}

	public void setRun(int run) {
		this.run = run;
	}

	/**
	 * Returns the live values view, so removals through it affect the stored models.
	 */
	public Collection<ClassModel> getClassModels() {
		return classModels.values();
	}

	public ClassModel getClassModel(String name) {
		return classModels.get(name);
	}

	/**
	 * Stores the result of clone() rather than the argument itself. The first model for a
	 * qualified name is stored whole. Later models only add attributes whose name is not present
	 * yet, so an attribute already stored keeps its first version.
	 */
	public void addClassModel(ClassModel classModel) {
		ClassModel cloned = (ClassModel) classModel.clone();
		ClassModel cm = classModels.get(cloned.getQualifiedName());
		if (cm == null) {
			classModels.put(cloned.getQualifiedName(), cloned);
		} else if (cloned.getAttributes() != null) {
			for (AttributeModel am : cloned.getAttributes()) {
				boolean isPresent = false;

				for (AttributeModel storedAm : cm.getAttributes()) {
					if (storedAm.getName().equals(am.getName())) {
						isPresent = true;
						break;
					}
				}
				if (!isPresent) {
					cm.getAttributes().add(am);
				}
			}
		}

		// This runs on the stored model after the merge. Attributes whose type starts with "#" are
		// dropped, and attributes with no type are kept. A model stored without attributes has
		// nothing to drop.
		if (classModels.get(cloned.getQualifiedName()).getAttributes() == null) {
			return;
		}
		// Removal goes through the iterator so the list can shrink during the walk without a
		// ConcurrentModificationException.
		Iterator<AttributeModel> iter = classModels.get(cloned.getQualifiedName()).getAttributes().iterator();
		while (iter.hasNext()) {
			AttributeModel am = iter.next();
			if (am.getType() == null || am.getType().getType() == null) {
				continue;
			}
			if (am.getType().getType().startsWith("#")) {
				iter.remove();
			}
		}
	}

	public Map<JpaClass, com.jalvinor.japedo.model.json.ClassModel> getDomainObjects() {
		return domainObjects;
	}

	public void setDomainObjects(Map<JpaClass, com.jalvinor.japedo.model.json.ClassModel> domainObjects) {
		this.domainObjects = domainObjects;
	}

	public Set<Dependency> getDependencies() {
		return dependencies;
	}

	public void setDependencies(Set<Dependency> dependencies) {
		this.dependencies = dependencies;
	}

	public Set<Path> getDependencyPaths() {
		return dependencyPaths;
	}

	public void setDependencyPaths(Set<Path> dependencyPaths) {
		this.dependencyPaths = dependencyPaths;
	}

	public Map<String, String> getDomainsMap() {
		return domainsMap;
	}

	public void setDomainsMap(Map<String, String> boundedContextMap) {
		this.domainsMap = boundedContextMap;
	}

	public Map<String, DomainModel> getDomains() {
		return domains;
	}

	public void setDomains(Map<String, DomainModel> boundedContexts) {
		this.domains = boundedContexts;
	}

	public Set<ManifestData> getSources() {
		return sources;
	}

	public void setSources(Set<ManifestData> sources) {
		this.sources = sources;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Set<SearchItem> getSearchItems() {
		return searchItems;
	}

	public void setSearchItems(Set<SearchItem> searchItems) {
		this.searchItems = searchItems;
	}

	public Set<AnalyzeError> getIgnoredErrors() {
		return ignoredErrors;
	}

	public void setIgnoredErrors(Set<AnalyzeError> ignoredErrors) {
		this.ignoredErrors = ignoredErrors;
	}

	public Map<String, ErrorType> getErrorTypeMap() {
		return errorTypeMap;
	}

	public void setErrorTypeMap(Map<String, ErrorType> errorTypeMap) {
		this.errorTypeMap = errorTypeMap;
	}

	public Map<String, List<ClassModel>> getRawClassModels() {
		return rawClassModels;
	}

	public Map<String, List<ClassModel>> getRawEnumClassModels() {
		return rawEnumClassModels;
	}

	public Collection<Diagram> getDiagrams() {
		return diagrams;
	}

	public void setDiagrams(Collection<Diagram> diagrams) {
		this.diagrams = diagrams;
	}

	public Set<String> getExcludedSources() {
		return excludedSources;
	}

	public void setExcludedSources(Set<String> excludeSources) {
		this.excludedSources = excludeSources;
	}

	/**
	 * Splits on semicolons and adds each part, so "a.jar;b.jar" adds two entries. A null argument
	 * is ignored, and the set drops repeated entries.
	 */
	public void addExcludedSources(String excludeString) {
		if (excludeString == null) {
			return;
		}
		String[] excl = excludeString.split(";");
		for (String ex : excl) {
			excludedSources.add(ex);
		}
	}

}
