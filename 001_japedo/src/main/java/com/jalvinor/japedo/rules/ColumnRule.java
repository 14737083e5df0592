/*
 * Compares each attribute's JPA column settings with its linked database column and reports
 * mismatches in length, nullability and uniqueness. apply visits every attribute of every JPA
 * class that has both a JpaColumn and a resolved database Column. It then runs the three checks in
 * turn, each adding to the shared error set. Each check compares only when the JPA side holds a
 * specific value: unique true, nullable false, or a length other than the default.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * rule to check that JPA Column definitions are right
 */
public class ColumnRule implements AnalyzeRule {

	private static final Logger LOG = Logger.getLogger(ColumnRule.class.getName());
	
	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		for (JpaClass cl : app.getAllJpaClasses().values()) {
			for (JpaClassAttribute attr : cl.getAttributes().values()) {
				// Skipping attributes without a database column also guarantees that getColumn()
				// is non-null inside all three checks.
				if (attr.getJpaColumn() == null || attr.getJpaColumn().getColumn() == null) {
					continue;
				}
				
				checkLength(attr, errors);
				checkNullable(attr, errors);
				checkUnique(attr, errors);
			}
		}

		return errors;
	}

	private void checkUnique(JpaClassAttribute attr, Set<AnalyzeError> errors) {
		// Only an explicit unique of true is compared; null or false asks nothing of the database.
		if (attr.getJpaColumn().isUnique() == null || !attr.getJpaColumn().isUnique()) {
			return;
		}
		// The JPA value is known to be true at this point, so a difference means the database
		// column is not unique.
		if (attr.getJpaColumn().isUnique() != attr.getJpaColumn().getColumn().isUnique()) {
			errors.add(new AnalyzeError(ErrorType.COLUMN_UNIQUE_DIFFERS, "Attribute " + attr.getName()
					+ " of JPA class {0} is set to unique but the database column is not unique", Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
		}
	}

	private void checkNullable(JpaClassAttribute attr, Set<AnalyzeError> errors) {
		// Only an explicit nullable of false is compared; null or true is skipped.
		if (attr.getJpaColumn().isNullable() == null || attr.getJpaColumn().isNullable()) {
			return;
		}
		// The JPA value is known to be false here, so a difference means the database column
		// accepts nulls.
		if (attr.getJpaColumn().isNullable() != attr.getJpaColumn().getColumn().isNullable()) {
			errors.add(new AnalyzeError(ErrorType.COLUMN_NULLABLE_DIFFERS, "Attribute " + attr.getName()
					+ " of JPA class {0} is set to not nullable but the database column is nullable", Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
		}
	}

	private void checkLength(JpaClassAttribute attr, Set<AnalyzeError> errors) {
		// Attributes with no length value are not compared.
		if (attr.getJpaColumn().getLength() == null) {
			return;
		}
		
		// The pseudo-attribute named #DiscriminatorColumn is measured against the discriminator
		// default rather than the general column default. A length equal to the applicable default
		// is not compared at all.
		if ("#DiscriminatorColumn".equals(attr.getName())) {
			if (attr.getJpaColumn().getLength() == JpaColumn.DEFAULT_DISCRIMINATOR_LENGTH) {
				return;
			}
		} else {
			if (attr.getJpaColumn().getLength() == JpaColumn.DEFAULT_COLUMN_LENGTH) {
				return;
			}
		}

		// Example: a length of 100 against a database size of 255 is reported, while 255 against
		// 255 passes.
		if (attr.getJpaColumn().getLength() != attr.getJpaColumn().getColumn().getSize()) {
			errors.add(new AnalyzeError(ErrorType.COLUMN_LENGTH_DIFFERS,
					"Attribute " + attr.getName() + " of JPA class {0} has set a column length of "
							+ attr.getJpaColumn().getLength() + " but the database column has a size of "
							+ attr.getJpaColumn().getColumn().getSize(),
					Map.of(attr.getJpaClass().getQualifiedName(), "jp")));
		}
	}
}
