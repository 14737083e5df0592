/*
 * Reports JPA classes whose version attribute has a setter, since a version value should not be
 * modifiable. For each class that names a version attribute, it derives the JavaBeans setter name.
 * A match in the class's method names gives an UPDATE_OF_VERSION error.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class UpdateVersionRule implements AnalyzeRule {

    private final static Logger LOG = Logger.getLogger(UpdateVersionRule.class.getName());

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        for (JpaClass cl : app.getAllJpaClasses().values()) {
            // A null version attribute name means the class has no version field, so the class is
            // skipped.
            if (cl.getVersionAttributeName() != null) {
                // This follows the same capitalisation as the id rule. For example, "version"
                // becomes "setVersion".
                String setter = "set" + cl.getVersionAttributeName().substring(0, 1).toUpperCase()
                        + cl.getVersionAttributeName().substring(1);
                // The setter is looked up by name only, so any overload with that name triggers
                // the error.
                if (cl.getMethodNames().contains(setter)) {
                    errors.add(
                            new AnalyzeError(ErrorType.UPDATE_OF_VERSION,
                                    "@Version annotated attribute " + cl.getVersionAttributeName() + " of JPA class {0} must not be modifiable",
                                    Map.of(cl.getQualifiedName(), "jp")));
                }
            }
        }
        return errors;
    }

}
