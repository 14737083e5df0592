/*
 * Reports relation attributes whose declared Java type does not fit their relation kind. For each
 * attribute with a relation, in every JPA class, the switch either continues to the next attribute
 * when the type prefix is accepted, or breaks out to add a WRONG_COLLECTIONTYPE error naming the
 * type and attribute.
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

/**
 * rule to check that the right collection type is used in relationships
 */
public class CollectionTypeRule implements AnalyzeRule {

	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		for (JpaClass cl : app.getAllJpaClasses().values()) {
			for (JpaClassAttribute attr : cl.getAttributes().values()) {
				if (attr.getRelation() == null) {
					continue;
				}
				// A continue inside the switch moves on to the next attribute, so only a break
				// reaches errors.add below. The default case continues, so relation kinds not
				// listed here are never reported.
				switch (attr.getRelation().getRelationType()) {
				case ONETOMANY:
				case MANYTOMANY:
					// Only the prefix is compared, so generic forms pass. For example,
					// "java.util.List<Foo>" is accepted, while "java.util.ArrayList" is reported
					// because it starts with "java.util.A".
					if (attr.getType().startsWith("java.util.List") || attr.getType().startsWith("java.util.Set")
							|| attr.getType().startsWith("java.util.Collection")
							|| attr.getType().startsWith("java.util.Map")) {
						continue;
					}
					break;

				case LIST_ELEMENTCOLLECTION:
					if (attr.getType().startsWith("java.util.List") || attr.getType().startsWith("java.util.Set")
							|| attr.getType().startsWith("java.util.Collection")) {
						continue;
					}
					break;

				// Map element collections accept only Map types; a List or Set declared here is
				// reported.
				case MAP_ELEMENTCOLLECTION:
					if (attr.getType().startsWith("java.util.Map")) {
						continue;
					}
					break;

				default:
					continue;
				}
				errors.add(
						new AnalyzeError(ErrorType.WRONG_COLLECTIONTYPE, "The collection type " + attr.getType()
								+ " of attribute {0}.[" + attr.getName() + "] is not supported by JPA",
								Map.of(cl.getQualifiedName(), "jp")));
			}
		}

		return errors;
	}

}
