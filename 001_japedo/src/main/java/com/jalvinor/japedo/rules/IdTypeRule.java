/*
 * Checks every JPA class attribute marked with javax.persistence.Id against a fixed list of
 * accepted identifier types. Identifiers mapped through a ManyToOne or OneToOne relationship are
 * skipped. A java.util.Date identifier also needs a DATE temporal type. Each finding becomes an
 * ID_TYPE_ERROR whose {0} placeholder is bound to the owning class's qualified name with the "jp"
 * tag.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.TemporalType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class IdTypeRule implements AnalyzeRule {

    private final static Logger LOG = Logger.getLogger(IdTypeRule.class.getName());

    /**
     * Entries are fully qualified names, so the match is an exact string match. For example
     * "java.util.UUID", or a bare "Integer", would not match and would be reported. The "#Id"
     * entry is accepted as written.
     */
    private final static List<String> allowedTypes = List.of("int", "long", "float", "double", "byte", "short", "char", "boolean", 
            "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Byte", "java.lang.Short", "java.lang.Character", "java.lang.Boolean", 
            "java.lang.String", "java.util.Date", "java.sql.Date", "java.math.BigDecimal", "java.math.BigInteger",
            "#Id");

    @Override
    public Set<AnalyzeError> apply(JpaApplication app) {
        Set<AnalyzeError> errors = new HashSet<>();

        for (JpaClass cl : app.getAllJpaClasses().values()) {
            for (JpaClassAttribute attr : cl.getAttributes().values()) {
                // An @Id on a ManyToOne or OneToOne attribute is left out, because such an
                // identifier's type is the related class rather than a basic type.
                if (attr.getAnnotations().contains("javax.persistence.Id") && (!attr.getAnnotations().contains("javax.persistence.ManyToOne") && !attr.getAnnotations().contains("javax.persistence.OneToOne"))) {
                    if (!allowedTypes.contains(attr.getType())) {
                        errors.add(
                                new AnalyzeError(ErrorType.ID_TYPE_ERROR,
                                        "ID attribute " + attr.getName() + " of JPA class {0} is not of a portable type: " + attr.getType(),
                                        Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
                    }
                    // This check runs independently of the type check, but java.util.Date is in
                    // the allowed list, so it is the only error for such an attribute. A
                    // java.sql.Date identifier is not checked here.
                    if ("java.util.Date".equals(attr.getType())) {
                        if (attr.getTemporalType() != TemporalType.DATE) {
                            errors.add(
                                    new AnalyzeError(ErrorType.ID_TYPE_ERROR,
                                            "ID attribute " + attr.getName() + " of JPA class {0} is not annotated with @Temporal(DATE)",
                                            Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
                        }
                    }
                }
            }
        }
        return errors;
    }
}
