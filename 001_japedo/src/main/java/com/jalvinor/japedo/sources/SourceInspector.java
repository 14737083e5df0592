/*
 * Runs as a javadoc doclet that builds a JPA model of the scanned sources in a per-thread
 * JpaApplication and then refines it through a fixed series of passes. run resolves persistence
 * units, scans the included elements into JPA classes and hands the result to analyseAndResolve.
 * That method links each entity to its superclass chain and its embeddables, cloning mapped
 * superclasses and embeddables once per owning class. It then settles access types and attributes,
 * checks that every referenced type has source, and fills in inheritance, discriminators, ids,
 * columns, map keys, overrides and bidirectionality. Every pass reads and writes the
 * JpaApplication held in the ThreadLocal app field, so the order of calls matters. Problems are
 * recorded as AnalyzeError entries on that application, and failures make the methods return false
 * instead of propagating.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.Enum;
import com.jalvinor.japedo.model.jpa.EnumType;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaOverride;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;
import com.jalvinor.japedo.model.jpa.RelationType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.lang.model.SourceVersion;

import org.apache.commons.lang3.ClassUtils;

import jdk.javadoc.doclet.Doclet;
import jdk.javadoc.doclet.DocletEnvironment;
import jdk.javadoc.doclet.Reporter;

/**
 * Looks up all sources and builds their JPA model. Detects all available JPA
 * persistence objects.
 * 
 */
public class SourceInspector implements Doclet {

	private static final Logger LOG = Logger.getLogger(SourceInspector.class.getName());

	/**
	 * Placeholder value. A map key column whose table name is this marker is placed in the target
	 * entity's table, and a MapsId value equal to it is replaced by the target's single id
	 * attribute name.
	 */
	public static final String MARKER = "*";
	/**
	 * Key under which the discriminator pseudo-attribute is stored in attribute maps. The '#'
	 * cannot occur in a Java identifier, so the key cannot collide with a real field or property
	 * name.
	 */
	public static final String DISCRIMINATOR = "#DiscriminatorColumn";
	/**
	 * Assigned as the type of an id attribute copied into a JOINED subclass, and used as that
	 * attribute's key in the subclass's attribute map.
	 */
	public static final String ID_COLUMN = "#Id";
	/**
	 * Discriminator value used when the discriminator column is not a String. It is never added to
	 * the discriminator's enum values.
	 */
	private static final String PROVIDER_SPECIFIC = "provider-specific";

	// one JpaApplication per thread
	public static ThreadLocal<JpaApplication> app = new ThreadLocal<JpaApplication>() { // NOSONAR
		@Override
		protected JpaApplication initialValue() {
			// Created lazily on the first app.get() in each thread. It is never removed here, but
			// analyseAndResolve replaces it with set, so all later passes in that thread work on
			// the replacement.
			return new JpaApplication();
		}
	};

	/**
	 * The Reporter is not kept; errors are reported through the logger and the AnalyzeError list
	 * of the JpaApplication instead.
	 */
	@Override
	public void init(Locale locale, Reporter reporter) {
		// nothing to do
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName(); // NOSONAR
	}

	@Override
	public Set<? extends Option> getSupportedOptions() {
		return Collections.emptySet();
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		// Accepts sources of any language level up to the running JDK's latest.
		return SourceVersion.latest();
	}

	@Override
	public boolean run(DocletEnvironment environment) {
		LOG.info("--- run SourceInspector ---");
		try {

			// Persistence units are resolved before the type scan, because the scanner needs the
			// returned map of classes mapped in orm.xml.
			PersistenceUnitScanner puScanner = new PersistenceUnitScanner(app.get());
			Map<String, JpaClass> ormMappedClasses = puScanner.resolvePersistenceUnits();

			JpaTypeScanner typeScanner = new JpaTypeScanner(environment.getElementUtils(), app.get(), ormMappedClasses);
			LOG.info("--- scan classes ---");
			typeScanner.scan(environment.getIncludedElements(), null);

			// Runs between the scan and the analysis, so the analysis only sees the completed
			// orm.xml classes.
			app.get().completeOverriddenOrmClasses();

			// Its boolean becomes the doclet's result; false tells javadoc the run failed.
			return analyseAndResolve(app.get());

		} catch (JapedoRuntimeException e) {
			// An exception whose error was already added to the application is not recorded a
			// second time.
			if (!e.isErrorRegistered()) {
				addInternalError(e);
			}
			return false;
		} catch (Exception e) {
			// Any other exception is logged and stored as an INTERNAL_ERROR with its full stack
			// trace.
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
			addInternalError(e);
			return false;
		}
	}

	/**
	 * analyses and resolves the given JPA application.
	 * 
	 * @param jpaApp the jpaApp to analyze
	 * @return true if analysing was successful.
	 */
	public boolean analyseAndResolve(JpaApplication jpaApp) {
		try {
			// Installs jpaApp as this thread's application, so every later pass and every
			// app.get() call works on it. This lets a model built outside run be analysed too.
			this.app.set(jpaApp);

			// Must come first, because findSuperClassObjects reads the entity and
			// mapped-superclass maps this fills.
			addNotOverriddenOrmClasses();
			// The list holds every entity plus the superclass objects linked into its chain.
			// Entity superclasses are shared, while each mapped superclass is a fresh clone per
			// subclass. An entity that is also a superclass can appear more than once.
			List<JpaClass> entitiesMappedSuperClassesClones = findSuperClassObjects();

			// Access type flows downward first, so a subclass without one takes its nearest
			// superclass's type. Only then is it pushed up to superclasses still lacking one. Both
			// steps must finish before attributes are chosen by access type.
			setAccessTypeFromSuperClasses(entitiesMappedSuperClassesClones);
			setAccessTypeFromSubClasses(entitiesMappedSuperClassesClones);
			resolveAttributesByAccessType(entitiesMappedSuperClassesClones);
			// Must follow attribute resolution, because it only fills descriptions of attributes
			// already in getAttributes.
			resolveJavadoc(entitiesMappedSuperClassesClones);
			// Each check throws on the first missing source, which ends the analysis in the catch
			// below.
			checkAllSourcesAvailable(this.app.get().getEmbeddables());
			checkAllSourcesAvailable(this.app.get().getEntities());
			checkAllSourcesAvailable(this.app.get().getMappedSuperclasses());

			LOG.info("--- find Embeddable objects ---");
			// Embeddables are found through the attributes resolved above, so this must run after
			// resolveAttributesByAccessType.
			findEmbeddableObjects(entitiesMappedSuperClassesClones);
			// clear references to removed objects
			for (List<JpaClass> li : this.app.get().getEmbeddables().values()) {
				// findAndClone marks each original it clones with state "delete". Dropping those
				// originals leaves only the per-owner clones in the embeddables map.
				Iterator<JpaClass> iter = li.iterator();
				while (iter.hasNext()) {
					JpaClass cl = iter.next();
					if ("delete".equals(cl.getState())) {
						iter.remove();
					}
				}
			}

			// Collects every instance the later passes iterate: the entity chain objects and all
			// surviving embeddable clones.
			this.app.get().getAllJpaTypeInstances().addAll(entitiesMappedSuperClassesClones);
			for (List<JpaClass> li : this.app.get().getEmbeddables().values()) {
				this.app.get().getAllJpaTypeInstances().addAll(li);
			}

			// Needs the full instance list. It also defaults the enum type of each using
			// attribute, which is why it runs before the column passes.
			pruneEnums();
			// Inheritance type comes first, because defaultDiscriminatorColumn only acts on
			// SINGLE_TABLE entities. A discriminator moved up from a mapped superclass counts as
			// existing, so no default column is added beside it.
			resolveInheritanceStrategy();
			moveDiscriminatorToTopEntity();
			defaultDiscriminatorColumn();
			resolveDiscriminatorValuesAndTablenames();
			// Subclass links are built after table names are pushed down, and before the id and
			// column passes that follow.
			findSubclasses();

			// Default columns must exist before resolveIds, because copying an id in a JOINED
			// hierarchy reads the id attribute's column name.
			addDefaultJpaColumns();

			resolveIds();
			resolveMapKeyTables();
			// Overrides replace attribute columns before setColumnDefaults, so override columns
			// get defaults too.
			resolveAttributeOverrides();
			setColumnDefaults();

			DefaultsSetter defaultsSetter = new DefaultsSetter(this.app.get());
			defaultsSetter.setDefaults();

			resolveEmbeddableMapKeys();
			resolveMapsIds();

			// Needs the id columns resolved above, both on the owning class and on the target
			// class.
			setPKJoinColumnNameForOneToOne();
			// Table names of mapped superclasses and embeddables are copied from their owners, so
			// they are only known once entity table names are final.
			setMappedSuperClassAndEmbeddableTableNames();
			analyseDirectionality();
			// Duplicates are merged last, after every other pass has worked on each copy.
			pruneRedundantTypes();

			return true;
		} catch (JapedoRuntimeException e) {
			if (!e.isErrorRegistered()) {
				addInternalError(e);
			}
			return false;
		} catch (Exception e) {
			LOG.log(LogLevel.ERROR, e.getMessage(), e);
			addInternalError(e);
			return false;
		}
	}

