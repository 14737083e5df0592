/*
 * Draws all domain objects in one PlantUML diagram, grouped into one package per domain name.
 * generate also fills the caller's maps: each domain object's set gets the object itself and each
 * object it refers to, and its arrow map gets the links. DiagramFactory then reuses those maps for
 * the single and combined diagrams.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class FullDomainDiagram extends AbstractDiagram {

    private static final Logger LOG = Logger.getLogger(FullDomainDiagram.class.getName());

    public FullDomainDiagram(JpaApplication javaApp) {
        super(javaApp);
        id = "xdo";
    }

    public void generate(Map<String, Set<ClassModel>> usedDomains, Map<String, Map<String, Arrow>> usedArrows) {
        LOG.info("processing complete domain object diagram");

        for (Entry<JpaClass, ClassModel> entry : application.getDomainObjects().entrySet()) {
        	// Both maps must already hold an entry under the JPA class's qualified name, or the
        	// add below fails on null.
        	Set<ClassModel> currentDo = usedDomains.get(entry.getKey().getQualifiedName());
        	Map<String, Arrow> currentAr = usedArrows.get(entry.getKey().getQualifiedName());

            currentDo.add(entry.getValue());
            for (AttributeModel am: entry.getValue().getAttributes()) {
                if (am.getType().getDomainRelation() != null) {
                    currentDo.add(am.getType().getDomainRelation());
                    // A DOWN arrow for the reference; the inner loop also adds an UP arrow when
                    // the target has an attribute pointing back, so a two-way link gets both.
                    addArrow(currentAr, new Arrow("d_" + entry.getValue().getQualifiedName(), "d_" + am.getType().getDomainRelation().getQualifiedName(), ArrowDir.DOWN, ArrowType.RELATION));

                    for (AttributeModel am2: am.getType().getDomainRelation().getAttributes()) {
                        if (am2.getType().getDomainRelation() != null && am2.getType().getDomainRelation().getQualifiedName().equals(entry.getValue().getQualifiedName())) {
                            addArrow(currentAr, new Arrow("d_" + entry.getValue().getQualifiedName(), "d_" + am.getType().getDomainRelation().getQualifiedName(), ArrowDir.UP, ArrowType.RELATION));
                        }
                    }
                }
            }
        }

        // Flattens all collected sets into one set before grouping by domain.
        Set<ClassModel> domainObjects = valuesToSet(usedDomains);

        Map<String, Set<ClassModel>> packageMap = new HashMap<>();
        for (ClassModel cm : domainObjects) {
            // The domain name comes from the application's domain lookup, so each collected object
            // needs a matching domain there.
            String domainName = application.getDomains().get(cm.getDomain()).getName();
            Set<ClassModel> cur = packageMap.get(domainName);
            if (cur == null) {
                cur = new HashSet<ClassModel>();
                packageMap.put(domainName, cur);
            }
            cur.add(cm);
        }

        String plantString = buildPackageString(packageMap);
        plantString += buildArrowString(convertArrowMap(usedArrows));

        plantString = addBeginAndEndToPlantString(plantString);
        createDiagramCode(plantString);
    }

    private String buildPackageString(Map<String, Set<ClassModel>> packageMap) {
        String plantString = "";
        for (Entry<String, Set<ClassModel>> entry : packageMap.entrySet()) {
            // Each package is named after its domain and filled grey, and the objects inside use
            // the FEC7CE colour.
            String pack = "package \"" + entry.getKey() + "\" #DDDDDD {\n";
            for (ClassModel pt : entry.getValue()) {
                pack += toPlantUml(pt, "FEC7CE") + "\n";
            }
            pack += "}\n";
            plantString += pack;
        }
        return plantString;
    }

}
