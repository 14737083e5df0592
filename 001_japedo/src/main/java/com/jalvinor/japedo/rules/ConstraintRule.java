/*
 * Checks that owning JPA relations are backed by a foreign key constraint in the database. apply
 * skips attributes without relations and inverse sides that have mappedBy set. For each relation
 * kind, it picks the table holding the foreign key, the foreign key column, the referenced table,
 * and the referenced column resolved by findColumn, then passes them to check. check logs and
 * skips when any of the four is missing; otherwise it looks for a matching Constraint and adds a
 * MISSING_CONSTRAINT error if none is found. An exception for one attribute is logged, and the
 * loop carries on with the next attribute.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Constraint;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.Relation;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * rule to check that JPA relationships have foreign key constraints 
 */
public class ConstraintRule implements AnalyzeRule {

	private static final Logger LOG = Logger.getLogger(ConstraintRule.class.getName());
	
	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {
		Set<AnalyzeError> errors = new HashSet<>();

		for (JpaClass cl : app.getAllJpaClasses().values()) {
			for (JpaClassAttribute attr : cl.getAttributes().values()) {
				if (attr.getRelation() == null) {
					continue;
				}
				try {
					Relation rel = attr.getRelation();
					// A set mappedBy marks the inverse side. Only the owning side, reached when
					// its own class is iterated, is checked.
					if (rel.getMappedBy() != null) {
						continue;
					}
					switch (rel.getRelationType()) {

					case ONETOONE:
						// Relations joined through primary key join columns are not checked here.
						if (!rel.getPrimaryKeyJoinColumns().isEmpty()) {
							continue;
						}

						// With a single join column, the foreign key sits in this class's table
						// and references a column of the target class's table.
						if (rel.getJoinColumns().size() == 1 && rel.getTargetTypeClass() != null) { // unidirectional or owner in bidirectional
							// there is only one joincolumn

							check(errors, cl.getQualifiedName(), attr.getName(), cl.getDbTable(),
									rel.getJoinColumns().get(0).getColumn(),
									rel.getTargetTypeClass().getDbTable(), findColumn(rel.getTargetTypeClass(),
											rel.getJoinColumns().get(0).getReferencedColumnName()));
						} else {
							// there is a join table
							if (rel.getJoinTable() != null) {
								// Only the first join column of the join table is checked; it
								// references this class's table.
								JpaColumn joincol = rel.getJoinTable().getJoinColumns().get(0);
								check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
										joincol.getColumn(), cl.getDbTable(),
										findColumn(cl, joincol.getReferencedColumnName()));

								// The first inverse join column of the same join table references
								// the target class's table.
								JpaColumn invcol = rel.getJoinTable().getInverseJoinColumns().get(0);
								check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
										invcol.getColumn(), rel.getTargetTypeClass().getDbTable(), findColumn(
												rel.getTargetTypeClass(), invcol.getReferencedColumnName()));
							}
						}
						break;

					case ONETOMANY:
						if (rel.getJoinColumns().size() > 0) {
							JpaColumn col = rel.getJoinColumns().get(0);
							// For one-to-many, the foreign key table is taken from the resolved
							// column itself, and the reference points back to this class. If the
							// column is unresolved, the table is null, so check logs and skips.
							Table table = col.getColumn() == null ? null : col.getColumn().getTable();
							check(errors, cl.getQualifiedName(), attr.getName(), table,
									col.getColumn(), cl.getDbTable(),
									findColumn(cl, col.getReferencedColumnName()));

						}
						// The join table is checked independently of the join columns, so a single
						// attribute can be checked both ways.
						if (rel.getJoinTable() != null) {
							JpaColumn joincol = rel.getJoinTable().getJoinColumns().get(0);
							check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
									joincol.getColumn(), cl.getDbTable(),
									findColumn(cl, joincol.getReferencedColumnName()));

							// Without a resolved target class, only the join column back to this
							// class is verified.
							if (rel.getTargetTypeClass() != null) {
								JpaColumn invcol = rel.getJoinTable().getInverseJoinColumns().get(0);
								check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
										invcol.getColumn(), rel.getTargetTypeClass().getDbTable(),
										findColumn(rel.getTargetTypeClass(),
												invcol.getReferencedColumnName()));
							}
						}
						break;

					case MANYTOONE:
						// Many-to-one keeps the foreign key in this class's table, pointing at the
						// target class's table; an unresolved target class skips the check.
						if (rel.getJoinColumns().size() > 0 && rel.getTargetTypeClass() != null) {
							JpaColumn col = rel.getJoinColumns().get(0);
							check(errors, cl.getQualifiedName(), attr.getName(), cl.getDbTable(),
									col.getColumn(), rel.getTargetTypeClass().getDbTable(),
									findColumn(rel.getTargetTypeClass(), col.getReferencedColumnName()));
						}
						break;

					case MANYTOMANY:
						// Many-to-many is read through its join table. If none is present, the
						// resulting exception is caught and logged below, and no error is recorded
						// for the attribute.
						JpaColumn joincol = rel.getJoinTable().getJoinColumns().get(0);
						check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
								joincol.getColumn(), cl.getDbTable(),
								findColumn(cl, joincol.getReferencedColumnName()));