	/**
	 * add an internal error like unexpected AssertionError or
	 * NullPointerExceptions
	 * 
	 * @param e the exception
	 */
	private void addInternalError(Exception e) {
		// The stack trace is printed into a string and appended after the message, so the stored
		// error carries the whole trace.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		app.get().addError(
				new AnalyzeError(ErrorType.INTERNAL_ERROR, e.getMessage() + "\n" + sw.toString()));
	}

	/**
	 * adds entity classes which are not overridden via orm.xml.
	 */
	private void addNotOverriddenOrmClasses() {
		// Only embeddables, entities and mapped superclasses are filed; other persistent types are
		// skipped.
		for (JpaClass cl : this.app.get().getAllJpaClasses().values()) {
			switch (cl.getPersistentType()) {
			case EMBEDDABLE:
				addJpaClassToMap(cl, this.app.get().getEmbeddables());
				break;
			case ENTITY:
				addJpaClassToMap(cl, this.app.get().getEntities());
				break;
			case MAPPEDSUPERCLASS:
				addJpaClassToMap(cl, this.app.get().getMappedSuperclasses());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Entries already in the map for this name come from orm.xml. For each one that
	 * isOriginalAndInSamePersistenceUnit with cl, the first persistence unit key of that orm class
	 * is removed from cl's own unit map, so cl is changed in place. If no units remain, orm.xml
	 * covers cl fully and cl is not added. Otherwise cl is added next to the orm classes for its
	 * remaining units. Example: cl is in units {a, b} and orm.xml maps it for a, so cl keeps {b}
	 * and is listed.
	 */
	private void addJpaClassToMap(JpaClass cl, Map<String, List<JpaClass>> map) {
		boolean isMapped = false;
		if (map.containsKey(cl.getQualifiedName())) {
			for (JpaClass ormClass : map.get(cl.getQualifiedName())) {
				if (cl.isOriginalAndInSamePersistenceUnit(ormClass)) {
					cl.getPersistenceUnits().remove(ormClass.getPersistenceUnits().keySet().iterator().next());
				}
			}
			if (cl.getPersistenceUnits().size() == 0) {
				// type is already defined via orm.xml and everything fits
				isMapped = true;
			}
		}
		if (!isMapped) {
			// type is not overridden via orm.xml
			List<JpaClass> list = map.get(cl.getQualifiedName());
			if (list == null) {
				list = new ArrayList<JpaClass>();
				map.put(cl.getQualifiedName(), list);
			}
			list.add(cl);
		}
	}

	/**
	 * prunes redundant entries of MappedSuperclasses, Embeddables an Entities when the
	 * class with the same name is in the same persistence unit multiple times.
	 */
	private void pruneRedundantTypes() {

		// Embeddables sharing a qualified name are grouped by key(). The first instance of each
		// group is kept; the owners of all members are recorded in its embeddingClasses, and the
		// persistence units of the other members are merged into it. Those other members are then
		// removed.
		for (Entry<String, List<JpaClass>> sameName : app.get().getEmbeddables().entrySet()) {
			if (sameName.getValue().size() > 1) {
				// mehrere Embeddables haben den gleichen Namen. Evtl. sind sie auch von
				// mehreren Klassen eingebunden.
				// Beispiel
				// 1x OrganisationId in module6
				// 1x OrganisationId in pu3.core
				// 3x OrganisationId in pu3.ext
				// pu3.ext ist auch in pu3.core und module6 vorhanden.
				// pu3.core ist auch in module6 vorhanden.
				// am Ende sollte es 3 OrganisationId geben:
				// OrganisationId in (core-, ext-) module6
				// OrganisationId in core
				// OrganisationId in ext
				Map<String, List<JpaClass>> mapByKey = sameName.getValue().stream()
						.collect(Collectors.groupingBy(JpaClass::key));
				for (Entry<String, List<JpaClass>> sameKey : mapByKey.entrySet()) {
					// alle haben die gleichen attribute (selbes Original. Kann nur vorkommen, wenn
					// overrides in mehr als einer pu sind)
					JpaClass theOne = sameKey.getValue().get(0);
					if (sameKey.getValue().size() > 1) {
						// The kept instance records its own owner too, so embeddingClasses covers
						// every owner in the group.
						theOne.getEmbeddingClasses().put(theOne.getOwningJpaClass().key(),
								theOne.getOwningJpaClass());

						for (int i = 1; i < sameKey.getValue().size(); i++) {
							JpaClass embeddable = sameKey.getValue().get(i);
							theOne.getEmbeddingClasses().put(embeddable.getOwningJpaClass().key(),
									embeddable.getOwningJpaClass());
							
							for (String pus : embeddable.getPersistenceUnits().keySet()) {
								// Units are merged by key, so a unit already present on the kept
								// instance is overwritten with the duplicate's entry.
								theOne.getPersistenceUnits().put(pus, embeddable.getPersistenceUnits().get(pus));
							}
							// Only marked here; removeMarkedForRemove drops these after all groups
							// are processed.
							embeddable.setMarkForRemove(true);
						}
					} else {
						// A group with a single member still records its owner as an embedding
						// class.
						theOne.getEmbeddingClasses().put(theOne.getOwningJpaClass().key(),
								theOne.getOwningJpaClass());
					}
				}

			} else {
				// With only one embeddable of this name, its owner is recorded only when one is
				// set.
				if (sameName.getValue().get(0).getOwningJpaClass() != null) {
					sameName.getValue().get(0).getEmbeddingClasses().put(
							sameName.getValue().get(0).getOwningJpaClass().key(),
							sameName.getValue().get(0).getOwningJpaClass());
				}
			}
		}
		// prune embeddables marked for removal
		removeMarkedForRemove(app.get().getEmbeddables().entrySet());

		// Mapped superclasses are merged the same way, but each duplicate's owner is recorded as a
		// subclass of the kept instance instead of as an embedding class. The kept instance's own
		// owner is not added here.
		for (Entry<String, List<JpaClass>> sameName : app.get().getMappedSuperclasses().entrySet()) {
			if (sameName.getValue().size() > 1) {
				// mehrere MappedSuperclasses haben den gleichen Namen. Evtl. sind sie auch von
				// mehreren Klassen eingebunden.
				Map<String, List<JpaClass>> mapByKey = sameName.getValue().stream()
						.collect(Collectors.groupingBy(JpaClass::key));
				for (Entry<String, List<JpaClass>> sameKey : mapByKey.entrySet()) {
					// alle haben die gleichen attribute (selbes Original. Kann nur sein, wenn
					// overrides in mehr als einer PU sind)
					JpaClass theOne = sameKey.getValue().get(0);
					if (sameKey.getValue().size() > 1) {

						for (int i = 1; i < sameKey.getValue().size(); i++) {
							JpaClass sp = sameKey.getValue().get(i);
							theOne.getSubClasses().put(sp.getOwningJpaClass().key(), sp.getOwningJpaClass());

							for (String pus : sp.getPersistenceUnits().keySet()) {
								theOne.getPersistenceUnits().put(pus, sp.getPersistenceUnits().get(pus));
							}
							sp.setMarkForRemove(true);
						}
					}
				}
			}
		}
		removeMarkedForRemove(app.get().getMappedSuperclasses().entrySet());

		// Entity duplicates only have their persistence units merged; no owners are recorded.
		for (Entry<String, List<JpaClass>> sameName : app.get().getEntities().entrySet()) {
			if (sameName.getValue().size() > 1) {
				// mehrere Entities haben den gleichen Namen. Evtl. sind sie auch von
				// mehreren Klassen eingebunden.
				Map<String, List<JpaClass>> mapByKey = sameName.getValue().stream()  //NOSONAR
						.collect(Collectors.groupingBy(JpaClass::key));
				for (Entry<String, List<JpaClass>> sameKey : mapByKey.entrySet()) {
					// alle haben die gleichen attribute (selbes Original. Kann nur sein, wenn
					// overrides in mehr als einer PU sind)
					JpaClass theOne = sameKey.getValue().get(0);
					if (sameKey.getValue().size() > 1) {

						for (int i = 1; i < sameKey.getValue().size(); i++) {
							JpaClass sp = sameKey.getValue().get(i);
							for (String pus : sp.getPersistenceUnits().keySet()) {
								theOne.getPersistenceUnits().put(pus, sp.getPersistenceUnits().get(pus));
							}
							sp.setMarkForRemove(true);
						}
					}
				}
			}
		}
		removeMarkedForRemove(app.get().getEntities().entrySet());
	}

	/**
	 * Removes marked instances in place through each list's iterator. Lists that end up empty stay
	 * in the map.
	 */
	private void removeMarkedForRemove(Set<Entry<String, List<JpaClass>>> list) {
		for (Entry<String, List<JpaClass>> entries : list) {
			Iterator<JpaClass> iter = entries.getValue().iterator();
			while (iter.hasNext()) {
				JpaClass jc = iter.next();
				if (jc.isMarkForRemove()) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * A mappedBy naming a plain attribute marks this side bidirectional. If the named attribute on
	 * the other side can be resolved, that side is marked too. Example: mappedBy "order" sets both
	 * relations, while a dotted path such as "address.order" is skipped entirely.
	 */
	private void analyseDirectionality() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute attr : jc.getAttributes().values()) {
				Relation rel = attr.getRelation();
				if (rel != null && rel.getMappedBy() != null && !rel.getMappedBy().contains(".")) {
					rel.setBiDirectional(true);
					JpaClassAttribute target = attr.resolveMappedByAttribute();
					if (target != null) {
						target.getRelation().setBiDirectional(true);
					}
				}
			}
		}
	}

	/**
	 * Every attribute column and every relation column gets toDefaults: join, primary key join,
	 * map key, order and join-table columns.
	 */
	private void setColumnDefaults() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute attr : jc.getAttributes().values()) {
				if (attr.getJpaColumn() != null) {
					attr.getJpaColumn().toDefaults();
				}
				if (attr.getRelation() != null) {
					if (attr.getRelation().isOptional() == null) {
						// An unset optional becomes true, which is JPA's default for relations.
						attr.getRelation().setOptional(true);
					}
					for (JpaColumn col : attr.getRelation().getJoinColumns()) {
						col.toDefaults();
					}
					for (JpaColumn col : attr.getRelation().getPrimaryKeyJoinColumns()) {
						col.toDefaults();
					}
					if (attr.getRelation().getMapKeyColumn() != null) {
						attr.getRelation().getMapKeyColumn().toDefaults();
					}
					if (attr.getRelation().getOrderColumn() != null) {
						attr.getRelation().getOrderColumn().toDefaults();
					}
					if (attr.getRelation().getJoinTable() != null) {
						for (JpaColumn col : attr.getRelation().getJoinTable().getJoinColumns()) {
							col.toDefaults();
						}
						for (JpaColumn col : attr.getRelation().getJoinTable().getInverseJoinColumns()) {
							col.toDefaults();
						}
					}
				}
			}
		}
	}

	/**
	 * Checks, in order, the attribute's type, its relation target type and its map key type. The
	 * first one without source is logged, recorded as MISSING_SOURCE and thrown, so later
	 * attributes are not checked.
	 */
	private void checkAllSourcesAvailable(Map<String, List<JpaClass>> map) throws JapedoRuntimeException {
		LOG.info("--- check if all sources are available ---");
		for (List<JpaClass> list : map.values()) {
			for (JpaClass jc : list) {
				for (JpaClassAttribute at : jc.getAttributes().values()) {
					if (!checkSource(at.getType())) {
						String err = "Missing source of class " + at.getType() + " used as type of attribute "
								+ jc.getQualifiedName() + "." + at.getName();
						LOG.log(LogLevel.ERROR, err);
						app.get().addError(new AnalyzeError(ErrorType.MISSING_SOURCE, err));
						throw new JapedoRuntimeException(err);
					}
					if (at.getRelation() != null) {
						if (!checkSource(at.getRelation().getTargetType())) {
							String err = "Missing source of class " + at.getRelation().getTargetType()
									+ " used as type of attribute " + jc.getQualifiedName() + "." + at.getName();
							LOG.log(LogLevel.ERROR, err);
							app.get().addError(new AnalyzeError(ErrorType.MISSING_SOURCE, err));
							throw new JapedoRuntimeException(err);
						}
						if (!checkSource(at.getRelation().getMapKeyType())) {
							String err = "Missing source of class " + at.getRelation().getMapKeyType()
									+ " used as type of attribute " + jc.getQualifiedName() + "." + at.getName();
							LOG.log(LogLevel.ERROR, err);
							app.get().addError(new AnalyzeError(ErrorType.MISSING_SOURCE, err));
							throw new JapedoRuntimeException(err);
						}
					}
				}
			}
		}
	}

	/**
	 * Accepted names are: null, known JPA classes, known enums, any name starting with "java.",
	 * primitives, arrays whose component is primitive or a "java." class, and names under an
	 * excluded prefix. Example: "int[]" loads as an int array and is accepted through its
	 * primitive component.
	 */
	private boolean checkSource(String qname) {
		if (qname == null) {
			return true;
		}
		if (this.app.get().getAllJpaClasses().containsKey(qname)) {
			return true;
		}
		if (this.app.get().getEnums().containsKey(qname)) {
			return true;
		}
		if (qname.startsWith("java.")) {
			return true;
		}

		// check if primitive or array of primitive
		try {
			// ClassUtils resolves primitive names such as "int" and array forms such as "int[]".
			// Other names need the class on the class path, or they end in the catch below.
			Class<?> clazz = ClassUtils.getClass(qname);
			if (clazz.isPrimitive()) {
				return true;
			}
			if (clazz.isArray()) {
				Class<?> compClass = clazz.getComponentType();
				if (compClass.getName().startsWith("java.")) {
					return true;
				}
				if (compClass.isPrimitive()) {
					return true;
				}
			}
		} catch (ClassNotFoundException e) {
			// an excluded type need not be on the class path
			LOG.log(LogLevel.DEBUG, "Class " + qname + " not found");
		}

		// Plain prefix match, so an exclusion "a.b" also accepts "a.bc.X".
		if (this.app.get().getExcludedSources().parallelStream().filter(s -> qname.startsWith(s)).findFirst().isPresent()) {
			LOG.info("exclude source of " + qname);
			return true;
		}
		return false;
	}

	/**
	 * Only types still without a table name are changed. They take the table name of their top
	 * owning class, and a warning is logged if none can be found.
	 */
	private void setMappedSuperClassAndEmbeddableTableNames() {
		LOG.info("--- set table names of MappedSuperClass and Embeddables ---");
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			if (jc.getTableName() == null) {
				LOG.log(LogLevel.DEBUG, "find out table name from top owning class for " + jc.getName());
				if (jc.getTopOwningJpaClass() != null && jc.getTopOwningJpaClass().getTableName() != null) {
					jc.setTableName(jc.getTopOwningJpaClass().getTableName());
					LOG.log(LogLevel.DEBUG, jc.getTopOwningJpaClass().getName() + "["
							+ jc.getTopOwningJpaClass().getTableName() + "] --> " + jc.getName());
				}
				if (jc.getTableName() == null) {
					LOG.log(LogLevel.WARN, "failed to resolve table name for " + jc.getName());
				}
			}
		}
	}

	/**
	 * Applies only to one-to-one relations with exactly one primary key join column. That column
	 * is renamed after this class's first id column. If it has no referenced column, it gets the
	 * target's first id column. With composite ids, only the first column of each side is used.
	 */
	private void setPKJoinColumnNameForOneToOne() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute at : jc.getAttributes().values()) {
				if (at.getRelation() != null && at.getRelation().getRelationType() == RelationType.ONETOONE
						&& at.getRelation().getPrimaryKeyJoinColumns().size() == 1) {
					at.getRelation().getPrimaryKeyJoinColumns().get(0)
							.setName(jc.getIdAttributes().get(0).getJpaColumn().getName());
					if (at.getRelation().getPrimaryKeyJoinColumns().get(0).getReferencedColumnName() == null) {
						JpaClass target = at.getRelation().getTargetTypeClass();
						at.getRelation().getPrimaryKeyJoinColumns().get(0)
								.setReferencedColumnName(target.getIdAttributes().get(0).getJpaColumn().getName());
					}
				}
			}
		}
	}

	/**
	 * Handles only Map-typed attributes that have a relation. For an entity target, a map key
	 * column with the marker table goes into the target's table, and any other table name is
	 * cleared so the column belongs to the join table. A map key column without a name takes the
	 * target's first id column name.
	 */
	private void resolveMapKeyTables() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute at : jc.getAttributes().values()) {
				if (at.getRelation() != null && at.getType().startsWith("java.util.Map")) {
					if (at.getRelation().getMapKeyColumn() != null) {
						JpaClass targetEntity = at.getRelation().getTargetTypeClass();
						if (targetEntity != null && targetEntity.getPersistentType() == PersistentType.ENTITY) {
							if (MARKER.equals(at.getRelation().getMapKeyColumn().getTableName())) {
								// mapKeyColumn is primary Key of the target entity
								at.getRelation().getMapKeyColumn().setTableName(targetEntity.getTableName());
							} else {
								// mapKeyColumn is in join table
								at.getRelation().getMapKeyColumn().setTableName(null);
							}
							if (at.getRelation().getMapKeyColumn().getName() == null) {
								// mapKeyColumn is primary Key of the target entity
								at.getRelation().getMapKeyColumn()
										.setName(targetEntity.getIdAttributes().get(0).getJpaColumn().getName());
							}
						}
					}
					// default MapKeyColumn if none is defined, neither directly nor in the join table
					if (at.getRelation().getMapKeyColumn() == null && (
							(at.getRelation().getJoinTable() != null && at.getRelation().getJoinTable().getMapKeyColumns().size() == 0) 
							|| at.getRelation().getJoinTable() == null)) {
						// Adds an empty map key column when none is defined, either directly or in
						// the join table. Example: no join table and no map key column gives a new
						// JpaColumn; a join table with one map key column leaves this unchanged.
						at.getRelation().setMapKeyColumn(new JpaColumn());					
					}					
				}
			}
		}
	}

	/**
	 * For element collections keyed by an embeddable, the embeddable takes the join table's name.
	 * The join table's map key columns are rebuilt from clones of each embeddable attribute's
	 * column. This relies on the join table being set and on every embeddable attribute having a
	 * column.
	 */
	private void resolveEmbeddableMapKeys() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute at : jc.getAttributes().values()) {
				if (at.getRelation() != null
						&& at.getRelation().getRelationType() == RelationType.MAP_ELEMENTCOLLECTION
						&& at.getRelation().getMapKeyEntityClass() != null
						&& at.getRelation().getMapKeyEntityClass()
								.getPersistentType() == PersistentType.EMBEDDABLE) {
					at.getRelation().getMapKeyEntityClass().setTableName(at.getRelation().getJoinTable().getName());
					at.getRelation().getJoinTable().getMapKeyColumns().clear();
					for (JpaClassAttribute embedAtt : at.getRelation().getMapKeyEntityClass().getAttributes()
							.values()) {
						JpaColumn clone = (JpaColumn) embedAtt.getJpaColumn().clone();
						at.getRelation().getJoinTable().getMapKeyColumns().add(clone);
					}
				}
			}
		}
	}

	/**
	 * Returns the existing discriminator pseudo-attribute or creates one. A new one is a String
	 * column named DTYPE with the default discriminator length. It is registered in the attributes
	 * and in both candidate maps, so it stays present whichever access type is resolved later.
	 */
	public static JpaClassAttribute getOrCreateDiscriminatorAttribute(JpaClass clazz) {
		JpaClassAttribute attr = clazz.getAttributes().get(DISCRIMINATOR);
		if (attr == null) {
			attr = new JpaClassAttribute();
			attr.setName(DISCRIMINATOR);
			attr.getJpaColumn(true).setName("DTYPE");
			attr.getJpaColumn().setLength(JpaColumn.DEFAULT_DISCRIMINATOR_LENGTH);
			attr.setType("java.lang.String");
			attr.setJpaClass(clazz);
			clazz.getAttributes().put(attr.getName(), attr);
			clazz.getFieldCandidateAttributes().put(attr.getName(), attr);
			clazz.getPropertyCandidateAttributes().put(attr.getName(), attr);
		}
		return attr;
	}

	private void resolveMapsIds() {
		LOG.info("--- resolve @MapsId ---");
		for (List<JpaClass> li : this.app.get().getEntities().values()) {
			for (JpaClass entity : li) {
				resolveMapsId(entity);
			}
		}
	}

	/**
	 * For each relation with MapsId, the marker is first replaced by the target's id attribute
	 * name, but only when the target has exactly one id. The entity's first id attribute then
	 * takes the relation's first join column object itself, not a copy. The loop breaks after one
	 * id, so later ids are untouched. The same is then done for each superclass up the chain.
	 */
	private void resolveMapsId(JpaClass entity) {
		if (entity == null) {
			return;
		}
		for (JpaClassAttribute att : entity.getAttributes().values()) {
			if (att.getRelation() != null && att.getRelation().getMapsId() != null) {
				if (MARKER.equals(att.getRelation().getMapsId())) {
					LOG.info(att.getJpaClass().getName() + ", " + att.getName());
					JpaClass related = att.getRelation().getTargetTypeClass();
					if (related.getIdAttributes().size() == 1) {
						att.getRelation().setMapsId(related.getIdAttributes().get(0).getName());
					}
				}
				for (JpaClassAttribute idAttr : entity.getIdAttributes()) {
					idAttr.setJpaColumn(att.getRelation().getJoinColumns().get(0));
					LOG.log(LogLevel.DEBUG, "change id column name of " + entity.getName() + " to "
							+ att.getRelation().getJoinColumns().get(0).getName());
					break; // NOSONAR
				}
			}
		}
		resolveMapsId(entity.getSuperClass());
	}

	/**
	 * Repeats passes over entities without ids until a pass finds none. runningCounter starts each
	 * pass equal to counter and grows by one per id found. Example: pass 1 finds 3 ids, so
	 * runningCounter is 4, which exceeds counter 1 and forces pass 2. If pass 2 finds none, both
	 * values are 2 and the loop ends.
	 */
	private void resolveIds() {
		LOG.info("--- resolve ids from embeddables and superclasses ---");
		int counter = 0;
		int runningCounter = 1;
		while (runningCounter > counter) {
			counter = counter + 1;
			runningCounter = counter;
			LOG.log(LogLevel.DEBUG, counter + ". run ...");
			for (List<JpaClass> li : this.app.get().getEntities().values()) {
				for (JpaClass entity : li) {
					if (!entity.getIdAttributes().isEmpty()) {
						continue;
					}
					runningCounter = runningCounter + searchIdInSuperclass(entity, entity);
				}
			}
		}

		// Entities still without an id get an UNKNOWN_ID error, but analysis continues.
		for (List<JpaClass> li : app.get().getEntities().values()) {
			for (JpaClass entity : li) {
				if (entity.getIdAttributes().isEmpty()) {
					String err = "Failed to find @Id/@EmbeddedId annotated attribute or property for entity {0}";
					LOG.log(LogLevel.WARN, MessageFormat.format(err, entity.getQualifiedName()));
					app.get().addError(new AnalyzeError(ErrorType.UNKNOWN_ID, err,
							Map.of(entity.getQualifiedName(), "jp")));
				}
			}
		}
	}

	/**
	 * Starts at the entity itself and walks up. An embedded id found by searchEmbeddedId wins
	 * first. Otherwise the first attribute flagged as id is cloned onto the entity, and the method
	 * returns 1 after that single attribute. In a JOINED hierarchy with no discriminator value,
	 * the clone is stored under ID_COLUMN and adjusted by the entity's primary key join columns.
	 */
	private int searchIdInSuperclass(JpaClass entity, JpaClass superclass) {
		if (superclass == null) {
			return 0;
		}
		int i = searchEmbeddedId(entity, superclass);
		if (!entity.getIdAttributes().isEmpty()) {
			return i;
		}
		for (JpaClassAttribute at : superclass.getAttributes().values()) {
			if (at.isId()) {
				LOG.log(LogLevel.DEBUG, superclass.getName() + "." + at.getName() + " --> " + entity.getName());
				JpaClassAttribute idAttr = (JpaClassAttribute) at.clone();
				idAttr.setJpaClass(entity);
				if (entity.getInheritanceType() == InheritanceType.JOINED && entity.getDiscriminator() == null) {
					// with joined table inheritance id is in the class table
					idAttr.setType(ID_COLUMN);
					entity.getAttributes().put(idAttr.getType(), idAttr);

					// A join column applies when its referenced name is null or equals the id
					// column name. Its name renames the id column, and its referenced name is
					// copied. Example: id column ID with join column SUB_ID gives ID renamed to
					// SUB_ID. When several columns apply, the last one wins.
					for (JpaColumn pkc : entity.getPrimaryKeyJoinColumns()) {
						if (pkc.getReferencedColumnName() == null
								|| idAttr.getJpaColumn().getName().equals(pkc.getReferencedColumnName())) {
							if (pkc.getName() != null) {
								idAttr.getJpaColumn().setName(pkc.getName());
							}
							if (pkc.getReferencedColumnName() != null) {
								idAttr.getJpaColumn().setReferencedColumnName(pkc.getReferencedColumnName());
							}
						}
					}
				}
				entity.getIdAttributes().add(idAttr);
				return 1;
			}
		}
		return searchIdInSuperclass(entity, superclass.getSuperClass());
	}

	/**
	 * Only the first attribute with an embedded class is examined. If it is an id, all attributes
	 * of that embeddable become the entity's id list and are flagged as ids. Otherwise the search
	 * continues inside that embeddable and its result is returned. It returns 0 when no attribute
	 * has an embedded class.
	 */
	private int searchEmbeddedId(JpaClass entity, JpaClass embeddable) {
		for (JpaClassAttribute at : embeddable.getAttributes().values()) {
			if (at.getEmbeddedClass() != null) {
				if (at.isId()) {
					LOG.log(LogLevel.DEBUG, entity.getName() + " Id from embedded " + at.getEmbeddedClass().getName());
					List<JpaClassAttribute> ids = new ArrayList<JpaClassAttribute>(
							at.getEmbeddedClass().getAttributes().values());
					entity.setIdAttributes(ids);
					for (JpaClassAttribute attr : at.getEmbeddedClass().getAttributes().values()) {
						attr.setId(true);
					}
					return 1;
				} else {
					return searchEmbeddedId(entity, at.getEmbeddedClass());
				}
			}
		}
		return 0;
	}

	private List<JpaClass> findSuperClassObjects() throws JapedoRuntimeException {
		LOG.info("--- find super class objects ---");
		List<JpaClass> list = new ArrayList<JpaClass>();
		for (List<JpaClass> ents : this.app.get().getEntities().values()) {
			for (JpaClass jc : ents) {
				list.add(jc);
				String out = findSuperClassObject(jc, list);
				if (out != null) {
					LOG.log(LogLevel.DEBUG, jc.getName() + "." + jc.hashCode() + out);
				}
			}
		}
		// clear references to removed objects
		for (List<JpaClass> li : this.app.get().getMappedSuperclasses().values()) {
			// Mapped superclass originals cloned by findAndClone are marked "delete" and removed
			// here. The clones registered through addMappedSuperclass remain.
			Iterator<JpaClass> iter = li.iterator();
			while (iter.hasNext()) {
				JpaClass cl = iter.next();
				if ("delete".equals(cl.getState())) {
					iter.remove();
				}
			}
		}
		return list;
	}

	/**
	 * Acts only when the superclass name is set and not yet linked, which also stops re-walking a
	 * shared entity superclass. An entity superclass is linked as the shared instance. A mapped
	 * superclass is cloned for this subclass, given it as owner and registered. A known non-JPA
	 * superclass records ENTITY_HIERARCHY and ends the chain with "". An unknown name throws
	 * MISSING_SOURCE. The returned trail is for logging, for example " ----> Base.12 ---->
	 * Root.34".
	 */
	private String findSuperClassObject(JpaClass entity, List<JpaClass> list) throws JapedoRuntimeException {
		if (entity.getSuperClassName() != null && entity.getSuperClass() == null) {
			JpaClass superClass = null;
			List<JpaClass> li = this.app.get().getEntities().get(entity.getSuperClassName());
			if (li != null) {
				superClass = findAndClone(entity.getSuperClassName(), entity, li, false);
			} else {
				li = this.app.get().getMappedSuperclasses().get(entity.getSuperClassName());
				if (li == null) {
					if (this.app.get().getNonJpaClasses().containsKey(entity.getSuperClassName())) {
						String err = "Class {0} has a superclass " + entity.getSuperClassName()
								+ " that is neither an Entity nor a MappedSuperclass.";
						LOG.log(LogLevel.DEBUG, MessageFormat.format(err, entity.getQualifiedName()));
						this.app.get().addError(new AnalyzeError(ErrorType.ENTITY_HIERARCHY, err,
								Map.of(entity.getQualifiedName(), "jp")));
						return "";
					}
					String err = "Class " + entity.getName() + " misses source of super class "
							+ entity.getSuperClassName();
					LOG.log(LogLevel.ERROR, err);
					this.app.get().addError(new AnalyzeError(ErrorType.MISSING_SOURCE, err));
					throw new JapedoRuntimeException(err);
				}
				superClass = findAndClone(entity.getSuperClassName(), entity, li, true);
				superClass.setOwningJpaClass(entity);
				this.app.get().addMappedSuperclass(superClass);
			}
			entity.setSuperClass(superClass);
			list.add(superClass);
			String out = " ----> " + superClass.getName() + "." + superClass.hashCode();
			String superOut = findSuperClassObject(superClass, list);
			return out + (superOut == null ? "" : superOut);
		} else {
			return null;
		}
	}

	/**
	 * With FIELD access, all field candidates are taken, plus property candidates explicitly
	 * marked PROPERTY, which replace fields of the same name. PROPERTY access mirrors this.
	 * Without an access type, an UNKNOWN_ACCESSTYPE error is recorded and the attributes are left
	 * as they are.
	 */
	private void resolveAttributesByAccessType(List<JpaClass> list) {
		for (JpaClass type : list) {
			if (type.getAccessType() == AccessType.FIELD) {
				type.getAttributes().putAll(type.getFieldCandidateAttributes());
				for (JpaClassAttribute attr : type.getPropertyCandidateAttributes().values()) {
					if (attr.getAccessType() == AccessType.PROPERTY) {
						type.getAttributes().put(attr.getName(), attr);
					}
				}
			} else if (type.getAccessType() == AccessType.PROPERTY) {
				type.getAttributes().putAll(type.getPropertyCandidateAttributes());
				for (JpaClassAttribute attr : type.getFieldCandidateAttributes().values()) {
					if (attr.getAccessType() == AccessType.FIELD) {
						type.getAttributes().put(attr.getName(), attr);
					}
				}
			} else {
				String err = "Failed to detect access type of class {0}";
				LOG.log(LogLevel.WARN, MessageFormat.format(err, type.getQualifiedName()));
				app.get().addError(new AnalyzeError(ErrorType.UNKNOWN_ACCESSTYPE, err,
						Map.of(type.getQualifiedName(), "jp")));
			}
		}
	}

	/**
	 * Fills a missing description from the candidate of the other access kind with the same name.
	 * Example: under field access, field "name" has no javadoc, so the getter candidate's
	 * description is copied.
	 */
	private void resolveJavadoc(List<JpaClass> list) {
		for (JpaClass type : list) {
			if (type.getAccessType() == AccessType.FIELD) {
				for (Entry<String, JpaClassAttribute> entry : type.getAttributes().entrySet()) {
					if (entry.getValue().getDescription() == null) {
						JpaClassAttribute other = type.getPropertyCandidateAttributes().get(entry.getKey());
						if (other != null) {
							entry.getValue().setDescription(other.getDescription());
						}
					}
				}
			} else if (type.getAccessType() == AccessType.PROPERTY) {
				for (Entry<String, JpaClassAttribute> entry : type.getAttributes().entrySet()) {
					if (entry.getValue().getDescription() == null) {
						JpaClassAttribute other = type.getFieldCandidateAttributes().get(entry.getKey());
						if (other != null) {
							entry.getValue().setDescription(other.getDescription());
						}
					}
				}
			}
		}
	}

	/**
	 * With exactly one candidate, it is used without checking persistence units. With several, the
	 * first one sharing a unit with ofType is chosen. If none matches, a NOT_MANAGED error is
	 * recorded and the first candidate is used anyway.
	 */
	private JpaClass findAndClone(String searchType, JpaClass ofType, List<JpaClass> inList, boolean clone) {
		JpaClass found = null;
		if (inList.size() != 1) {
			for (JpaClass jc : inList) {
				if (jc.isOriginalAndInSamePersistenceUnit(ofType)) {
					found = jc;
					break;
				}
			}

			if (found == null) {
				String list = "";
				// Builds message placeholders for the unit names. Example: ofType in units {p, q}
				// gives ", {2}, {3}", trimmed to "{2}, {3}", with "one of " prefixed. {0} and {1}
				// are the searched type and ofType, inserted first into the LinkedHashMap so its
				// key order matches these indices.
				for (int i = 2; i < ofType.getPersistenceUnits().keySet().size() + 2; i++) {
					list += ", {" + i + "}";
				}
				if (list.length() > 0) {
					list = list.substring(2);
				}
				String oneOf = "";
				if (ofType.getPersistenceUnits().keySet().size() > 1) {
					oneOf = "one of ";
				}
				
				Map<Object, String> map = new LinkedHashMap<Object, String>();
				map.put(searchType, "jp");
				map.put(ofType.getQualifiedName(), "jp");
				for (String s : ofType.getPersistenceUnits().keySet()) {
					map.put(s, "pu");
				}
				
				String err = "no persistent type with name {0} could be found which is in the same persistence unit ["
						+ oneOf + list + "] as persistent class {1}";
				LOG.log(LogLevel.DEBUG, MessageFormat.format(err, map.keySet().toArray()));
				app.get().addError(new AnalyzeError(ErrorType.NOT_MANAGED,
						err, map));
				// just take the first class and continue to resolve
				found = inList.get(0);
			}
		} else {
			found = inList.get(0);
		}

		// The original is marked "delete" each time it is cloned, so the cleanup loops drop it and
		// only clones remain in the maps.
		if (clone) {
			found.setState("delete");
			return (JpaClass) found.clone();
		} else {
			return found;
		}
	}

	/**
	 * Every attribute whose type names an embeddable gets its own clone, owned by this type.
	 * Relation map keys and targets are resolved the same way: entities are linked as the shared
	 * instance, and embeddables are cloned and processed like embedded attributes. Each clone
	 * recurses, so nested embeddables are reached depth-first.
	 */
	private void findEmbeddableObjects(List<JpaClass> list) {
		for (JpaClass type : list) {
			for (JpaClassAttribute attr : type.getAttributes().values()) {
				List<JpaClass> embeddableList = this.app.get().getEmbeddables().get(attr.getType());
				if (embeddableList != null) {
					JpaClass embeddableClone = findAndClone(attr.getType(), type, embeddableList, true);
					embeddableClone.setOwningJpaClass(type);

					// The owner's access type is used only when the embeddable declares none.
					if (embeddableClone.getAccessType() == null) {
						embeddableClone.setAccessType(type.getAccessType());
					}

					attr.setEmbeddedClass(embeddableClone);
					this.app.get().addEmbeddable(embeddableClone);
					LOG.log(LogLevel.DEBUG,
							type.getName() + "." + attr.getName() + "." + type.hashCode() + " --> "
									+ embeddableClone.getName() + "." + embeddableClone.hashCode() + " ("
									+ embeddableClone.getAccessType() + ")");

					// The clone's attributes must be built here, because the owner-name loop and
					// the recursive call both iterate over them.
					resolveAttributesByAccessType(List.of(embeddableClone));
					resolveJavadoc(List.of(embeddableClone));

					// Each embedded attribute remembers the owning attribute's name. Example:
					// Person.address gives "street" and "city" the owner name "address".
					for (JpaClassAttribute embedattr : embeddableClone.getAttributes().values()) {
						embedattr.setOwnerClassAttributename(attr.getName());
					}

					findEmbeddableObjects(List.of(embeddableClone));
				}

				if (attr.getRelation() != null) {
					if (attr.getRelation().getMapKeyType() != null) {
						embeddableList = this.app.get().getEntities().get(attr.getRelation().getMapKeyType());
						if (embeddableList != null) {
							// entity map key
							JpaClass entity = findAndClone(attr.getRelation().getMapKeyType(), type, embeddableList,
									false);
							attr.getRelation().setMapKeyEntityClass(entity);
						} else {
							embeddableList = this.app.get().getEmbeddables().get(attr.getRelation().getMapKeyType());
							if (embeddableList != null) {
								JpaClass mapKeyClone = findAndClone(attr.getRelation().getMapKeyType(), type,
										embeddableList, true);
								attr.getRelation().setMapKeyEntityClass(mapKeyClone);
								mapKeyClone.setOwningJpaClass(type);

								if (mapKeyClone.getAccessType() == null) {
									mapKeyClone.setAccessType(type.getAccessType());
								}

								this.app.get().addEmbeddable(mapKeyClone);
								LOG.log(LogLevel.DEBUG,
										type.getName() + "." + attr.getName() + "." + type.hashCode() + ".mapKey --> "
												+ mapKeyClone.getName() + "." + mapKeyClone.hashCode() + " ("
												+ mapKeyClone.getAccessType() + ")");

								resolveAttributesByAccessType(List.of(mapKeyClone));
								resolveJavadoc(List.of(mapKeyClone));

								for (JpaClassAttribute embedattr : mapKeyClone.getAttributes().values()) {
									embedattr.setOwnerClassAttributename(attr.getName());
								}
								findEmbeddableObjects(List.of(mapKeyClone));
							}
						}
					}

					if (attr.getRelation().getTargetType() != null) {
						embeddableList = this.app.get().getEntities().get(attr.getRelation().getTargetType());
						if (embeddableList != null) {
							// entity target type
							JpaClass entity = findAndClone(attr.getRelation().getTargetType(), type, embeddableList,
									false);
							attr.getRelation().setTargetTypeClass(entity);
						} else {
							embeddableList = this.app.get().getEmbeddables().get(attr.getRelation().getTargetType());
							if (embeddableList != null) {
								JpaClass targetClone = findAndClone(attr.getRelation().getTargetType(), type,
										embeddableList, true);
								// An embeddable target is also set as the embedded class, so later
								// passes treat it like an embedded attribute.
								attr.setEmbeddedClass(targetClone);
								attr.getRelation().setTargetTypeClass(targetClone);

								targetClone.setOwningJpaClass(type);
								if (targetClone.getAccessType() == null) {
									targetClone.setAccessType(type.getAccessType());
								}

								this.app.get().addEmbeddable(targetClone);
								LOG.log(LogLevel.DEBUG,
										type.getName() + "." + attr.getName() + "." + type.hashCode() + ".target --> "
												+ targetClone.getName() + "." + targetClone.hashCode() + " ("
												+ targetClone.getAccessType() + ")");

								resolveAttributesByAccessType(List.of(targetClone));
								resolveJavadoc(List.of(targetClone));

								for (JpaClassAttribute embedattr : targetClone.getAttributes().values()) {
									embedattr.setOwnerClassAttributename(attr.getName());
								}

								findEmbeddableObjects(List.of(targetClone));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only entities without an inheritance type that have a superclass are resolved. A top entity
	 * acquires its type through the recursion started from its subclasses.
	 */
	private void resolveInheritanceStrategy() {
		LOG.info("--- resolve inheritance strategy from super classes ---");
		for (List<JpaClass> li : this.app.get().getEntities().values()) {
			for (JpaClass c : li) {
				if (c.getInheritanceType() == null) {
					if (c.getSuperClass() != null) {
						resolveInheritanceStrategy(c, false);
					}
				}
			}
		}
	}

	/**
	 * Walks up the chain. isHierarchy becomes true once any entity superclass is met. Each level
	 * takes the first inheritance type found above it. A top reached with no type gets
	 * SINGLE_TABLE, JPA's default, but only inside an entity hierarchy, and the type then flows
	 * down while the recursion unwinds. Example: C extends B extends A, all entities without a
	 * type, so A, B and C all become SINGLE_TABLE. An entity above only untyped mapped
	 * superclasses stays untyped.
	 */
	private void resolveInheritanceStrategy(JpaClass entity, boolean isHierarchy) {
		JpaClass superClass = entity.getSuperClass();
		if (superClass != null) {
			if (superClass.getPersistentType() == PersistentType.ENTITY) {
				isHierarchy = true;
			}

			if (superClass.getInheritanceType() == null) {
				resolveInheritanceStrategy(superClass, isHierarchy);

				if (superClass.getInheritanceType() != null) {
					entity.setInheritanceType(superClass.getInheritanceType());
					LOG.log(LogLevel.DEBUG, entity.getName() + " --> " + superClass.getInheritanceType());
				}
			} else {
				entity.setInheritanceType(superClass.getInheritanceType());
				LOG.log(LogLevel.DEBUG, entity.getName() + " --> " + superClass.getInheritanceType());
			}
		} else {
			if (isHierarchy) {
				entity.setInheritanceType(InheritanceType.SINGLE_TABLE);
				LOG.log(LogLevel.DEBUG, entity.getName() + " --> SINGLE_TABLE (default)");
			}
		}
	}

	private void moveDiscriminatorToTopEntity() {
		LOG.info("--- move DISCRIMINATOR from MappedSuperClass to top Entity ---");
		for (List<JpaClass> li : this.app.get().getEntities().values()) {
			for (JpaClass c : li) {
				moveDiscriminatorToEntity(c, c.getSuperClass());
			}
		}
	}

	/**
	 * entity is the lowest entity reached so far. A discriminator found on a mapped superclass
	 * moves to the entity directly below it and is removed from the superclass, so it exists only
	 * once. Example: C extends entity B extends mapped superclass M holding it, so it moves to B.
	 */
	private void moveDiscriminatorToEntity(JpaClass entity, JpaClass superClass) {
		if (superClass == null) {
			return;
		}
		if (superClass.getPersistentType() == PersistentType.ENTITY) {
			moveDiscriminatorToEntity(superClass, superClass.getSuperClass());
		} else {
			if (superClass.getAttributes().containsKey(DISCRIMINATOR)) {
				JpaClassAttribute discriminator = superClass.getAttributes().get(DISCRIMINATOR);
				discriminator.setJpaClass(entity);
				entity.getAttributes().put(DISCRIMINATOR, discriminator);
				superClass.getAttributes().remove(DISCRIMINATOR);
				LOG.log(LogLevel.DEBUG, superClass.getName() + "." + superClass.hashCode() + " --> " + entity.getName()
						+ "." + entity.hashCode());
			} else {
				moveDiscriminatorToEntity(entity, superClass.getSuperClass());
			}
		}
	}

	/**
	 * Only the top entity of a SINGLE_TABLE hierarchy without a discriminator gets the default
	 * one. Subclasses reach it through resolveDiscriminatorValuesAndTablenames.
	 */
	private void defaultDiscriminatorColumn() {
		LOG.info("--- add default discriminator columns ---");

		for (List<JpaClass> li : this.app.get().getEntities().values()) {
			for (JpaClass entity : li) {
				if (entity.getInheritanceType() == InheritanceType.SINGLE_TABLE &&
						!entity.getAttributes().containsKey(DISCRIMINATOR)) {
					if (entity.isTopEntity()) {
						getOrCreateDiscriminatorAttribute(entity);
						LOG.log(LogLevel.DEBUG, "add default discriminator column to " + entity.getName());
					}
				}
			}
		}
	}

	/**
	 * Compares every pair of instances by identity. Subclasses are keyed by key(), so an instance
	 * listed twice is recorded once.
	 */
	private void findSubclasses() {
		LOG.info("--- find sub classes ---");

		for (JpaClass superclass : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClass c : this.app.get().getAllJpaTypeInstances()) {
				if (c.getSuperClass() == superclass) {
					superclass.getSubClasses().put(c.key(), c);
				}
			}
			if (!superclass.getSubClasses().isEmpty()) {
				StringBuilder b = new StringBuilder();
				b.append(superclass.getName());
				b.append(" <-- ");
				superclass.getSubClasses().values().stream().forEach(j -> b.append(j.getName() + ", ")); 
				LOG.log(LogLevel.DEBUG, b.toString());
			}
		}
	}

	/**
	 * Each entity holding the discriminator gets a default value, and then all its descendants do.
	 * Descendants are found by scanning all instances for the matching superclass object.
	 */
	private void resolveDiscriminatorValuesAndTablenames() {
		LOG.info("--- resolve discriminator values and table names ---");

		for (List<JpaClass> li : this.app.get().getEntities().values()) {
			for (JpaClass c : li) {
				if (c.getAttributes().containsKey(DISCRIMINATOR)) {
					defaultDiscriminatorValue(c, c.getAttributes().get(DISCRIMINATOR));
					resolveSubClassHierarchies(c, c.getAttributes().get(DISCRIMINATOR));
				}
			}
		}
	}

	/**
	 * Under SINGLE_TABLE, a subclass takes its direct superclass's table name before the
	 * recursion, so every deeper level ends up with the same table name.
	 */
	private void resolveSubClassHierarchies(JpaClass superClass, JpaClassAttribute discriminator) {
		for (JpaClass c : this.app.get().getAllJpaTypeInstances()) {
			if (c.getSuperClass() == superClass) {
				if (superClass.getInheritanceType() == InheritanceType.SINGLE_TABLE) {
					LOG.log(LogLevel.DEBUG,
							"table name: " + superClass.getName() + " --> " + c.getName() + ": "
									+ superClass.getTableName());
					c.setTableName(superClass.getTableName());
				}
				defaultDiscriminatorValue(c, discriminator);
				resolveSubClassHierarchies(c, discriminator);
			}
		}
	}

	/**
	 * Concrete entities without a value get c.getName() when the discriminator is a String,
	 * otherwise the provider-specific placeholder. Concrete real values are collected as the
	 * discriminator's enum values. Example: Car and Truck give enum values "Car" and "Truck".
	 * Abstract classes and mapped superclasses add nothing.
	 */
	private void defaultDiscriminatorValue(JpaClass c, JpaClassAttribute discriminator) {
		if (c.getDiscriminator() == null && !c.isAbstract()) {
			if (c.getPersistentType() == PersistentType.ENTITY) {
				if ("java.lang.String".equals(discriminator.getType())) {
					c.setDiscriminator(c.getName());
				} else {
					c.setDiscriminator(PROVIDER_SPECIFIC);
				}
				LOG.log(LogLevel.DEBUG, "Discriminator Value: " + c.getName() + " --> " + c.getDiscriminator());
			}
		}
		if (!PROVIDER_SPECIFIC.equals(c.getDiscriminator()) && !c.isAbstract() && c.getDiscriminator() != null) {
			discriminator.getEnumValues().add(c.getDiscriminator());
		}
	}

	/**
	 * Keeps only enums used as an attribute type or as a map key type by some instance, sorted by
	 * name in a TreeMap.
	 */
	private void pruneEnums() {
		LOG.info("--- remove irrelevant enums ---");
		Map<String, Enum> prunedEnums = new TreeMap<String, Enum>();
		for (String name : this.app.get().getEnums().keySet()) {
			for (JpaClass c : this.app.get().getAllJpaTypeInstances()) {
				if (checkEnumAttribute(name, c)) {
					prunedEnums.put(name, this.app.get().getEnums().get(name));
				}
			}
		}
		this.app.get().setEnums(prunedEnums);
		LOG.log(LogLevel.DEBUG, "Enums used in JPA types:");
		for (Enum en : prunedEnums.values()) {
			LOG.log(LogLevel.DEBUG, en.getQualifiedName());
		}
	}

	/**
	 * Scans all attributes rather than stopping at the first match, so every attribute using the
	 * enum without an explicit enum type gets ORDINAL, JPA's default.
	 */
	private boolean checkEnumAttribute(String enumName, JpaClass c) {
		boolean isUsed = false;
		for (JpaClassAttribute attr : c.getAttributes().values()) {
			if (enumName.equals(attr.getType())
					|| (attr.getRelation() != null && enumName.equals(attr.getRelation().getMapKeyType()))) {
				if (attr.getEnumType() == null) {
					attr.setEnumType(EnumType.ORDINAL);
				}
				isUsed = true;
			}
		}
		return isUsed;
	}

	/**
	 * The nearest superclass with an access type wins; the walk stops there.
	 */
	private void setAccessTypeFromSuperClasses(List<JpaClass> allTypes) {
		LOG.info("--- find access type from super classes ---");
		for (JpaClass entity : allTypes) {
			if (entity.getAccessType() == null) {
				JpaClass superClass = entity.getSuperClass();
				while (superClass != null) {
					if (superClass.getAccessType() != null) {
						entity.setAccessType(superClass.getAccessType());
						LOG.log(LogLevel.DEBUG, superClass.getName() + "." + superClass.hashCode() + " --> "
								+ entity.getName() + "." + entity.hashCode() + ": " + superClass.getAccessType());
						break;
					}
					superClass = superClass.getSuperClass();
				}
			}
		}
	}

	/**
	 * Superclasses still without an access type take the type of the first subclass visited in
	 * list order. A later subclass does not change it. A null access type on the subclass leaves
	 * the superclass null.
	 */
	private void setAccessTypeFromSubClasses(List<JpaClass> allTypes) {
		LOG.info("--- find access type from sub classes ---");
		for (JpaClass entity : allTypes) {
			JpaClass superClass = entity.getSuperClass();
			while (superClass != null) {
				if (superClass.getAccessType() == null) {
					superClass.setAccessType(entity.getAccessType());
					LOG.log(LogLevel.DEBUG, entity.getName() + "." + entity.hashCode() + " --> " + superClass.getName()
							+ "." + superClass.hashCode() + ": " + entity.getAccessType());
				}
				superClass = superClass.getSuperClass();
			}
		}
	}

	/**
	 * Plain attributes without a relation, column or embedded class get a column named after the
	 * attribute. Example: attribute "price" gets a column "price".
	 */
	private void addDefaultJpaColumns() {
		for (JpaClass type : this.app.get().getAllJpaTypeInstances()) {
			for (JpaClassAttribute at : type.getAttributes().values()) {
				if (at.getRelation() == null && at.getJpaColumn() == null && at.getEmbeddedClass() == null) {
					JpaColumn col = new JpaColumn();
					at.setJpaColumn(col);
					col.setName(at.getName());
				}
			}
		}
	}

	/**
	 * Class-level overrides are resolved by dotted path through the class, its superclasses and
	 * its embeddables. Attribute-level overrides apply inside the embedded class, and only for
	 * attributes that are not Maps and have no relation. In both cases the override's column
	 * object replaces the target's column.
	 */
	private void resolveAttributeOverrides() {
		for (JpaClass jc : this.app.get().getAllJpaTypeInstances()) {
			for (JpaOverride ov : jc.getOverrides()) {
				if (ov.getColumn() != null) {
					// <attribute-override>
					JpaClassAttribute attr = searchAttribute(jc, ov.getName());
					if (attr != null) {
						attr.setJpaColumn(ov.getColumn());
					}
				}
			}

			for (JpaClassAttribute attr : jc.getAttributes().values()) {
				for (JpaOverride ov : attr.getOverrides()) {
					// <attribute-override> in <embedded>
					if (ov.getColumn() != null) {
						if (!attr.getType().startsWith("java.util.Map") && attr.getRelation() == null) {
							JpaClassAttribute embedAttr = searchAttribute(attr.getEmbeddedClass(), ov.getName());
							if (embedAttr != null) {
								embedAttr.setJpaColumn(ov.getColumn());
							}
						}
					}
				}
			}
		}
	}

	// field or property
	private JpaClassAttribute searchAttribute(JpaClass jc, String name) {
		JpaClass currentClass = jc;
		JpaClassAttribute attr;
		String restName = "";
		do {
			String attrName = name;
			int index = name.indexOf(".");
			if (index > 0) {
				attrName = name.substring(0, index);
				restName = name.substring(index + 1);
			} else {
				restName = "";
			}
			attr = searchAttributeInHierarchy(currentClass, attrName);
			if (attr == null) {
				String err = "Failed to find field/property " + attrName + " in class {0} or in any of its superclasses";
				LOG.log(LogLevel.DEBUG, MessageFormat.format(err, jc.getQualifiedName()));
				app.get().addError(new AnalyzeError(ErrorType.UNKNOWN_ATTRIBUTE, err,
						Map.of(jc.getQualifiedName(), "jp")));
				return null;
			}
			name = restName;
			currentClass = attr.getEmbeddedClass();
		} while (restName.length() > 0);
		return attr;
	}

	/**
	 * The search starts at the given class, so a subclass attribute shadows a superclass attribute
	 * of the same name. A null class ends the search with null.
	 */
	private JpaClassAttribute searchAttributeInHierarchy(JpaClass jc, String attrName) {
		if (jc == null) {
			return null;
		}
		JpaClassAttribute attr = jc.getAttributes().get(attrName);
		if (attr != null) {
			return attr;
		}
		return searchAttributeInHierarchy(jc.getSuperClass(), attrName);
	}

}
