/*
 * Reports JPA annotations placed on the access path that the class does not use. For field access
 * these are annotated getters; for property access they are annotated fields. Entities,
 * embeddables and mapped superclasses are each checked through one shared helper. The helper adds
 * MIXED_ANNOTATION errors to the set that apply passes in.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MixedAnnotationsRule implements AnalyzeRule {

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        // Only the first class of each grouped list is checked. Each list must therefore hold at
        // least one element, or get(0) throws.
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
        // With an access type other than FIELD or PROPERTY, no attributes are examined and the
        // class produces no error.
        if (entity.getAccessType() == AccessType.FIELD) {
            for (JpaClassAttribute attr : entity.getPropertyCandidateAttributes().values()) {
                // An annotated getter is allowed when that attribute itself declares PROPERTY
                // access, which is an explicit per-attribute override of the class's field access.
                if (!attr.getAnnotations().isEmpty() && attr.getAccessType() != AccessType.PROPERTY) {
                    errors.add(
                            new AnalyzeError(ErrorType.MIXED_ANNOTATION,
                                    "Entity {0} has a JPA annotation @" + attr.getAnnotations().get(0)
                                            + " on the getter method of attribute " + attr.getName()
                                            + " but the class is used with field access",
                                    Map.of(entity.getQualifiedName(), "jp")));
                }
            }
        } else if (entity.getAccessType() == AccessType.PROPERTY) {
            for (JpaClassAttribute attr : entity.getFieldCandidateAttributes().values()) {
                // This mirrors the field-access case: an annotated field is tolerated only when
                // its own access type is FIELD.
                if (!attr.getAnnotations().isEmpty() && attr.getAccessType() != AccessType.FIELD) {
                    errors.add(
                            new AnalyzeError(ErrorType.MIXED_ANNOTATION,
                                    "Entity {0} has a JPA annotation @" + attr.getAnnotations().get(0) 
                                            + " on attribute " + attr.getName()
                                            + " but the class is used with property access",
                                    Map.of(entity.getQualifiedName(), "jp")));
                }
            }
        }
    }

}
