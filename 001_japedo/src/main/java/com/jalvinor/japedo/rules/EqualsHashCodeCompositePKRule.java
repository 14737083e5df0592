/*
 * Reports composite primary key classes that do not have both equals() and hashCode(). apply
 * passes the first class of each entity and mapped-superclass group to checkCompositePK. That
 * method looks first for an id attribute with an embedded class, and otherwise follows the
 * entity's IdClass into the non-JPA classes. Both paths add MISSING_EQUALS_HASHCODE errors to the
 * shared set.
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
import java.util.logging.Logger;

/**
 * rule to check that composite primary keys class implements the methods 
 * equals() and hashCode()
 */
public class EqualsHashCodeCompositePKRule implements AnalyzeRule {

	private static final Logger LOG = Logger.getLogger(EqualsHashCodeCompositePKRule.class.getName());
	
	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		for (List<JpaClass> list : app.getEntities().values()) {
			// Only the first class of each list is checked, and the list must be non-empty.
			JpaClass entity = list.get(0);
			checkCompositePK(app, errors, entity);
		}

		for (List<JpaClass> list : app.getMappedSuperclasses().values()) {
			JpaClass entity = list.get(0);
			checkCompositePK(app, errors, entity);
		}

		return errors;
	}

	private void checkCompositePK(JpaApplication app, Set<AnalyzeError> errors, JpaClass entity) {
		for (JpaClassAttribute at : entity.getAttributes().values()) {
			// An embedded id takes precedence: once one is found, the method returns, so the
			// IdClass is not also checked.
			if (at.isId() && at.getEmbeddedClass() != null) {
				checkEmbeddedIdMethods(errors, entity, at.getEmbeddedClass());
				return;
			}
		}
		
		if (entity.getIdClass() != null) {
			// The IdClass must be present in getNonJpaClasses(), because checkMethods calls
			// methods on the looked-up class.
			checkMethods(errors, entity, app.getNonJpaClasses().get(entity.getIdClass()));
		}
	}

	private void checkMethods(Set<AnalyzeError> errors, JpaClass entity, JpaClass compositeClass) {
		// The error is added when either method is absent; only a class with both passes.
		if (!compositeClass.isEqualsPresent() || ! compositeClass.isHashCodePresent()) {
			errors.add(new AnalyzeError(ErrorType.MISSING_EQUALS_HASHCODE, "Class " + compositeClass.getQualifiedName() 
					+ " is a composite primary key for entity {0}."
					+ " It does not implement methods equals() and/or hashCode()", Map.of(entity.getQualifiedName(), "jp")));
		}
	}

	/**
	 * This is the same test as checkMethods, but here both names become parameters. The key class
	 * fills {0} and the entity fills {1}, in LinkedHashMap insertion order.
	 */
	private void checkEmbeddedIdMethods(Set<AnalyzeError> errors, JpaClass entity, JpaClass compositeClass) {
		if (!compositeClass.isEqualsPresent() || ! compositeClass.isHashCodePresent()) {
			Map<Object, String> map = new LinkedHashMap<>();
			map.put(compositeClass.getQualifiedName(), "jp");
			map.put(entity.getQualifiedName(), "jp");
			errors.add(new AnalyzeError(ErrorType.MISSING_EQUALS_HASHCODE, "Class {0} is a composite primary key for entity {1}."
					+ " It does not implement methods equals() and/or hashCode()", map));
		}
	}

}
