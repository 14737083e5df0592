/*
 * Renders one table's diagram from the shared-map entries keyed by its qualified name, with id
 * "adb" plus the table's id, and stores the result on the table.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.Map;
import java.util.Set;

public class SingleTableDiagram extends FullTableDiagram {

  private Table table;

  public SingleTableDiagram(JpaApplication javaApp, Table table) {
    super(javaApp);
    this.table = table;
  }

  @Override
  public void generate(Map<String, Set<Table>> usedTables,
      Map<String, Map<String, Arrow>> usedArrows) {
    String dbPlantString = buildStringFromSingleTable(table.getQualifiedName(),
        usedTables.get(table.getQualifiedName()),
        usedArrows.get(table.getQualifiedName()));
    dbPlantString = addBeginAndEndToPlantString(dbPlantString);
    id = "adb" + table.getId();
    createDiagramCode(dbPlantString);
    table.setSvgDiagram(getDiagram());
  }

  /**
   * The main table is drawn in FFFE80 and its neighbours in FFFED9; arrows are appended after all
   * boxes.
   */
  private String buildStringFromSingleTable(String mainTable,
      Set<Table> tableSet, Map<String, Arrow> arrowMap) {
    String plantString = "";
    for (Table table : tableSet) {
      String color =
          (table.getQualifiedName().equals(mainTable) ? "FFFE80" : "FFFED9");
      plantString += toPlantUml(table, color) + "\n";
    }
    for (Arrow arrow : arrowMap.values()) {
      plantString += arrow + "\n";
    }
    return plantString;
  }

}
