/*
 * Flags cascade REMOVE or ALL on many-to-many and many-to-one relations. apply takes the first
 * class of each entity, embeddable and mapped-superclass group and hands it to checkCascade.
 * checkCascade adds one error per offending attribute to the shared HashSet that apply returns.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.CascadeType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.RelationType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * rule to check that no cascade type REMOVE or ALL is specified in ManyToMany or ManyToOne relationships
 */
public class CascadeRule implements AnalyzeRule {

	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		for (List<JpaClass> list : app.getEntities().values()) {
			// Only the first class of each list is checked, and any others under the same key are
			// skipped. The list must be non-empty, since get(0) throws otherwise.
			JpaClass entity = list.get(0);
			checkCascade(errors, entity);
		}

		for (List<JpaClass> list : app.getEmbeddables().values()) {
			JpaClass entity = list.get(0);
			checkCascade(errors, entity);
		}

		for (List<JpaClass> list : app.getMappedSuperclasses().values()) {
			JpaClass entity = list.get(0);
			checkCascade(errors, entity);
		}

		return errors;
	}

	private void checkCascade(Set<AnalyzeError> errors, JpaClass entity) {
		for (JpaClassAttribute attr : entity.getAttributes().values()) {
			// Attributes without a relation have no cascade setting to inspect.
			if (attr.getRelation() == null)
				continue;
			if ((attr.getRelation().getRelationType() == RelationType.MANYTOMANY
					|| attr.getRelation().getRelationType() == RelationType.MANYTOONE)
					&& (attr.getRelation().getCascades().contains(CascadeType.REMOVE)
							|| attr.getRelation().getCascades().contains(CascadeType.ALL))) {
				// The entity's qualified name fills placeholder {0} through the map, tagged "jp".
				// The attribute name is concatenated directly into the message.
				errors.add(new AnalyzeError(ErrorType.INVALID_CASCADETYPE,
						"JPA class {0} has an invalid cascade type on attribute " + attr.getName(),
						Map.of(entity.getQualifiedName(), "jp")));
			}
		}
	}

}
