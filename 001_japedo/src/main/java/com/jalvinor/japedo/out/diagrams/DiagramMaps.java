/*
 * Carries the node and arrow maps of the three diagram kinds from the base passes to the combined
 * diagrams. Each node map goes from a qualified name to the set of items drawn with it, and each
 * arrow map goes from a qualified name to that item's arrows keyed by string. Setters replace the
 * whole map, and the two clone methods give copies a caller may change.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DiagramMaps {

	/**
	 * The fields are package-private, so classes in this package can also reach them directly.
	 */
	Map<String, Set<PersistentClass>> classes = new HashMap<String, Set<PersistentClass>>();

	Map<String, Map<String, Arrow>> classArrows = new HashMap<String, Map<String, Arrow>>();

	Map<String, Set<Table>> tables = new HashMap<String, Set<Table>>();

	Map<String, Map<String, Arrow>> tableArrows = new HashMap<String, Map<String, Arrow>>();

	Map<String, Set<ClassModel>> domainObjects = new HashMap<String, Set<ClassModel>>();

	Map<String, Map<String, Arrow>> domainArrows = new HashMap<String, Map<String, Arrow>>();

	public DiagramMaps() {
	}

	public Map<String, Set<PersistentClass>> getClasses() {
		return classes;
	}

	public void setClasses(Map<String, Set<PersistentClass>> classes) {
		this.classes = classes;
	}

	public Map<String, Map<String, Arrow>> getClassArrows() {
		return classArrows;
	}

	public void setClassArrows(Map<String, Map<String, Arrow>> classArrows) {
		this.classArrows = classArrows;
	}

	public Map<String, Set<Table>> getTables() {
		return tables;
	}

	public void setTables(Map<String, Set<Table>> tables) {
		this.tables = tables;
	}

	public Map<String, Map<String, Arrow>> getTableArrows() {
		return tableArrows;
	}

	public void setTableArrows(Map<String, Map<String, Arrow>> tableArrows) {
		this.tableArrows = tableArrows;
	}

	public Map<String, Set<ClassModel>> getDomainObjects() {
		return domainObjects;
	}

	public void setDomainObjects(Map<String, Set<ClassModel>> domainObjects) {
		this.domainObjects = domainObjects;
	}

	public Map<String, Map<String, Arrow>> getDomainArrows() {
		return domainArrows;
	}

	public void setDomainArrows(Map<String, Map<String, Arrow>> domainArrows) {
		this.domainArrows = domainArrows;
	}
	
	/**
	 * Returns a new outer map with new sets holding the same Table objects; removing from the copy
	 * leaves these sets as they were.
	 */
	public Map<String, Set<Table>> cloneTables() {
		Map<String, Set<Table>> clone = new HashMap<>();
		for (Entry<String, Set<Table>> entry : tables.entrySet()) {
			Set<Table> tableSet = new HashSet<Table>(entry.getValue());
			clone.put(entry.getKey(), tableSet);
		}
		return clone;
	}

	/**
	 * The same copy for classes; DomainJpaDiagram relies on it when it removes entries from the
	 * copied sets.
	 */
	public Map<String, Set<PersistentClass>> cloneClasses() {
		Map<String, Set<PersistentClass>> clone = new HashMap<>();
		for (Entry<String, Set<PersistentClass>> entry : classes.entrySet()) {
			Set<PersistentClass> jpaSet = new HashSet<PersistentClass>(entry.getValue());
			clone.put(entry.getKey(), jpaSet);
		}
		return clone;
	}

}
