/*
 * Renders one persistent class's diagram from the shared-map entries keyed by its qualified name,
 * with id "pjp" plus its application key. It stores the result on the class and, for embeddables
 * and mapped superclasses, on the first registered model of that name as well.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.jpa.PersistentType;

import java.util.Map;
import java.util.Set;

public class SingleJpaDiagram extends FullJpaDiagram {

  private PersistentClass jpaClass;

  public SingleJpaDiagram(JpaApplication javaApp, PersistentClass persType) {
    // No consolidated map is passed; generate here never reads it.
    super(javaApp, null);
    this.jpaClass = persType;
  }

  @Override
  public void generate(Map<String, Set<PersistentClass>> usedClasses,
      Map<String, Map<String, Arrow>> usedArrows) {
    String plantString = buildStringFromSingleClass(jpaClass.getName(),
        usedClasses.get(jpaClass.getQualifiedName()),
        usedArrows.get(jpaClass.getQualifiedName()));
    plantString = addBeginAndEndToPlantString(plantString);
    id = "pjp" + application.getJpaKeys().get(jpaClass.getQualifiedName());
    createDiagramCode(plantString);

    jpaClass.setSvgDiagram(getDiagram());

    // the first registered embeddable / mapped superclass of this name shares the diagram
    if (jpaClass.getPersistentType() == PersistentType.EMBEDDABLE) {
      application.getEmbeddables().get(jpaClass.getQualifiedName()).get(0)
          .setSvgDiagram(getDiagram());
    }
    // Both lookups must return a non-empty List whose first element is a JpaClass. Otherwise
    // get(0) throws.
    if (jpaClass.getPersistentType() == PersistentType.MAPPEDSUPERCLASS) {
      application.getMappedSuperclasses().get(jpaClass.getQualifiedName()).get(0)
          .setSvgDiagram(getDiagram());
    }
  }

  /**
   * The main class is matched by getName, so any class in the set with an equal getName value is
   * coloured 61D1FC; the others get D6F3FE.
   */
  private String buildStringFromSingleClass(String mainClass,
      Set<PersistentClass> classSet, Map<String, Arrow> arrowMap) {
    String plantString = "";
    for (PersistentClass ob : classSet) {
      String color = (ob.getName().equals(mainClass) ? "61D1FC" : "D6F3FE");
      plantString += toPlantUml(ob, color) + "\n";
    }
    for (Arrow arrow : arrowMap.values()) {
      plantString += arrow + "\n";
    }
    return plantString;
  }
}
