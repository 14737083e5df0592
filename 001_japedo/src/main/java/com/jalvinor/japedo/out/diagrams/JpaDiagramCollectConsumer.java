/*
 * Builds a reverse index of references between persistent types and then renders one
 * SingleJpaDiagram for each accepted type. The constructor fills the shared usedSingleClasses and
 * singleClassArrows maps, so that each type's entry gathers the classes referring to it and the
 * arrows from them. accept then reads those maps for each non-NON_JPA_CLASS type and collects the
 * resulting diagrams. Because the constructor does this indexing first, the maps are already built
 * before any accept call reads them.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.Enum;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class JpaDiagramCollectConsumer extends FullJpaDiagram implements Consumer<PersistentClass> {

  private static final Logger LOG =
      Logger.getLogger(JpaDiagramCollectConsumer.class.getName());

  /**
   * A concurrent deque lets accept add diagrams from several threads without extra locking.
   */
  private Collection<Diagram> diagrams = new ConcurrentLinkedDeque<>();

  /**
   * Cycles between 0 and 10 and only spaces out log lines.
   */
  private AtomicInteger count = new AtomicInteger(0);

  private Map<String, Set<PersistentClass>> usedSingleClasses;

  private Map<String, Map<String, Arrow>> singleClassArrows;

  /**
   * usc and sca must already hold an entry for every consolidated class that an attribute
   * references, because the indexing below only calls get and add on them.
   */
  public JpaDiagramCollectConsumer(JpaApplication application,
      Map<String, JpaClass> consolidatedJpaClasses,
      Map<String, Set<PersistentClass>> usc,
      Map<String, Map<String, Arrow>> sca) {
    super(application, consolidatedJpaClasses);
    this.application = application;

    usedSingleClasses = usc;
    singleClassArrows = sca;

    generateToRelations();
  }

  @Override
  public void accept(PersistentClass jp) {
    // The 1st accepted class sees count 0 and logs. The 11th increment makes count 11, which
    // resets it to 0, so the 12th class logs again: one line per 11 diagrams.
    if (jp.getPersistentType() != PersistentType.NON_JPA_CLASS) {

      if (count.get() == 0) {
        LOG.info("create jpa graphs for " + jp.getName() + " and following ...");
      }

      // Each diagram reads only the shared-map entries keyed by this class's qualified name.
      SingleJpaDiagram diagram = new SingleJpaDiagram(application, jp);
      diagram.generate(usedSingleClasses, singleClassArrows);
      diagrams.add(diagram);

      count.getAndAdd(1);
      if (count.get() > 10) {
        count.getAndSet(0);
      }
    }

  }

  /**
   * Fresh enum entries replace any already present, so the enum branches below have a Set and Map
   * to add to.
   */
  private void generateToRelations() {
    for (PersistentClass pt : application.getEnums().values()) {
      usedSingleClasses.put(pt.getQualifiedName(), new HashSet<>());
      singleClassArrows.put(pt.getQualifiedName(), new HashMap<>());
    }

    for (JpaClass jpaClass : consolidatedJpaClasses.values()) {
      if (jpaClass.getPersistentType() == PersistentType.NON_JPA_CLASS) {
        continue;
      }

      toPlantUmlWithAssociations(usedSingleClasses, singleClassArrows,
          jpaClass);
    }
  }

  /**
   * Uses the same branch order as the inherited version, but each link is recorded under the
   * referenced type's key. For example, if Order has a Status enum attribute, Status's set gains
   * Status and Order, and Status's map gains the Order-to-Status arrow. Class entries receive only
   * the referrer.
   */
  private void toPlantUmlWithAssociations(
      Map<String, Set<PersistentClass>> usedClasses,
      Map<String, Map<String, Arrow>> usedArrows, JpaClass jpaClass) {

    for (JpaClassAttribute attr : jpaClass.getAttributes().values()) {
      if (application.getEnums().containsKey(attr.getType())) {
        Enum enu = application.getEnums().get(attr.getType());
        Set<PersistentClass> s = usedClasses.get(enu.getQualifiedName());
        Map<String, Arrow> arrowMap =
            usedArrows.get(enu.getQualifiedName());

        s.add(enu);
        s.add(jpaClass);

        addArrow(arrowMap, new Arrow(jpaClass, enu,
            "c_" + jpaClass.getQualifiedName(), "c_" + enu.getQualifiedName(),
            ArrowDir.DOWN, ArrowType.RELATION));

      } else if (attr.getEmbeddedClass() != null) {

        // Keyed by the consolidated qualified name, matching how the sets are keyed.
        Set<PersistentClass> s = usedClasses
            .get(toConsolidated(attr.getEmbeddedClass()).getQualifiedName());
        Map<String, Arrow> arrowMap = usedArrows
            .get(toConsolidated(attr.getEmbeddedClass()).getQualifiedName());

        s.add(jpaClass);

        addArrow(arrowMap,
            new Arrow(jpaClass, attr.getEmbeddedClass(),
                "c_" + jpaClass.getQualifiedName(),
                "c_" + attr.getEmbeddedClass().getQualifiedName(),
                ArrowDir.DOWN, ArrowType.RELATION));

      } else if (attr.getRelation() != null) {
        Relation attrRel = attr.getRelation();

        switch (attrRel.getRelationType()) {
          // Key and value are indexed separately, so a class with a map element collection appears
          // in both types' entries.
          case MAP_ELEMENTCOLLECTION:
            if (consolidatedJpaClasses.containsKey(attrRel.getMapKeyType())) {
              JpaClass rel =
                  consolidatedJpaClasses.get(attrRel.getMapKeyType());
              Set<PersistentClass> s = usedClasses.get(rel.getQualifiedName());
              Map<String, Arrow> arrowMap =
                  usedArrows.get(rel.getQualifiedName());

              s.add(jpaClass);

              ArrowDir arrowDirection =
                  attrRel.isBiDirectional() ? ArrowDir.BI_DIR : ArrowDir.DOWN;

              addArrow(arrowMap,
                  new Arrow(jpaClass, rel, "c_" + jpaClass.getQualifiedName(),
                      "c_" + rel.getQualifiedName(), arrowDirection,
                      ArrowType.RELATION));

            } else if (application.getEnums()
                .containsKey(attrRel.getMapKeyType())) {
              Enum enu = application.getEnums().get(attrRel.getMapKeyType());
              Set<PersistentClass> s = usedClasses.get(enu.getQualifiedName());
              Map<String, Arrow> arrowMap =
                  usedArrows.get(enu.getQualifiedName());

              s.add(jpaClass);
              s.add(enu);

              addArrow(arrowMap,
                  new Arrow(jpaClass, enu, "c_" + jpaClass.getQualifiedName(),
                      "c_" + enu.getQualifiedName(), ArrowDir.DOWN,
                      ArrowType.RELATION));
            }
            break;

          default:
            break;
        }

        if (consolidatedJpaClasses.containsKey(attrRel.getTargetType())) {
          JpaClass rel = consolidatedJpaClasses.get(attrRel.getTargetType());
          Set<PersistentClass> s = usedClasses.get(rel.getQualifiedName());
          Map<String, Arrow> arrowMap = usedArrows.get(rel.getQualifiedName());

          s.add(jpaClass);

          ArrowDir arrowDirection =
              attrRel.isBiDirectional() ? ArrowDir.BI_DIR : ArrowDir.DOWN;

          addArrow(arrowMap,
              new Arrow(jpaClass, rel, "c_" + jpaClass.getQualifiedName(),
                  "c_" + rel.getQualifiedName(), arrowDirection,
                  ArrowType.RELATION));

        } else if (application.getEnums()
            .containsKey(attrRel.getTargetType())) {
          Enum enu = application.getEnums().get(attrRel.getTargetType());
          Set<PersistentClass> s = usedClasses.get(enu.getQualifiedName());
          Map<String, Arrow> arrowMap = usedArrows.get(enu.getQualifiedName());

          s.add(jpaClass);
          s.add(enu);

          addArrow(arrowMap,
              new Arrow(jpaClass, enu, "c_" + jpaClass.getQualifiedName(),
                  "c_" + enu.getQualifiedName(), ArrowDir.DOWN,
                  ArrowType.RELATION));
        }
      }
    }

  }

  public Collection<Diagram> getDiagrams() {
    return diagrams;
  }

}
