/*
 * Reports JPA annotations on attributes that are transient, whether on the getter side or the
 * field side. Entities, embeddables and mapped superclasses are checked, taking the first class of
 * each grouped list. Every transient attribute with at least one annotation yields a
 * TRANSIENT_ANNOTATION_ERROR naming its first annotation.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NoAnnotationsOnTransientRule implements AnalyzeRule {

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        // Each list must be non-empty, since only its first class is passed to the helper.
        for (List<JpaClass> list : app.getEntities().values()) {
            JpaClass entity = list.get(0);
            checkAnnotations(errors, entity);
        }
        for (List<JpaClass> list : app.getEmbeddables().values()) {
            JpaClass entity = list.get(0);
            checkAnnotations(errors, entity);
        }
        for (List<JpaClass> list : app.getMappedSuperclasses().values()) {
            JpaClass entity = list.get(0);
            checkAnnotations(errors, entity);
        }
        return errors;
    }

    private void checkAnnotations(Set<AnalyzeError> errors, JpaClass entity) {
        // Transient getter candidates are checked first. Their message says "getter method" so it
        // can be told apart from the field case below.
        for (JpaClassAttribute attr : entity.getPropertyCandidateTransientAttributes().values()) {
            if (!attr.getAnnotations().isEmpty()) {
                errors.add(new AnalyzeError(ErrorType.TRANSIENT_ANNOTATION_ERROR,
                        "Entity {0} has a JPA annotation @" + attr.getAnnotations().get(0)
                                + " on the getter method of attribute " + attr.getName()
                                + " but the attribute/property is transient or annotated with @Transient",
                        Map.of(entity.getQualifiedName(), "jp")));
            }
        }
        // The field-side pass is separate, so an attribute present in both maps can produce two
        // errors with different messages.
        for (JpaClassAttribute attr : entity.getFieldCandidateTransientAttributes().values()) {
            if (!attr.getAnnotations().isEmpty()) {
                errors.add(new AnalyzeError(ErrorType.TRANSIENT_ANNOTATION_ERROR,
                        "Entity {0} has a JPA annotation @" + attr.getAnnotations().get(0)
                                + " on attribute " + attr.getName()
                                + " but the attribute is transient or annotated with @Transient",
                        Map.of(entity.getQualifiedName(), "jp")));
            }
        }
    }

}
