/*
 * Draws every database table as a PlantUML object box of its columns, with one arrow per
 * foreign-key constraint. generate fills the caller's per-table set and arrow map for each table,
 * concatenates the de-duplicated boxes and all arrows, renders the result and stores it on the
 * database model.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class FullTableDiagram extends AbstractDiagram {

  private static final Logger LOG = Logger.getLogger(FullTableDiagram.class
      .getName());

  public FullTableDiagram(JpaApplication javaApp) {
    super(javaApp);

    id = "xta";
  }

  public void generate(Map<String, Set<Table>> usedTables,
      Map<String, Map<String, Arrow>> usedArrows) {
    for (Table table : application.getDatabase().getTables().values()) {
      Set<Table> currentSet = usedTables.get(table.getQualifiedName());
      Map<String, Arrow> arrowMap = usedArrows.get(table.getQualifiedName());

      toPlantUmlWithAssociations(currentSet, arrowMap, table);
    }

    String plantString = buildCompleteTableString(usedTables);
    plantString += buildArrowString(convertArrowMap(usedArrows));
    plantString = addBeginAndEndToPlantString(plantString);
    createDiagramCode(plantString);

    application.getDatabase().setSvgDiagram(getDiagram());
  }

  private void toPlantUmlWithAssociations(Set<Table> tableSet,
      Map<String, Arrow> arrowMap, Table table) {
    tableSet.add(table);

    // A constraint with a primary-key table refers to that table. The arrow is DOWN unless that
    // table refers back: if ORDERS references CUSTOMER and CUSTOMER also references ORDERS, the
    // arrow becomes BI_DIR. A self-reference skips the check and stays DOWN.
    for (Constraint con : table.getConstraints()) {
      if (con.getPrimaryKeyTable() != null) {

        Table current =
            application.getDatabase().getTables().get(con.getPrimaryKeyTable());
        tableSet.add(current);

        ArrowDir direction = ArrowDir.DOWN;
        if (!table.getQualifiedName().equals(con.getPrimaryKeyTable())) {
          for (Constraint relCon : current.getConstraints()) {
            if (table.getQualifiedName().equals(relCon.getPrimaryKeyTable())) {
              direction = ArrowDir.BI_DIR;
            }
          }
        }

        addArrow(arrowMap, new Arrow("t_" + table.getQualifiedName(),
            "t_" + current.getQualifiedName(), direction, ArrowType.RELATION));
      }
    }
  }

  /**
   * A table may sit in several per-table sets; the used names ensure each box is written only
   * once.
   */
  protected String buildCompleteTableString(Map<String, Set<Table>> usedTables) {
    String plantString = "";
    Set<String> used = new HashSet<>();

    for (Set<Table> tableSet : usedTables.values()) {
      for (Table table : tableSet) {
        if (used.contains(table.getQualifiedName())) {
          continue;
        }
        plantString += toPlantUml(table, "FFFED9") + "\n";

        used.add(table.getQualifiedName());
      }
    }
    return plantString;
  }

  /**
   * For table SHOP.ITEM with column ID of type BIGINT this yields object "SHOP.ITEM" as
   * t_SHOP.ITEM #FFFED9 {, then ID : BIGINT, then }. The t_ alias matches the arrow ends.
   */
  protected String toPlantUml(Table table, String background) {
    String name =
        "\"" + table.getQualifiedName() + "\" as t_" + table.getQualifiedName();

    StringBuilder res = new StringBuilder();

    res.append("object " + name + " #" + background + " {\n");
    for (Column column : table.getColumns()) {
      res.append(column.getName() + " : " + column.getColumnType() + "\n");
    }

    res.append("}\n");

    return res.toString();
  }

}
