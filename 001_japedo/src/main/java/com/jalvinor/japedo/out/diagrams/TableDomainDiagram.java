/*
 * Builds a combined PlantUML diagram that draws each domain object model inside a grey package
 * together with the primary table of its JPA class. Tables placed in a package are removed from
 * the cloned table map, and the remaining tables are drawn standalone. The package blocks follow,
 * then the table, domain and combination arrows.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TableDomainDiagram extends FullTableDiagram {

	private static final Logger LOG = Logger.getLogger(TableDomainDiagram.class.getName());

	public TableDomainDiagram(JpaApplication javaApp) {
		super(javaApp);
		this.id = "xdt";
	}

	public TableDomainDiagram generate(DiagramMaps maps) {
		// Returns null when there are no tables or no domain objects; unlike the class variant, it
		// has no premium check.
		if (maps.getTables().isEmpty() || application.getDomainObjects().isEmpty()) {
			return null;
		}
		LOG.info("processing combined domain object table diagram");

		Map<String, Set<ClassModel>> packageMap = new HashMap<>();
		Map<String, Arrow> combiArrows = new HashMap<>();

		Map<String, Set<Table>> tables = maps.cloneTables();

		for (Map.Entry<JpaClass, ClassModel> entry : application.getDomainObjects().entrySet()) {
			if (entry.getKey().getDbTable() != null) {
				addToPackage(packageMap, entry.getKey().getDbTable().getQualifiedName(), entry.getValue());
				// Removes the primary table from every set by qualified name, so it appears only
				// inside its package.
				for (Set<Table> list : tables.values()) {
					Iterator<Table> tableIterator = list.iterator();
					while (tableIterator.hasNext()) {
						Table candidate = tableIterator.next();
						if (candidate.getQualifiedName().equals(entry.getKey().getDbTable().getQualifiedName())) {
							tableIterator.remove();
						}
					}
				}
				addArrow(combiArrows, new Arrow("t_" + entry.getKey().getDbTable().getQualifiedName(),
						"d_" + entry.getValue().getQualifiedName(), ArrowDir.NO_DIR, ArrowType.COMBINATION));
				// Secondary tables only get combination arrows. They are neither packaged nor
				// removed, so they remain in the standalone table output.
				for (Table secTable : entry.getKey().getSecondaryTables().values()) {
					addArrow(combiArrows, new Arrow("t_" + secTable.getQualifiedName(),
							"d_" + entry.getValue().getQualifiedName(), ArrowDir.NO_DIR, ArrowType.COMBINATION));
				}
			}
		}

		String plantString = buildCompleteTableString(tables);
		plantString += buildDomainPackageString(packageMap);
		plantString += buildArrowString(convertArrowMap(maps.getTableArrows()));
		plantString += buildArrowString(convertArrowMap(maps.getDomainArrows()));
		Set<Arrow> arrowSet = combiArrows.values().stream().collect(Collectors.toSet());
		plantString += buildArrowString(arrowSet);
		plantString = addBeginAndEndToPlantString(plantString);
		createDiagramCode(plantString);
		return this;
	}

	/**
	 * Groups domain object models in one set per qualified primary table name, creating the set on
	 * first use.
	 */
	private void addToPackage(Map<String, Set<ClassModel>> packageMap, String table, ClassModel domobj) {
		Set<ClassModel> list = packageMap.get(table);
		if (list == null) {
			list = new HashSet<>();
			packageMap.put(table, list);
		}

		list.add(domobj);
	}

	/**
	 * As in the class variant, the primary table is not in the set, so it is found again in the
	 * database and appended last. Domain objects use FEC7CE and the table uses FFFED9.
	 */
	private String buildDomainPackageString(Map<String, Set<ClassModel>> packageMap) {
		String plantString = "";
		for (Map.Entry<String, Set<ClassModel>> entry : packageMap.entrySet()) {
			String pack = "package \"\" AS " + entry.getKey() + " #DDDDDD {\n";
			for (ClassModel pt : entry.getValue()) {
				pack += toPlantUml(pt, "FEC7CE") + "\n";
			}

			Table table = application.getDatabase().find(entry.getKey());
			pack += toPlantUml(table, "FFFED9") + "\n";

			pack += "}\n";
			plantString += pack;
		}
		return plantString;
	}

}
