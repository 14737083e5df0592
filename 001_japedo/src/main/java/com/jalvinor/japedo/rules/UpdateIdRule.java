/*
 * Finds identifier attributes that have a public-style setter, meaning the identifier can be
 * changed from outside. For each JPA class, it builds the JavaBeans setter name for every id
 * attribute. It reports UPDATE_OF_ID if the class's method names contain it.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateIdRule implements AnalyzeRule {

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        for (JpaClass cl : app.getAllJpaClasses().values()) {
            for (JpaClassAttribute attr : cl.getAttributes().values()) {
                if (attr.isId()) {
                    // The setter name is built by capitalising the first character. For example,
                    // "id" gives "setId" and "orderNo" gives "setOrderNo". An empty attribute name
                    // would make substring(0, 1) throw.
                    String setter = "set" + attr.getName().substring(0, 1).toUpperCase()
                            + attr.getName().substring(1);
                    // Only the name is compared, so any method called setId counts, whatever its
                    // parameters.
                    if (cl.getMethodNames().contains(setter)) {
                        errors.add(
                                new AnalyzeError(ErrorType.UPDATE_OF_ID,
                                        "@Id attribute " + attr.getName() + " of JPA class {0} can be modified externally",
                                        Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
                    }
                }
            }
        }
        return errors;
    }

}
