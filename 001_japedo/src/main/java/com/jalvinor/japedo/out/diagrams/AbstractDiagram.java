/*
 * Turns model classes into PlantUML object blocks that subclasses join into a diagram body. Each
 * block has a quoted display name, an alias built from the qualified name, an optional stereotype
 * and a background colour, then one "name : type" line per attribute. Diagram.fixEncoding later
 * rewrites those stereotype labels in the rendered SVG.
 */
package com.jalvinor.japedo.out.diagrams;

import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.PersistentClass;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.ClassModel;

import java.util.Set;

public abstract class AbstractDiagram extends Diagram {

    protected AbstractDiagram(JpaApplication javaApp) {
        super(javaApp);
    }

    /**
     * ClassModel aliases get the prefix "d_" and PersistentClass aliases "c_". A ClassModel and a
     * PersistentClass with the same qualified name therefore still become separate PlantUML
     * objects.
     */
    protected String toPlantUml(ClassModel classModel, String background) {
        StringBuilder res = new StringBuilder();
        String name = "\"" + classModel.getSimpleName() + "\" as d_" + classModel.getQualifiedName();
        res.append("object " + name + " #" + background + " {\n");
        for (AttributeModel attribute : classModel.getAttributes()) {
            res.append(attribute.getName() + " : " + attribute.getType().getRawType() + "\n");
        }

        res.append("}\n");
        return res.toString();
    }

    /**
     * Renders each class with the fixed background D6F3FE, in the set's iteration order, and puts
     * a blank line after each block; an empty set yields the empty string.
     */
    protected String buildCompleteClassString(Set<PersistentClass> usedClasses) {
        String plantString = "";
        for (PersistentClass ob : usedClasses) {
            plantString += toPlantUml(ob, "D6F3FE") + "\n";
        }
        return plantString;
    }

    protected String toPlantUml(PersistentClass jpaElement, String background) {
        String type = " ";
        // Any persistent type not listed keeps the single-space separator, so its block gets no
        // stereotype.
        switch (jpaElement.getPersistentType()) {
        case EMBEDDABLE:
            type = " <<Embeddable>> ";
            break;
        case ENUM:
            type = " <<Enum>> ";
            break;
        case MAPPEDSUPERCLASS:
            type = " <<MappedSuperclass>> ";
            break;
        case NON_JPA_CLASS:
            type = " <<Non-JPA>> ";
            break;
        default:
            break;
        }

        StringBuilder res = new StringBuilder();
        String name = "\"" + jpaElement.getName() + "\" as c_" + jpaElement.getQualifiedName();
        res.append("object " + name + type + "#" + background + " {\n");

        // Only JpaClass instances list attributes, so other PersistentClass kinds give an empty
        // block. Attributes whose name or type starts with "#" are left out.
        if (jpaElement instanceof JpaClass) {
            JpaClass jpaClass = (JpaClass) jpaElement;
            for (JpaClassAttribute attribute : jpaClass.getAttributes().values()) {
                if (attribute.getName().startsWith("#") || attribute.getType().startsWith("#")) {
                    continue;
                }
                res.append(attribute.getName() + " : " + attribute.getResolvedType() + "\n");
            }
        }

        res.append("}\n");
        return res.toString();
    }

}
