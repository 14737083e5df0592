/*
 * Builds a combined PlantUML diagram that draws each entity class in a grey package together with
 * its primary and secondary tables, and draws all other tables and classes on their own. generate
 * moves each packaged entity and table out of the table map from cloneTables and the class set, so
 * nothing is drawn twice. It then appends the tables, classes, packages, and the table, class and
 * combination arrows, in that order.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.jpa.PersistentType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TableClassDiagram extends FullTableDiagram {

	private static final Logger LOG = Logger.getLogger(TableClassDiagram.class.getName());

	public TableClassDiagram(JpaApplication javaApp) {
		super(javaApp);
		this.id = "xet";
	}

	/**
	 * Returns null, and so produces no diagram, when there are no classes, no tables, or
	 * Main.isPremium is false.
	 */
	public TableClassDiagram generate(DiagramMaps maps) {
		if (maps.getClasses().isEmpty() || maps.getTables().isEmpty() || !Main.isPremium) {
			return null;
		}
		LOG.info("processing combined table entity diagram");

		Map<String, Set<Object>> packageMap = new HashMap<>();
		Map<String, Arrow> combiArrows = new HashMap<>();

		Map<String, Set<Table>> tables = maps.cloneTables();
		Set<PersistentClass> jpaTypes = valuesToSet(maps.getClasses());

		Iterator<PersistentClass> it = jpaTypes.iterator();
		while (it.hasNext()) {
			PersistentClass pt = it.next();
			if (pt instanceof com.jalvinor.japedo.model.jpa.Enum) {
				// enums are not mapped to tables
			} else {
				JpaClass jpa = (JpaClass) pt;
				// Only an entity is packaged and taken out of the class set. Any other class with
				// a table stays standalone and its table is not removed here, but it still gets a
				// combination arrow.
				if (jpa.getDbTable() != null) {
					if (addToPackage(packageMap, jpa.getDbTable().getQualifiedName(), pt)) {
						it.remove();
						removeTable(tables, jpa.getDbTable());
					}
					addArrow(combiArrows, new Arrow("t_" + jpa.getDbTable().getQualifiedName(),
							"c_" + jpa.getQualifiedName(), ArrowDir.NO_DIR, ArrowType.COMBINATION));
					// Secondary tables always join the primary table's package, because
					// addToPackage accepts any Table.
					for (Table secTable : jpa.getSecondaryTables().values()) {
						addToPackage(packageMap, jpa.getDbTable().getQualifiedName(), secTable);
						removeTable(tables, secTable);
						addArrow(combiArrows, new Arrow("t_" + secTable.getQualifiedName(),
								"c_" + jpa.getQualifiedName(), ArrowDir.NO_DIR, ArrowType.COMBINATION));
					}
				}
			}
		}

		String plantString = buildCompleteTableString(tables);
		plantString += buildCompleteClassString(jpaTypes);
		plantString += buildPackageString(packageMap);
		plantString += buildArrowString(convertArrowMap(maps.getTableArrows()));
		plantString += buildArrowString(convertArrowMap(maps.getClassArrows()));
		Set<Arrow> arrowSet = combiArrows.values().stream().collect(Collectors.toSet());
		plantString += buildArrowString(arrowSet);
		plantString = addBeginAndEndToPlantString(plantString);
		createDiagramCode(plantString);
		return this;
	}

	/**
	 * Accepts a Table, or a PersistentClass whose persistent type is ENTITY; anything else returns
	 * false. Accepted objects are grouped per qualified primary table name.
	 */
	private boolean addToPackage(Map<String, Set<Object>> packageMap, String table, Object pt) {
		if (!(pt instanceof Table)
				&& (!(pt instanceof PersistentClass)
						|| ((PersistentClass) pt).getPersistentType() != PersistentType.ENTITY)) {
			return false;
		} else {
			Set<Object> list = packageMap.get(table);
			if (list == null) {
				list = new HashSet<>();
				packageMap.put(table, list);
			}

			list.add(pt);
			return true;
		}
	}

	/**
	 * Matches by qualified name, not by identity, and removes matches from every set.
	 */
	private void removeTable(Map<String, Set<Table>> usedTables, Table table) {
		for (Set<Table> tableSet : usedTables.values()) {
			Iterator<Table> tableIterator = tableSet.iterator();
			while (tableIterator.hasNext()) {
				Table candidate = tableIterator.next();
				if (candidate.getQualifiedName().equals(table.getQualifiedName())) {
					tableIterator.remove();
				}
			}
		}
	}

	/**
	 * The primary table is never in the set, so it is looked up in the database and appended after
	 * the members. Its name serves as the package alias.
	 */
	private String buildPackageString(Map<String, Set<Object>> packageMap) {
		String plantString = "";
		for (Map.Entry<String, Set<Object>> entry : packageMap.entrySet()) {
			String pack = "package \"\" as " + entry.getKey() + " #DDDDDD {\n";
			for (Object pt : entry.getValue()) {
				if (pt instanceof Table) {
					pack += toPlantUml((Table) pt, "FFFED9") + "\n";
				} else {
					pack += toPlantUml((PersistentClass) pt, "D6F3FE") + "\n";
				}
			}

			Table table = application.getDatabase().find(entry.getKey());
			pack += toPlantUml(table, "FFFED9") + "\n";

			pack += "}\n";
			plantString += pack;
		}
		return plantString;
	}
}
