/*
 * Runs the pass that follows analysis over a JpaApplication. process links the JPA model to the
 * database model, fills derived display fields, and then collects analysis errors. The premium
 * flag in Main decides which steps run: search items, persistence unit resolution, domain objects
 * and rule checks run only when it is set, and otherwise the errors gathered so far are cleared.
 * Tables and views come first, then mapped superclasses, embeddables and entities go to the HTML
 * factory, and only then are the diagram graphs computed. Errors are gathered last, so rules see
 * the fully processed application and prepareErrors also sees the rule results.
 */
package com.jalvinor.japedo.core;

import com.jalvinor.japedo.config.ApplicationConfig;
import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Index;
import com.jalvinor.japedo.model.db.Partition;
import com.jalvinor.japedo.model.db.PartitionDefinition;
import com.jalvinor.japedo.model.db.Sequence;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.EffectiveManagedType;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.SearchItem;
import com.jalvinor.japedo.out.diagrams.DiagramFactory;
import com.jalvinor.japedo.out.html.DomainObjectFactory;
import com.jalvinor.japedo.out.html.JpaHtmlFactory;
import com.jalvinor.japedo.out.html.LinkageResolver;
import com.jalvinor.japedo.rules.AnalyzeRule;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ApplicationProcessor {

    private static final Logger LOG = Logger.getLogger(ApplicationProcessor.class.getName());

    /**
     * Shared across calls and iterated lazily; applyRules is synchronized because a ServiceLoader
     * instance is not safe for concurrent use.
     */
    private static ServiceLoader<AnalyzeRule> analyzeRuleLoader = ServiceLoader.load(AnalyzeRule.class);

    /**
     * Orders JPA classes by name, then by qualified name. A null class or a null name compares as
     * 0.
     */
    private static Comparator<JpaClass> comparator = (o1, o2) -> {
	if (o1 == null || o2 == null || o1.getName() == null)
	    return 0;
	// The same simple name in different packages falls back to the qualified name, e.g. a.Order
	// sorts before b.Order.
	if (o1.getName().equals(o2.getName()))
	    return o1.getQualifiedName().compareTo(o2.getQualifiedName());
	return o1.getName().compareTo(o2.getName());
    };

    /**
     * Runs every AnalyzeRule the service loader finds against the application and unites their
     * results, with the HashSet dropping errors that compare equal. When not premium it returns an
     * empty set without loading any rule.
     */
    private static synchronized Set<AnalyzeError> applyRules(JpaApplication app) {
	if (!Main.isPremium)
	    return Collections.emptySet();

	Set<AnalyzeError> errs = new HashSet<>();
	long start = System.currentTimeMillis();

	for (AnalyzeRule rule : analyzeRuleLoader) {
	    errs.addAll(rule.apply(app));
	}

	long ende = System.currentTimeMillis() - start;
	LOG.log(LogLevel.DEBUG, "Rules application took " + ende + " ms");

	return errs;
    }

    /**
     * For premium runs, readies each error for JSON output. Any error whose absolute hash code
     * appears among the configured ignored issues is also recorded in the ignored list, and it
     * stays in the main error list as well. Then every known error type is published under the key
     * "a" plus its id, e.g. id 12 gives "a12".
     */
    private static void prepareErrors(JpaApplication javaApp, ApplicationConfig config) {
	if (!Main.isPremium)
	    return;

	Iterator<AnalyzeError> iter = javaApp.getErrors().iterator();
	while (iter.hasNext()) {
	    AnalyzeError err = iter.next();
	    err.prepareForJson(javaApp);

	    if (config.getIgnoredIssues() != null && config.getIgnoredIssues().contains(err.getAbsHashcode())) {
		javaApp.getIgnoredErrors().add(err);
	    }
	}

	for (ErrorType et : ErrorType.getErrorMap().values()) {
	    javaApp.getErrorTypeMap().put("a" + et.getId(), et);
	}
    }

    /**
     * Resolves the managed types listed in each persistence unit to their JPA
     * classes. Unknown types are reported as errors.
     * 
     * @param application
     */

    private static void processPersistenceUnits(JpaApplication application) {
	for (JpaPersistenceUnit pu : application.getPersistenceUnits().values()) {
	    LOG.info("persistence unit " + pu.getPersistenceUnit().getName());
	    for (Map.Entry<String, String> entry : pu.getEffectiveJpaClasses().entrySet()) {
		// The managed type is added to the unit before resolution, so unresolved and converter
		// entries still appear with just a name, and resolved classes carry the id found in the
		// JPA key map.
		EffectiveManagedType effType = new EffectiveManagedType();
		pu.getManagedTypes().add(effType);
		effType.setSource(entry.getValue());

		// nested class names contain '$', replace it with '.'
		String name = entry.getKey().replaceAll("\\$", ".");
		JpaClass jc = application.getAllJpaClasses().get(name);
		if (jc == null) {
		    String err = "Failed to resolve managed persistent type " + entry.getKey()
			    + " referenced in persistence unit [{0}]";
		    // Only the log text is formatted; the stored error keeps the {0} placeholder and gets
		    // a map from the unit name to "pu".
		    LOG.log(LogLevel.DEBUG, MessageFormat.format(err, pu.getPersistenceUnit().getName()));
		    application.addError(new AnalyzeError(ErrorType.UNKNOWN_MANAGEDTYPE, err,
			    Map.of(pu.getPersistenceUnit().getName(), "pu")));
		    effType.setName(name);
		    continue;
		}

		if (jc.getPersistentType() == PersistentType.CONVERTER) {
		    effType.setName(name);
		    continue;
		}

		effType.setId(application.getJpaKeys().get(jc.getQualifiedName()));
	    }
	}
    }

    private static void processSearchItems(JpaApplication javaApp) {
	// The TreeSet both orders and deduplicates by type concatenated with label, so two items with
	// the same type and label keep only the first one added, whatever their ids.
	Set<SearchItem> list = new TreeSet<>(new Comparator<SearchItem>() {
	    @Override
	    public int compare(SearchItem o1, SearchItem o2) {
		if (o1 == null || o2 == null)
		    return 0;
		return (o1.getType() + o1.getLabel()).compareTo(o2.getType() + o2.getLabel());
	    }
	});

	for (Map.Entry<String, String> entry : javaApp.getJpaKeys().entrySet()) {
	    list.add(new SearchItem(entry.getKey(), entry.getValue(), "J"));
	}
	for (IdGenerator idgen : javaApp.getIdGenerators().values()) {
	    list.add(new SearchItem(idgen.getQualifiedName(), idgen.getId(), "G"));
	}
	for (String name : javaApp.getEmbeddables().keySet()) {
	    for (JpaClass jcc : javaApp.getEmbeddables().get(name)) {
		for (JpaClassAttribute attr : jcc.getAttributes().values()) {
		    // Attribute items point to the owning class's JPA key, and the class name in the label
		    // keeps same-named attributes of different classes apart.
		    list.add(new SearchItem(attr.getName() + " (" + jcc.getName() + ")",
			    javaApp.getJpaKeys().get(jcc.getQualifiedName()), "A"));
		}
	    }
	}
	for (String name : javaApp.getMappedSuperclasses().keySet()) {
	    for (JpaClass jcc : javaApp.getMappedSuperclasses().get(name)) {
		for (JpaClassAttribute attr : jcc.getAttributes().values()) {
		    list.add(new SearchItem(attr.getName() + " (" + jcc.getName() + ")",
			    javaApp.getJpaKeys().get(jcc.getQualifiedName()), "A"));
		}
	    }
	}
	for (String name : javaApp.getEntities().keySet()) {
	    for (JpaClass jcc : javaApp.getEntities().get(name)) {
		for (JpaClassAttribute attr : jcc.getAttributes().values()) {
		    list.add(new SearchItem(attr.getName() + " (" + jcc.getName() + ")",
			    javaApp.getJpaKeys().get(jcc.getQualifiedName()), "A"));
		}
	    }
	}

	for (Sequence seq : javaApp.getDatabase().getSequences().values()) {
	    list.add(new SearchItem(seq.getQualifiedName(), seq.getId(), "S"));
	}

	for (Table table : javaApp.getDatabase().getTables().values()) {
	    list.add(new SearchItem(table.getQualifiedName(), table.getId(), "T"));
	    for (Column column : table.getColumns()) {
		// Columns, indexes and constraints carry their table's id, not an id of their own.
		list.add(new SearchItem(column.getName() + " (" + table.getQualifiedName() + ")", table.getId(), "C"));
	    }
	    for (Index index : table.getIndexes()) {
		list.add(new SearchItem(index.getName() + " (" + table.getQualifiedName() + ")", table.getId(), "I"));
	    }
	    for (Constraint constraint : table.getConstraints()) {
		list.add(new SearchItem(constraint.getName() + " (" + table.getQualifiedName() + ")", table.getId(), "F"));
	    }
	}

	for (PartitionDefinition partDef : javaApp.getDatabase().getPartitions().values()) {
	    for (Partition part : partDef.getPartitions()) {
		// Partitions and subpartitions both use type P and the id of their partition definition.
		list.add(new SearchItem(part.getPartitionName(), partDef.getId(), "P"));
	    }
	    for (Partition part : partDef.getSubPartitions()) {
		list.add(new SearchItem(part.getSubPartitionName(), partDef.getId(), "P"));
	    }
	}

	javaApp.setSearchItems(list);
    }

    private static void processTables(JpaApplication javaApp, Collection<Table> tables) {
	Iterator<Table> tableIt = tables.iterator();
	while (tableIt.hasNext()) {
	    Table dbTable = tableIt.next();

	    // The colspan starts at 5 and grows by one for each of the remarks and defaults flags set
	    // to the string "1"; e.g. both set gives 7.
	    int colspan = 5;

	    for (Column column : dbTable.getColumns()) {
		LinkageResolver.resolveSingleJCA(javaApp, column);
	    }

	    if ("1".equals(dbTable.getHasColumnRemarks()))
		colspan++;
	    if ("1".equals(dbTable.getHasColumnDefaults()))
		colspan++;

	    // look up the referenced primary key table and store its id
	    for (Constraint cons : dbTable.getConstraints()) {
		if (cons.getPrimaryKeyTable() != null) {
		    cons.setPkTableId(javaApp.getDatabase().getTables().get(cons.getPrimaryKeyTable()).getId());
		}
	    }

	    dbTable.setLabel(createTableLabel(dbTable));
	    dbTable.setEntityIds(createEntitiesList(javaApp, dbTable.getEntities()));
	    dbTable.setAssociatedEntityIds(createEntitiesList(javaApp, dbTable.getAssociatedEntities()));
	    dbTable.setColspan(colspan);
	}
    }

    private static String createTableLabel(Table dbTable) {
	String tableLabel = "Domain Object ";
	// Association takes precedence: a table with associated entities is labelled Association even
	// if it also maps entities, and a table with neither gets Utility. The table type is appended
	// after the space.
	if (!dbTable.getAssociatedEntities().isEmpty()) {
	    tableLabel = "Association ";
	} else if (dbTable.getEntities().isEmpty()) {
	    tableLabel = "Utility ";
	}
	return tableLabel + dbTable.getType();
    }

    /**
     * 
     * @param javaApp
     * @param list Set&lt;{@link JpaClass}&gt;
     * @return list of entity ids, or null if there are none
     */
    private static List<String> createEntitiesList(JpaApplication javaApp, Set<JpaClass> list) {
	List<String> ents = new ArrayList<>();
	for (JpaClass jc : list) {
	    // Each id joins the class's JPA key and its key() with a hyphen; a class missing from the
	    // key map yields "null-" followed by its key.
	    ents.add(javaApp.getJpaKeys().get(jc.getQualifiedName()) + "-" + jc.key());
	}
	if (!ents.isEmpty())
	    return ents;
	return null;
    }

    public static void process(JpaApplication application, PropertiesConfig properties, ApplicationConfig appConfig) {
	JpaHtmlFactory jpaFac = new JpaHtmlFactory(application, properties);

	if (Main.isPremium) {
	    processSearchItems(application);
	    processPersistenceUnits(application);

	    DomainObjectFactory domainFac = new DomainObjectFactory(application, properties);
	    domainFac.processDomains();
	} else {
	    // Non-premium runs drop the errors collected so far, and the later rule and preparation
	    // steps do nothing for them.
	    application.getErrors().clear();
	}

	// Views go through the same table processing, so they also get labels, colspans and entity
	// ids.
	processTables(application, application.getDatabase().getTables().values());
	processTables(application, application.getDatabase().getViews().values());
	// Copies of the entry sets are passed, in the order mapped superclasses, embeddables,
	// entities.
	jpaFac.processJpaClassEntries(new ArrayList<>(application.getMappedSuperclasses().entrySet()),
		PersistentType.MAPPEDSUPERCLASS);
	jpaFac.processJpaClassEntries(new ArrayList<>(application.getEmbeddables().entrySet()), PersistentType.EMBEDDABLE);
	jpaFac.processJpaClassEntries(new ArrayList<>(application.getEntities().entrySet()), PersistentType.ENTITY);
	jpaFac.processEnums();

	DiagramFactory diagramFactory = new DiagramFactory(application);
	diagramFactory.calculateGraphs();

	// Domain objects are collected again into a LinkedHashMap so that iteration follows the
	// comparator; the merge function keeps the first value for a duplicate key.
	LinkedHashMap<JpaClass, ClassModel> map = application.getDomainObjects().entrySet().stream()
		.sorted(Map.Entry.comparingByKey(comparator)).collect(Collectors.toMap(Map.Entry::getKey,
			Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));

	application.setDomainObjects(map);

	// Rule errors are added before prepareErrors so that they too are prepared and checked against
	// the ignored issues.
	application.getErrors().addAll(applyRules(application));
	prepareErrors(application, appConfig);

    }
}
