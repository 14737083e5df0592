/*
 * Draws one diagram that places each domain object next to the JPA class it belongs to. Each pair
 * goes into its own grey unnamed package, and JPA classes outside any pair are drawn on their own.
 * The domain arrows, the class arrows and one combination arrow per pair are then appended to the
 * PlantUML text.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DomainJpaDiagram extends AbstractDiagram {

    private static final Logger LOG = Logger.getLogger(DomainJpaDiagram.class.getName());


    public DomainJpaDiagram(JpaApplication javaApp) {
        super(javaApp);
        id = "xde";
    }

    public DomainJpaDiagram generate(DiagramMaps maps) {
        // Returning null tells DiagramFactory to leave this diagram out.
        if (maps.getClasses().isEmpty() || application.getDomainObjects().isEmpty()) {
            return null;
        }

        LOG.info("processing combined domain object entity diagram");
        
        Map<String, Arrow> combiArrows = new HashMap<>();
        // Works on a copy, so removing classes does not change the merged maps shared with the
        // other combined diagrams.
        Map<String, Set<PersistentClass>> classes = maps.cloneClasses();

        for (Entry<JpaClass, ClassModel> entry: application.getDomainObjects().entrySet()) {
               
        	// Removes the paired JPA class from every set by qualified name, so it is drawn only
        	// inside its package.
        	for (Set<PersistentClass> list : classes.values()) {
        		Iterator<PersistentClass> it2 = list.iterator();
        		while (it2.hasNext()) {
        			PersistentClass t = it2.next();
        			if (t.getQualifiedName().equals(entry.getKey().getQualifiedName())) {
        				it2.remove();
        			}
        		}
        	}

            // Links c_ (the class) to d_ (the domain object) with no direction.
            addArrow(combiArrows, new Arrow("c_" + entry.getKey().getQualifiedName(), "d_" + entry.getValue().getQualifiedName(), ArrowDir.NO_DIR, ArrowType.COMBINATION));

        } // end of for over application

        Set<PersistentClass> jpaTypes = valuesToSet(classes);

        String plantString = buildCompleteClassString(jpaTypes);
        plantString += buildPackageString(application.getDomainObjects());

        plantString += buildArrowString(convertArrowMap(maps.getDomainArrows()));
        plantString += buildArrowString(convertArrowMap(maps.getClassArrows()));

        Set<Arrow> arrowSet = combiArrows.values().stream().collect(Collectors.toSet());
        plantString += buildArrowString(arrowSet);

        plantString = addBeginAndEndToPlantString(plantString);
        createDiagramCode(plantString);

        return this;
    }
    
    private String buildPackageString(Map<JpaClass, ClassModel> packageMap) {
        String plantString = "";
        for (Entry<JpaClass, ClassModel> entry : packageMap.entrySet()) {
            // The domain object is coloured FEC7CE, the same colour FullDomainDiagram uses, and
            // the class D6F3FE; key() gives the package alias.
            String pack = "package \"\" as " + entry.getKey().key() + " #DDDDDD {\n";
            pack += toPlantUml(entry.getValue(), "FEC7CE") + "\n";
            pack += toPlantUml(entry.getKey(), "D6F3FE") + "\n";
            pack += "}\n";
            plantString += pack;
        }
        return plantString;
    }

}
