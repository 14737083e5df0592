/*
 * Builds one PlantUML diagram of every persistent class in the consolidated map, along with the
 * enums, embeddables and relation targets each one touches and its whole inheritance chain.
 * generate skips NON_JPA_CLASS entries. For every other class it fills that class's entry in the
 * caller's usedClasses and usedArrows maps through the three helpers below. It then merges all
 * entries into one class listing followed by one arrow listing, which it wraps and renders. The
 * caller owns both maps and must supply a Set and a Map under each qualified name visited, because
 * the helpers only add to them.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.Enum;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;

import java.util.Map;
import java.util.Set;

public class FullJpaDiagram extends AbstractDiagram {

  /**
   * Keyed by qualified name; it is both the list of classes to draw and the place where an
   * embedded or related type is swapped for its consolidated JpaClass. SingleJpaDiagram passes
   * null here.
   */
  protected Map<String, JpaClass> consolidatedJpaClasses = null;

  public FullJpaDiagram(JpaApplication javaApp, Map<String, JpaClass> consolidatedJpaClasses) {
    super(javaApp);
    this.consolidatedJpaClasses = consolidatedJpaClasses;

    this.id = "xen";
  }

  public void generate(Map<String, Set<PersistentClass>> usedClasses,
      Map<String, Map<String, Arrow>> usedArrows) {
    for (JpaClass jpaClass : consolidatedJpaClasses.values()) {
      if (jpaClass.getPersistentType() == PersistentType.NON_JPA_CLASS) {
        continue;
      }

      // These lookups return null when the caller prepared no entry for this name, and the first
      // add inside toPlantUmlWithAssociations would then throw a NullPointerException.
      Set<PersistentClass> currentSet = usedClasses.get(jpaClass.getQualifiedName());
      Map<String, Arrow> arrowMap = usedArrows.get(jpaClass.getQualifiedName());

      // A class's own associations are added first, then those of its superclass chain, then those
      // of its subclasses, all into the same currentSet and arrowMap.
      toPlantUmlWithAssociations(currentSet, arrowMap, jpaClass);
      toPlantUmlSuperClass(currentSet, arrowMap, jpaClass);
      toPlantUmlSubClasses(currentSet, arrowMap, jpaClass);
    }

    String plantString = buildCompleteClassString(valuesToSet(usedClasses));
    plantString += buildArrowString(convertArrowMap(usedArrows));
    plantString = addBeginAndEndToPlantString(plantString);
    createDiagramCode(plantString);
  }

  /**
   * Each attribute matches at most one branch, tested in this order: enum type, embedded class,
   * relation. An enum-typed attribute therefore never reaches the relation code. Arrows to enums
   * and embeddables always point DOWN, while arrows to classes become BI_DIR when the relation is
   * bidirectional.
   */
  protected void toPlantUmlWithAssociations(Set<PersistentClass> current,
      Map<String, Arrow> arrowMap, JpaClass jpaClass) {
    current.add(jpaClass);

    for (JpaClassAttribute attr : jpaClass.getAttributes().values()) {
      if (application.getEnums().containsKey(attr.getType())) {
        Enum enu = application.getEnums().get(attr.getType());
        current.add(enu);

        addArrow(arrowMap, new Arrow(jpaClass, enu, "c_" + jpaClass.getQualifiedName(),
            "c_" + enu.getQualifiedName(), ArrowDir.DOWN, ArrowType.RELATION));

      } else if (attr.getEmbeddedClass() != null) {

        // The set receives the consolidated JpaClass, but the arrow below still refers to the
        // attribute's own embedded class object.
        current.add(toConsolidated(attr.getEmbeddedClass()));

        addArrow(arrowMap,
            new Arrow(jpaClass, attr.getEmbeddedClass(), "c_" + jpaClass.getQualifiedName(),
                "c_" + attr.getEmbeddedClass().getQualifiedName(), ArrowDir.DOWN,
                ArrowType.RELATION));

      } else if (attr.getRelation() != null) {
        Relation attrRel = attr.getRelation();

        switch (attrRel.getRelationType()) {
          // The map key gets its own node and arrow here, and the value type is handled by the
          // target-type block after the switch. For example, a map keyed by an enum whose values
          // are an entity adds one arrow to the enum and another to the entity.
          case MAP_ELEMENTCOLLECTION:
            if (consolidatedJpaClasses.containsKey(attrRel.getMapKeyType())) {
              JpaClass rel = consolidatedJpaClasses.get(attrRel.getMapKeyType());

              current.add(rel);

              ArrowDir arrowDirection =
                  attrRel.isBiDirectional() ? ArrowDir.BI_DIR : ArrowDir.DOWN;

              addArrow(arrowMap, new Arrow(jpaClass, rel, "c_" + jpaClass.getQualifiedName(),
                  "c_" + rel.getQualifiedName(), arrowDirection, ArrowType.RELATION));

            } else if (application.getEnums().containsKey(attrRel.getMapKeyType())) {
              Enum enu = application.getEnums().get(attrRel.getMapKeyType());

              current.add(enu);

              addArrow(arrowMap, new Arrow(jpaClass, enu, "c_" + jpaClass.getQualifiedName(),
                  "c_" + enu.getQualifiedName(), ArrowDir.DOWN, ArrowType.RELATION));
            }
            break;

          default:
            break;
        }

        if (consolidatedJpaClasses.containsKey(attrRel.getTargetType())) {
          JpaClass rel = consolidatedJpaClasses.get(attrRel.getTargetType());

          current.add(rel);

          ArrowDir arrowDirection = attrRel.isBiDirectional() ? ArrowDir.BI_DIR : ArrowDir.DOWN;

          addArrow(arrowMap, new Arrow(jpaClass, rel, "c_" + jpaClass.getQualifiedName(),
              "c_" + rel.getQualifiedName(), arrowDirection, ArrowType.RELATION));

        } else if (application.getEnums().containsKey(attrRel.getTargetType())) {
          Enum enu = application.getEnums().get(attrRel.getTargetType());

          current.add(enu);

          addArrow(arrowMap, new Arrow(jpaClass, enu, "c_" + jpaClass.getQualifiedName(),
              "c_" + enu.getQualifiedName(), ArrowDir.DOWN, ArrowType.RELATION));
        }
      }
    }
  }

  /**
   * Falls back to jc itself when the map holds no entry under its qualified name.
   */
  protected JpaClass toConsolidated(JpaClass jc) {
    JpaClass con = consolidatedJpaClasses.get(jc.getQualifiedName());

    return con == null ? jc : con;
  }

  /**
   * Each ancestor's associations join the same set, and an INHERITANCE arrow runs from the
   * ancestor's alias to the child's before recursing one level up. The walk stops at the first
   * class whose getSuperClass is null.
   */
  private void toPlantUmlSuperClass(Set<PersistentClass> current, Map<String, Arrow> arrowMap,
      JpaClass jpaClass) {
    if (jpaClass.getSuperClass() == null) {
      return;
    }

    toPlantUmlWithAssociations(current, arrowMap, jpaClass.getSuperClass());

    addArrow(arrowMap,
        new Arrow("c_" + jpaClass.getSuperClass().getQualifiedName(),
            "c_" + jpaClass.getQualifiedName(), ArrowDir.UP, ArrowType.INHERITANCE));

    toPlantUmlSuperClass(current, arrowMap, jpaClass.getSuperClass());
  }

  /**
   * Depth-first walk down the subclass tree that adds each descendant's associations and a
   * parent-to-child INHERITANCE arrow.
   */
  private void toPlantUmlSubClasses(Set<PersistentClass> current, Map<String, Arrow> arrowMap,
      JpaClass jpaClass) {
    for (JpaClass sub : jpaClass.getSubClasses().values()) {
      toPlantUmlWithAssociations(current, arrowMap, sub);

      addArrow(arrowMap,
          new Arrow("c_" + jpaClass.getQualifiedName(), "c_" + sub.getQualifiedName(), ArrowDir.UP,
              ArrowType.INHERITANCE));

      toPlantUmlSubClasses(current, arrowMap, sub);
    }
  }

}
