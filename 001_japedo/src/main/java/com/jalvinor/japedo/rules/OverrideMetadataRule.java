/*
 * Reports entities that repeat an annotation already present on the same-named attribute of any
 * ancestor class. Each non-"#Id" attribute's annotations are checked one by one, walking the whole
 * superclass chain. Every matching ancestor produces its own OVERRIDE_ANNOTATION error.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OverrideMetadataRule implements AnalyzeRule {

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        // Only entities are checked here, not embeddables or mapped superclasses. Each grouped
        // list must be non-empty.
        for (List<JpaClass> list : app.getEntities().values()) {
            JpaClass entity = list.get(0);
            checkAnnotations(errors, entity);
        }
        return errors;
    }

    private void checkAnnotations(Set<AnalyzeError> errors, JpaClass entity) {
        // A class with no superclass has nothing to override, so it is skipped before any
        // attribute is examined.
        if (entity.getSuperClass() == null) {
            return;
        }
        for (JpaClassAttribute attr : entity.getAttributes().values()) {
            // Attributes whose type is "#Id" are excluded from the override check.
            if ("#Id".equals(attr.getType())) {
                continue;
            }
            for (String annotation : attr.getAnnotations()) {
                checkAnnotation(errors, entity, entity.getSuperClass(), attr.getName(), annotation);
            }
        }
    }

    private void checkAnnotation(Set<AnalyzeError> errors, JpaClass klass, JpaClass superklass, 
            String name, String annotation) {
        if (superklass == null) {
            return;
        }
        JpaClassAttribute attr = superklass.getAttributes().get(name);
        if (attr != null && attr.getAnnotations().contains(annotation)) {
            // A LinkedHashMap keeps insertion order, so the subclass fills {0} and the superclass
            // fills {1}. Map.of would give no order.
            Map<Object, String> map = new LinkedHashMap<>();
            map.put(klass.getQualifiedName(), "jp");
            map.put(superklass.getQualifiedName(), "jp");
            errors.add(new AnalyzeError(ErrorType.OVERRIDE_ANNOTATION,
                    "Entity {0} overrides JPA annotation @" + annotation 
                    + " on attribute " + name + " in class {1}",
                    map));
        }
        // Recursion continues even after a match, so an annotation repeated at several levels is
        // reported once per ancestor.
        checkAnnotation(errors, klass, superklass.getSuperClass(), name, annotation);
    }

}