						if (rel.getTargetTypeClass() != null) {
							JpaColumn invcol = rel.getJoinTable().getInverseJoinColumns().get(0);
							check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
									invcol.getColumn(), rel.getTargetTypeClass().getDbTable(),
									findColumn(rel.getTargetTypeClass(), invcol.getReferencedColumnName()));
						}
						break;

					case LIST_ELEMENTCOLLECTION:
					case MAP_ELEMENTCOLLECTION:
						// Element collections check only the join column back to this class's
						// table; no inverse column is checked.
						joincol = rel.getJoinTable().getJoinColumns().get(0);
						check(errors, cl.getQualifiedName(), attr.getName(), rel.getJoinTable().getDbTable(),
								joincol.getColumn(), cl.getDbTable(),
								findColumn(cl, joincol.getReferencedColumnName()));
						break;

					// All other relation kinds are not checked.
					default:
						continue;
					}
				} catch (Exception e) {
					// Catching per attribute means one failure, such as an empty column list
					// breaking get(0), does not stop the remaining attributes from being checked.
					LOG.log(LogLevel.ERROR, e.getMessage(), e);
				}
			}
		}

		return errors;
	}



	private void check(Set<AnalyzeError> errors, String clazz, String attribute, Table constraintTable, Column fkColumn,
			Table pkTable, Column pkColumn) {
		// Each missing input is logged at INFO and the method returns without adding an error, so
		// an incomplete model never produces a MISSING_CONSTRAINT report.
		if (constraintTable == null) {
			LOG.log(LogLevel.INFO, "Cannot check ConstraintRule on " + attribute + " in class " + clazz + " because referenced table is missing. See Issue Report");
			return;
		}
		if (pkTable == null) {
			LOG.log(LogLevel.INFO, "Cannot check ConstraintRule on " + attribute + " in class " + clazz + " because primary key table is missing. See Issue Report");
			return;
		}
		if (pkColumn == null) {
			LOG.log(LogLevel.INFO, "Cannot check ConstraintRule on " + attribute + " in class " + clazz + " because primary key column is missing. See Issue Report");
			return;
		}
		if (fkColumn == null) {
			LOG.log(LogLevel.INFO, "Cannot check ConstraintRule on " + attribute + " in class " + clazz + " because foreign key column is missing. See Issue Report");
			return;
		}
		
		// A constraint matches only if fkColumn is flagged as a foreign key and the constraint's
		// column, primary key column and primary key table all agree. If fkColumn is not flagged,
		// nothing can match, and the error is added.
		for (Constraint con : constraintTable.getConstraints()) {
			if (fkColumn.isForeignKey() 
					&& pkColumn.getName().equals(con.getPrimaryKeyColumn())
					&& con.getColumn().equals(fkColumn.getName()) 
					&& con.getPrimaryKeyTable().equals(pkTable.getQualifiedName())) {
				return;
			}
		}

		// Insertion order follows the placeholders: the class fills {0} and the constraint table
		// fills {1}.
		Map<Object, String> map = new LinkedHashMap<>();
		map.put(clazz, "jp");
		map.put(constraintTable.getQualifiedName(), "db");
		errors.add(new AnalyzeError(ErrorType.MISSING_CONSTRAINT, "Attribute " + attribute
				+ " in class {0} has a relation to another entity but a foreign key constraint on column "
				+ fkColumn.getName() + " in table {1} is missing", map));
	}

	private Column findColumn(JpaClass cl, String name) {
		// Column names match case-insensitively, so "ID" finds a JpaColumn named "id". If this
		// class has no match, the search repeats up the superclass chain, which finds inherited
		// columns. The result is null when no class in the chain has the name.
		for (JpaClassAttribute attr : cl.getAttributes().values()) {
			if (attr.getJpaColumn() != null && attr.getJpaColumn().getName().equalsIgnoreCase(name)) {
				return attr.getJpaColumn().getColumn();
			}
		}
		if (cl.getSuperClass() != null) {
			return findColumn(cl.getSuperClass(), name);
		}
		return null;
	}
}
