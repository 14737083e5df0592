/*
 * Builds every diagram of the application. First it computes, in parallel, the full and per-item
 * diagrams for JPA classes, database tables and domain objects, and each task returns the node and
 * arrow maps it filled. When all three have finished, their maps are joined into one DiagramMaps,
 * and three combined diagrams are built from it in parallel. Each diagram produced goes into the
 * shared thread-safe diagrams collection, which is then set on the application. The merged JPA
 * class view is built in the constructor, so it exists before calculateGraphs runs.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

public class DiagramFactory {

	private static final Logger LOG = Logger.getLogger(DiagramFactory.class.getName());

	private JpaApplication javaApp;

	/**
	 * Maps a qualified name to one JpaClass, with several definitions of the same name merged into
	 * one. It is filled once in the constructor and read by the JPA task.
	 */
	private Map<String, JpaClass> consolidatedJpaClasses;

	/**
	 * A concurrent deque, because the base tasks, their parallel streams and the combined tasks
	 * all add to it from different threads; its order follows thread timing.
	 */
	private Collection<Diagram> diagrams = new ConcurrentLinkedDeque<>();


	public DiagramFactory(JpaApplication javaApp) {
		super();
		this.javaApp = javaApp;
		consolidatedJpaClasses = consolidateJpaClasses();
	}

	public void calculateGraphs() {
		// Milliseconds are held as a double so the elapsed time divides into fractional seconds;
		// for example, 2350 ms is logged as 2.35s.
		double start = System.currentTimeMillis();

		// Three threads: one per base task, and later one per combined diagram.
		ExecutorService executor = Executors.newFixedThreadPool(3);
		try {
			// the three base diagram sets are calculated in parallel
			Future<DiagramMaps> jpaFuture = executor.submit(() -> calculateJpaDiagrams());
			Future<DiagramMaps> dbFuture = executor.submit(() -> calculateTableDiagrams());
			Future<DiagramMaps> domFuture = executor.submit(() -> calculateDomainDiagrams());

			DiagramMaps jpaMaps = null;
			DiagramMaps dbMaps = null;
			DiagramMaps domMaps = null;
			try {
				// Waiting in this order only fixes when a failure is seen; a failure in any of the
				// three ends the method in the catch below.
				jpaMaps = jpaFuture.get();
				dbMaps = dbFuture.get();
				domMaps = domFuture.get();
			} catch (InterruptedException | ExecutionException e) {
				LOG.log(LogLevel.ERROR, "4: " + e.getMessage(), e);
				// Restores the interrupt flag that catching InterruptedException cleared, so
				// callers can still see it.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				// merge needs all three maps
				throw new JapedoRuntimeException(e);
			}

			// merge hands on the maps themselves, so the combined tasks read the same sets and
			// arrow maps the base tasks filled.
			DiagramMaps merged = this.merge(jpaMaps, dbMaps, domMaps);

			// the combined diagrams depend on the merged maps
			Future<Diagram> diaJpaFuture = executor.submit(() -> {
				TableClassDiagram combined = new TableClassDiagram(javaApp);
				return combined.generate(merged);
			});
			Future<Diagram> diaDbFuture = executor.submit(() -> {
				TableDomainDiagram combined = new TableDomainDiagram(javaApp);
				return combined.generate(merged);
			});
			Future<Diagram> diaDomFuture = executor.submit(() -> {
				DomainJpaDiagram combined = new DomainJpaDiagram(javaApp);
				return combined.generate(merged);
			});

			try {
				// A null result means the diagram had nothing to draw, as DomainJpaDiagram returns
				// when there are no JPA classes or no domain objects.
				Diagram diagram = diaJpaFuture.get();
				if (diagram != null) {
					diagrams.add(diagram);
				}
				diagram = diaDbFuture.get();
				if (diagram != null) {
					diagrams.add(diagram);
				}
				diagram = diaDomFuture.get();
				if (diagram != null) {
					diagrams.add(diagram);
				}
			} catch (InterruptedException | ExecutionException e) {
				// A failed combined diagram is only logged; the ones fetched before it stay, and
				// the ones after it are not fetched.
				LOG.log(LogLevel.ERROR, "5: " + e.getMessage(), e);
			}

			// Also reached after a combined failure, so the application gets the base diagrams
			// plus whichever combined ones were fetched.
			javaApp.setDiagrams(diagrams);

			LOG.info("generating diagrams done. Consumed " + (System.currentTimeMillis() - start) / 1000.0 + "s.");
		} finally {
			// shutdownNow in finally interrupts tasks still running when a base failure throws out
			// early, and stops the pool threads in every case.
			executor.shutdownNow();
		}
	}

	/**
	 * Puts an empty set and arrow map under each domain object's qualified name, lets
	 * FullDomainDiagram fill them, then builds one diagram per domain object. With no domain
	 * objects it returns empty maps and adds no diagram.
	 */
	private DiagramMaps calculateDomainDiagrams() {

		DiagramMaps diaMap = new DiagramMaps();
		if (javaApp.getDomainObjects().isEmpty()) {
			return diaMap;
		}

		for (ClassModel cm : javaApp.getDomainObjects().values()) {
			diaMap.getDomainObjects().put(cm.getQualifiedName(), new HashSet<ClassModel>());
			diaMap.getDomainArrows().put(cm.getQualifiedName(), new HashMap<String, Arrow>());
		}

		FullDomainDiagram diagram = new FullDomainDiagram(javaApp);
		diagram.generate(diaMap.getDomainObjects(), diaMap.getDomainArrows());
		diagrams.add(diagram);

		// The copies are new outer maps that share the same sets and arrow maps, so what the
		// consumer adds, including its reverse relations, also appears in diaMap and later in
		// merge.
		Map<String, Set<ClassModel>> usedSingleDomains = new HashMap<>(diaMap.getDomainObjects());
		Map<String, Map<String, Arrow>> singleDomainArrows = new HashMap<>(diaMap.getDomainArrows());

		LOG.info("processing " + javaApp.getDomainObjects().size() + " diagrams for Domain objects");
		DomainDiagramCollectConsumer consumer = new DomainDiagramCollectConsumer(javaApp, usedSingleDomains,
				singleDomainArrows);

		// The consumer's constructor has already run generateToRelations; here each domain object
		// gets its own diagram, in parallel.
		javaApp.getDomainObjects().values().parallelStream().forEach(consumer);
		diagrams.addAll(consumer.getDiagrams());

		return diaMap;
	}

	/**
	 * Same pattern for JPA classes: classes of type NON_JPA_CLASS get no entry, and if no other
	 * class remains, nothing is drawn.
	 */
	private DiagramMaps calculateJpaDiagrams() {

		DiagramMaps diaMap = new DiagramMaps();
		for (JpaClass current : consolidatedJpaClasses.values()) {
			if (current.getPersistentType() == PersistentType.NON_JPA_CLASS) {
				continue;
			}
			diaMap.getClasses().put(current.getQualifiedName(), new HashSet<PersistentClass>());
			diaMap.getClassArrows().put(current.getQualifiedName(), new HashMap<String, Arrow>());
		}

		if (diaMap.getClasses().isEmpty()) {
			return diaMap;
		}

		// countData comes from getAllJpaClasses and is used only in the log message.
		int countData = javaApp.getAllJpaClasses().values().size();

		LOG.info("processing complete jpa diagram");
		FullJpaDiagram diagram = new FullJpaDiagram(javaApp, consolidatedJpaClasses);
		diagram.generate(diaMap.getClasses(), diaMap.getClassArrows());
		diagrams.add(diagram);

		// The sets are copied so the consumer can change them without touching diaMap's sets; the
		// arrow map copy below still shares its inner maps.
		Map<String, Set<PersistentClass>> usedSingleClasses = clone(diaMap.getClasses());
		Map<String, Map<String, Arrow>> singleClassArrows = new HashMap<>(diaMap.getClassArrows());

		LOG.info("processing " + countData + " diagrams for JpaEntities");
		JpaDiagramCollectConsumer consumer = new JpaDiagramCollectConsumer(javaApp, consolidatedJpaClasses,
				usedSingleClasses, singleClassArrows);

		consolidatedJpaClasses.values().parallelStream().forEach(consumer);
		// Enums go through the same consumer, so their single diagrams land in the same
		// collection.
		javaApp.getEnums().values().parallelStream().forEach(consumer);

		diagrams.addAll(consumer.getDiagrams());

		return diaMap;
	}

	/**
	 * Table pass, following the same pattern and keyed by table qualified name; an empty database
	 * yields empty maps and no diagram.
	 */
	private DiagramMaps calculateTableDiagrams() {

		DiagramMaps diaMap = new DiagramMaps();
		for (Table table : javaApp.getDatabase().getTables().values()) {
			diaMap.getTables().put(table.getQualifiedName(), new HashSet<Table>());
			diaMap.getTableArrows().put(table.getQualifiedName(), new HashMap<String, Arrow>());
		}

		if (diaMap.getTables().isEmpty()) {
			return diaMap;
		}

		LOG.info("processing complete database diagram");
		FullTableDiagram diagram = new FullTableDiagram(javaApp);
		diagram.generate(diaMap.getTables(), diaMap.getTableArrows());
		diagrams.add(diagram);

		Map<String, Set<Table>> usedSingleTables = new HashMap<>(diaMap.getTables());
		Map<String, Map<String, Arrow>> usedSingleArrows = new HashMap<>(diaMap.getTableArrows());

		int countData = javaApp.getDatabase().getTables().values().size();

		LOG.info("processing " + countData + " diagrams for tables");
		TableDiagramCollectConsumer consumer = new TableDiagramCollectConsumer(javaApp, usedSingleTables,
				usedSingleArrows);

		javaApp.getDatabase().getTables().values().parallelStream().forEach(consumer);

		diagrams.addAll(consumer.getDiagrams());

		return diaMap;
	}

	/**
	 * Merges entities, embeddables and mapped superclasses in that order, then non-JPA classes;
	 * each put replaces an earlier group's entry that has the same name.
	 */
	private Map<String, JpaClass> consolidateJpaClasses() {
		Map<String, JpaClass> map = new HashMap<>();
		for (Entry<String, List<JpaClass>> entry : javaApp.getEntities().entrySet()) {
			consolidateJpaClass(map, entry);
		}

		for (Entry<String, List<JpaClass>> entry : javaApp.getEmbeddables().entrySet()) {
			consolidateJpaClass(map, entry);
		}

		for (Entry<String, List<JpaClass>> entry : javaApp.getMappedSuperclasses().entrySet()) {
			consolidateJpaClass(map, entry);
		}

		map.putAll(javaApp.getNonJpaClasses());
		return map;
	}

	/**
	 * A single definition is stored as it is; several are merged into a clone of the first.
	 * Example: definitions with no table, then table A, then table B give dbTable A and B as a
	 * secondary table.
	 */
	private void consolidateJpaClass(Map<String, JpaClass> map, Entry<String, List<JpaClass>> entry) {
		if (entry.getValue().size() == 1) {
			map.put(entry.getKey(), entry.getValue().get(0));
		} else {
			JpaClass clone = (JpaClass) entry.getValue().get(0).clone();
			map.put(entry.getKey(), clone);
			clone.setSuperClass(entry.getValue().get(0).getSuperClass());
			// Subclasses go into a new map, so the merge below does not add to the first
			// definition's own map.
			clone.setSubClasses(new HashMap<>(entry.getValue().get(0).getSubClasses()));
			clone.setDbTable(entry.getValue().get(0).getDbTable());

			for (int i = 1; i < entry.getValue().size(); i++) {
				JpaClass ne = entry.getValue().get(i);
				// Attributes are put by name, so a later definition's attribute replaces an
				// earlier one of the same name; for the superclass and table, the first non-null
				// value wins.
				for (JpaClassAttribute attr : ne.getAttributes().values()) {
					clone.getAttributes().put(attr.getName(), attr);
				}
				if (clone.getSuperClass() == null) {
					clone.setSuperClass(ne.getSuperClass());
				}
				for (JpaClass jc : ne.getSubClasses().values()) {
					clone.getSubClasses().put(jc.getQualifiedName(), jc);
				}
				if (clone.getDbTable() == null) {
					clone.setDbTable(ne.getDbTable());
				} else if (ne.getDbTable() != null) {
					if (!clone.getDbTable().getQualifiedName().equals(ne.getDbTable().getQualifiedName())) {
						// Each later table whose name differs from the primary's is stored under a
						// fresh JpaTable key.
						clone.getSecondaryTables().put(new JpaTable(), ne.getDbTable());
					}
				}
			}
		}
	}

	/**
	 * Copies the outer map and each set; the elements themselves are shared.
	 */
	private Map<String, Set<PersistentClass>> clone(Map<String, Set<PersistentClass>> map) {
		Map<String, Set<PersistentClass>> clone = new HashMap<>();
		for (Entry<String, Set<PersistentClass>> entry : map.entrySet()) {
			Set<PersistentClass> classSet = new HashSet<PersistentClass>(entry.getValue());
			clone.put(entry.getKey(), classSet);
		}
		return clone;
	}

	/**
	 * Takes the class maps from the JPA result, the domain maps from the domain result and the
	 * table maps from the database result; nothing is copied.
	 */
	private DiagramMaps merge(DiagramMaps jpaMaps, DiagramMaps dbMaps, DiagramMaps domMaps) {
		DiagramMaps diaMap = new DiagramMaps();
		diaMap.setClasses(jpaMaps.getClasses());
		diaMap.setClassArrows(jpaMaps.getClassArrows());
		diaMap.setDomainObjects(domMaps.getDomainObjects());
		diaMap.setDomainArrows(domMaps.getDomainArrows());
		diaMap.setTables(dbMaps.getTables());
		diaMap.setTableArrows(dbMaps.getTableArrows());
		return diaMap;
	}
}
