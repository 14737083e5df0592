/*
 * Reports entities that are not serializable, either directly or through any class in their
 * superclass chain. Only the first class of each grouped entity list is checked. Each failure
 * yields one NOT_SERIALIZABLE error.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class SerializableRule implements AnalyzeRule {

    private final static Logger LOG = Logger.getLogger(SerializableRule.class.getName());

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        for (List<JpaClass> list : app.getEntities().values()) {
            JpaClass entity = list.get(0);
            // An entity passes if it or any ancestor is serializable. It is skipped before an
            // error is built.
            if (isSerializable(entity)) {
                continue;
            }
            errors.add(new AnalyzeError(ErrorType.NOT_SERIALIZABLE,
                    "Entity {0} does not implement java.io.Serializable",
                    Map.of(entity.getQualifiedName(), "jp")));
        }
        return errors;
    }

    /**
     * The method climbs getSuperClass until one class reports serializable, returning true, or the
     * chain ends at null, returning false.
     */
    private boolean isSerializable(JpaClass cl) {
        if (cl.isSerializable()) {
            return true;
        }
        if (cl.getSuperClass() != null) {
            return isSerializable(cl.getSuperClass());
        }
        return false;
    }

}
