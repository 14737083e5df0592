/*
 * Fills in missing table, column and join names of a collected JPA model, changing the model in
 * place. setDefaults walks every entity: columnNames climbs the superclass chain and descends into
 * embedded classes, handing each attribute to columnName. Relation attributes go to
 * defaultRelation, which completes join columns or join tables and delegates element collections
 * to joinTableElementCollection and columnNameElementCollection. defaultName builds each name from
 * entity, target and attribute names, resolving targets through searchEntity. One override map is
 * shared along each entity's walk, and an override already in it is never replaced, so overrides
 * met first win.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaOverride;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;
import com.jalvinor.japedo.model.jpa.RelationType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * This class sets the default table names and column names of the collected database tables.
 */
public class DefaultsSetter {
	
	private static final Logger LOG = Logger.getLogger(DefaultsSetter.class.getName());
	
	/**
	 * Model that is both changed in place and used to collect analysis errors.
	 */
	private JpaApplication application;
	
	public DefaultsSetter(JpaApplication app) {
		this.application = app;
	}
	
	public void setDefaults() {
        LOG.info("--- set defaults ---");
		
		for (List<JpaClass> li : application.getEntities().values()) {
			for (JpaClass c : li) {
				// create overrides list, in the order of the extension of the hierarchy 
				Map<String, JpaOverride> overrides = new HashMap<>();
				// Keyed by override name; a later override in the entity's own list with the same
				// name replaces an earlier one.
				c.getOverrides().stream().forEach(o -> overrides.put(o.getName(), o));
				// The entity is passed twice: once as the owner whose names are used for defaults,
				// once as the class whose attributes are read; an empty prefix and round 1 mark
				// top-level attributes.
				columnNames(c, c, overrides, "", 1);
				
				// Runs after the attribute walk, so id columns named there can serve as referenced
				// columns of secondary table join columns.
				defaultSecondaryTableColumns(c);
			}
		}
	}
	
	
	/**
	 * Recurses up the superclass chain until a class has no superclass, sharing one override map
	 * along the way.
	 */
	private void columnNames(JpaClass entity, JpaClass c, Map<String, JpaOverride> overrides, String prefix, int round) {
		for (JpaClassAttribute a : c.getAttributes().values()) {
			LOG.log(LogLevel.DEBUG, "resolve column names for " + c.getName() + "." + a.getName());
			columnName(entity, a, overrides, prefix, round);
		}
		if (c.getSuperClass() != null) {
			// Superclass overrides are added only if absent, so an override declared lower in the
			// hierarchy keeps priority.
			c.getSuperClass().getOverrides().stream().forEach(o -> {
				if (!overrides.containsKey(o.getName())) {
					overrides.put(o.getName(), o);
				}
			});
			// Attributes of an entity superclass are named after that superclass; other
			// superclasses keep the current owning entity.
			if (c.getSuperClass().getPersistentType() == PersistentType.ENTITY) {
				entity = c.getSuperClass();
			}
			columnNames(entity, c.getSuperClass(), overrides, prefix, round);
		}
	}

	
	/**
	 * round counts embedding depth, starting at 1 for the entity's own attributes and rising by
	 * one for each embedded class entered.
	 */
	private void columnName(JpaClass entity, JpaClassAttribute a, Map<String, JpaOverride> overrides, String prefix, int round) {
		// At round 1 the prefix stays empty; an embedded attribute reached at round 2 or deeper,
		// e.g. geo, extends the prefix to "geo." so override names such as "geo.x" match.
		if (round >= 2 && a.getEmbeddedClass() != null) {
			// embedded class in entity
			prefix = prefix + a.getName() + ".";
		}
		a.getOverrides().stream().forEach(o -> {
			if (!overrides.containsKey(o.getName())) {
				overrides.put(o.getName(), o);
			}
		});

		// A relation is checked first, so an attribute with both a relation and an embedded class
		// is handled as an element collection of embeddables.
		if (a.getRelation() != null) {
			defaultRelation(entity, a, overrides, prefix);

			if (a.getEmbeddedClass() != null) {
				// embedded within element-collection
				round++;
				for (JpaClassAttribute embedA : a.getEmbeddedClass().getAttributes().values()) {
					columnNameElementCollection(entity, embedA, a.getRelation(), overrides, prefix, round);
				}
			}
		}
		else if (a.getEmbeddedClass() != null) {
			round++;
			columnNames(entity, a.getEmbeddedClass(), overrides, prefix, round);
		}
		else {
			// columns of simple attribute type
			if (a.getJpaColumn() == null || a.getJpaColumn().getName() == null) {
				// An explicit column name is kept; otherwise the column takes the attribute name,
				// e.g. attribute price gets column price.
				a.getJpaColumn(true).setName(a.getName());
			}
		}
	}
	
	/**
	 * Sets the inverse join column names for element collection attributes
	 * @param entity
	 * @param a
	 * @param r
	 * @param overrides
	 * @param prefix
	 * @param round
	 */
	private void columnNameElementCollection(JpaClass entity, JpaClassAttribute a, Relation r, Map<String, JpaOverride> overrides, String prefix, int round) {

		// for element-collection
		if (a.getRelation() != null) {
			// A relation nested in an embeddable is defaulted like any relation, then its join
			// columns are moved to the collection table and become inverse join columns there.
			columnName(entity, a, overrides, prefix, round);
			// join columns of a have tableName of embeddable class. Change that to given tablename
			a.getRelation().getJoinColumns().stream().forEach(j -> j.setTableName(r.getJoinTable().getName()));
			r.getJoinTable().getInverseJoinColumns().addAll(a.getRelation().getJoinColumns());
			return;
		}

		if (round >= 2 && a.getEmbeddedClass() != null) {
			// embedded class in entity
			prefix = prefix + a.getName() + ".";
		}
		a.getOverrides().stream().forEach(o -> {
			if (!overrides.containsKey(o.getName())) {
				overrides.put(o.getName(), o);
			}
		});

		JpaColumn col;
		// Column lookup order: an override under the prefixed name, then the attribute's own
		// column, then a new column named after the attribute.
		if (overrides.containsKey(prefix + a.getName())) {
			col = overrides.get(prefix + a.getName()).getColumn();
		}
		else if (a.getJpaColumn() != null) {
			col = a.getJpaColumn();
		}
		else {
			col = new JpaColumn();
			col.setName(a.getName());
		}

		// With an override the override's own column object is added.
		r.getJoinTable().getInverseJoinColumns().add(col);

		// a is a simple attribute or an embeddable class, which may have no column yet
		a.getJpaColumn(true).setTableName(r.getJoinTable().getName());
		a.getJpaColumn().setName(col.getName());
		a.getJpaClass().setTableName(r.getJoinTable().getName());
	}

	
	/**
	 * Sets the default names of jointables and join columns.
	 * @param a attribute with relation and relation object
	 * @param entity entity class of the attribute or owning entity class with respect to overrides
	 * @param overrides all annotated override definitions valid for the attribute
	 * @param prefix 
	 */
	private void defaultRelation(JpaClass entity, JpaClassAttribute a, Map<String, JpaOverride> overrides, String prefix) {
		LOG.log(LogLevel.DEBUG, "defaultRelation for " + entity.getName() + "." + a.getName());
		// Name under which an override for this relation is looked up, e.g. prefix "geo." and
		// attribute city give "geo.city".
		String ovName = prefix + a.getName();
		Relation r = a.getRelation();
		
		// An order column without a name gets attribute plus _ORDER, e.g. items gives items_ORDER.
		if (r.getOrderColumn() != null && r.getOrderColumn().getName() == null) {
			r.getOrderColumn().setName(defaultName(entity, a, "(OrderColumn) "));
		}
		
		if (r.getJoinTable() == null) {
			// An override replaces the whole join column list; element collections are excluded
			// from this step.
			if (overrides.containsKey(ovName) && r.getRelationType() != RelationType.LIST_ELEMENTCOLLECTION &&
					r.getRelationType() != RelationType.MAP_ELEMENTCOLLECTION) {
				r.setJoinColumns(overrides.get(ovName).getJoinColumns());
			}
			// Defaults are created only when no join columns exist and this is not the mappedBy
			// side.
			if (r.getJoinColumns().isEmpty() && r.getMappedBy() == null) {
				switch (r.getRelationType()) {
				case MANYTOMANY:
				case ONETOMANY:
					// Join table named ownerTable_targetTable, e.g. ORDERS and ITEM give
					// ORDERS_ITEM; join column named owner_id-attribute, e.g. Order_id.
					JpaTable jt = new JpaTable();
					r.setJoinTable(jt);
					jt.setName(defaultName(entity, a, "(JoinTable) "));
					JpaColumn jc = new JpaColumn();
					jt.getJoinColumns().add(jc);
					jc.setName(defaultName(entity, a, "(PrimaryKey JoinColumn) "));
					// Only the first id attribute is used, so the owning entity must have at least
					// one id attribute.
					jc.setReferencedColumnName(entity.getIdAttributes().get(0).getJpaColumn().getName());
					
					JpaColumn invC = new JpaColumn();
					jt.getInverseJoinColumns().add(invC);
					invC.setName(defaultName(entity, a, "(Inverse JoinColumn) "));
					// The inverse column references the target's first id column only when the
					// target class was resolved.
					if (a.getRelation().getTargetTypeClass() != null) {
						invC.setReferencedColumnName(a.getRelation().getTargetTypeClass().getIdAttributes().get(0).getJpaColumn().getName());
					}
					
					// The map key column is moved from the relation to the join table and cleared
					// on the relation, so only the join table holds it.
					if (r.getMapKeyColumn() != null) {
						if (r.getMapKeyColumn().getName() == null) {
							r.getMapKeyColumn().setName(defaultName(entity, a, "(Map Key) "));
						}
						jt.getMapKeyColumns().add(r.getMapKeyColumn());
						r.setMapKeyColumn(null);
					}
					break;
					
				case LIST_ELEMENTCOLLECTION:
				case MAP_ELEMENTCOLLECTION:
					JpaTable elemJt = new JpaTable();
					r.setJoinTable(elemJt);
					joinTableElementCollection(entity, a, elemJt, overrides);
					break;
					
				case MANYTOONE:
				case ONETOONE:
					// With primary key join columns present no join column is added, and the
					// single-column defaults below are skipped.
					if (r.getPrimaryKeyJoinColumns().isEmpty()) {
						r.getJoinColumns().add(new JpaColumn());
					}
					break;
					
				default:
					break;
				}
			}
			
			// Defaults are applied only to exactly one join column; several columns are left as
			// given and an empty list is skipped.
			if (r.getJoinColumns().size() == 1) {
				if (r.getJoinColumns().get(0).getName() == null) {
					// Named attribute_targetId, e.g. customer and target id id give customer_id;
					// the name stays null if the target is unknown.
					r.getJoinColumns().get(0).setName(defaultName(entity, a, "(Inverse JoinColumn) "));
				}
				if (r.getJoinColumns().get(0).getReferencedColumnName() == null) {
					switch (r.getRelationType()) {
					// For one-to-many the foreign key refers back to the owner's id; all other
					// types refer to the target's id.
					case ONETOMANY:
						r.getJoinColumns().get(0).setReferencedColumnName(entity.getIdAttributes().get(0).getJpaColumn().getName());
						break;

					default:
						if (a.getRelation().getTargetTypeClass() == null) {
							// The message keeps the {0} placeholder; the map passed with the error
							// supplies its value, while the log formats it directly.
							String err = "target entity " + a.getRelation().getTargetType() + " of relation attribute {0}.[" + a.getName() + "] not found";
							LOG.log(LogLevel.DEBUG, MessageFormat.format(err, a.getJpaClass().getQualifiedName()));
							
							application.addError(new AnalyzeError(ErrorType.UNKNOWN_ENTITY, err, Map.of(a.getJpaClass().getQualifiedName(), "jp")));
							// Stops defaulting this attribute; the error is recorded on the
							// application.
							return;
						}
						r.getJoinColumns().get(0).setReferencedColumnName(a.getRelation().getTargetTypeClass().getIdAttributes().get(0).getJpaColumn().getName());
						break;
					}
				}
				
				// A one-to-many join column lives in the target's table, so it takes the target's
				// table name.
				if (r.getJoinColumns().get(0).getTableName() == null && r.getRelationType() == RelationType.ONETOMANY) {
					JpaClass target = r.getTargetTypeClass();
					if (target == null) {
						String err = "target entity " + r.getTargetType() + " of relation attribute {0}.[" + a.getName() + "] not found";
						LOG.log(LogLevel.DEBUG, MessageFormat.format(err, a.getJpaClass().getQualifiedName()));
						application.addError(new AnalyzeError(ErrorType.UNKNOWN_ENTITY, err, Map.of(a.getJpaClass().getQualifiedName(), "jp")));
						return;
					}
					r.getJoinColumns().get(0).setTableName(target.getTableName());
				}
			}
		}
		else {
			switch (r.getRelationType()) {
			case LIST_ELEMENTCOLLECTION:
			case MAP_ELEMENTCOLLECTION:
				joinTableElementCollection(entity, a, r.getJoinTable(), overrides);
				break;

			default:
				// join table
				if (overrides.containsKey(ovName)) {
					// An override replaces the whole join table object, which is then completed
					// below.
					r.setJoinTable(overrides.get(ovName).getJoinTable());
				}
				// Only missing parts are filled; only the first join column and the first inverse
				// join column get defaults.
				if (r.getJoinTable().getName() == null) {
					r.getJoinTable().setName(defaultName(entity, a, "(JoinTable) "));
				}
				if (r.getJoinTable().getJoinColumns().isEmpty()) {
					r.getJoinTable().getJoinColumns().add(new JpaColumn());
				}
				if (r.getJoinTable().getJoinColumns().get(0).getName() == null) {
					r.getJoinTable().getJoinColumns().get(0).setName(defaultName(entity, a, "(PrimaryKey JoinColumn) "));
				}
				if (r.getJoinTable().getJoinColumns().get(0).getReferencedColumnName() == null) {
					r.getJoinTable().getJoinColumns().get(0).setReferencedColumnName(entity.getIdAttributes().get(0).getJpaColumn().getName());
				}
				if (r.getJoinTable().getInverseJoinColumns().isEmpty()) {
					r.getJoinTable().getInverseJoinColumns().add(new JpaColumn());
				}
				if (r.getJoinTable().getInverseJoinColumns().get(0).getName() == null) {
					r.getJoinTable().getInverseJoinColumns().get(0).setName(defaultName(entity, a, "(Inverse JoinColumn) "));
				}
				if (r.getJoinTable().getInverseJoinColumns().get(0).getReferencedColumnName() == null) {
					// Requires a resolved target class with at least one id attribute.
					r.getJoinTable().getInverseJoinColumns().get(0).setReferencedColumnName(r.getTargetTypeClass().getIdAttributes().get(0).getJpaColumn().getName());
				}
				break;
			}
		}
	}

	/**
	 * Sets names for joinTable, join columns and map key columns for element collections.
	 * @param entity Entity of the owning entity. Embedded entity class in case of embedded classes
	 * @param a attribute of the relation
	 * @param jtable join table of the element collection
	 * @param overrides List of valid overrides
	 */
	private void joinTableElementCollection(JpaClass entity, JpaClassAttribute a, JpaTable jtable, Map<String, JpaOverride> overrides) {
		// Default collection table name is ownerTable_attribute, e.g. PERSON and phones give
		// PERSON_phones.
		if (jtable.getName() == null) {
			jtable.setName(defaultName(entity, a, "(ElementCollection JoinTable) "));
		}
		if (jtable.getJoinColumns().isEmpty()) {
			jtable.getJoinColumns().add(new JpaColumn());
		}
		if (jtable.getJoinColumns().get(0).getName() == null) {
			jtable.getJoinColumns().get(0).setName(defaultName(entity, a, "(PrimaryKey JoinColumn) "));
		}
		if (jtable.getJoinColumns().get(0).getReferencedColumnName() == null) {
			// Refers to the name of the owner's first id attribute.
			jtable.getJoinColumns().get(0).setReferencedColumnName(entity.getIdAttributes().get(0).getName());
		}
		// Only for collections of non-embeddable elements: the element column becomes the single
		// inverse join column.
		if (a.getEmbeddedClass() == null && jtable.getInverseJoinColumns().isEmpty()) {
			if (a.getJpaColumn() != null) {
				jtable.getInverseJoinColumns().add(a.getJpaColumn());
				// Cleared on the attribute so the column is held only by the collection table.
				a.setJpaColumn(null);
			}
			else {
				JpaColumn inverseJoinColumn = new JpaColumn();
				// Der Name der inverse join column, wenn von primitive type, ist der Name des Attributs.
				jtable.getInverseJoinColumns().add(inverseJoinColumn);
			}
			if (jtable.getInverseJoinColumns().get(0).getName() == null) {
				jtable.getInverseJoinColumns().get(0).setName(a.getName());
			}
			if (jtable.getInverseJoinColumns().get(0).getReferencedColumnName() == null 
					&& application.getAllJpaClasses().containsKey(a.getRelation().getTargetType())) {
				// Die referenzierte Spalte wird nur gesetzt, wenn der Zieltyp eine bekannte JPA-Klasse ist.
				jtable.getInverseJoinColumns().get(0).setReferencedColumnName(a.getName());
			}
		}
		// An existing map key column is moved to the collection table, as in defaultRelation.
		if (a.getRelation().getMapKeyColumn() != null) {
			jtable.getMapKeyColumns().add(a.getRelation().getMapKeyColumn());
			a.getRelation().setMapKeyColumn(null);
		}
		// A map with a key type gets at least one key column, named attribute_KEY if unnamed, e.g.
		// scores gives scores_KEY.
		if (a.getRelation().getMapKeyType() != null) {
			if (jtable.getMapKeyColumns().size() == 0) {
				jtable.getMapKeyColumns().add(new JpaColumn());
			}
			if (jtable.getMapKeyColumns().get(0).getName() == null) {
				jtable.getMapKeyColumns().get(0).setName(defaultName(entity, a, "(Map Key) "));
			}
		}
	}
	
	
	/**
	 * The type label both chooses the naming rule and starts the log line; p is used only for
	 * logging, and an unknown label returns null.
	 */
	private String defaultName(JpaClass entity, JpaClassAttribute a, String type) {
		String p = "";
		String name = null;
		
		switch (type) {
		case "(ElementCollection JoinTable) ":
			name = entity.getTableName() + "_" + a.getName();
			p = entity.getName();
			break;
			
		case "(PrimaryKey JoinColumn) ":
			name = entity.getName() + "_" + entity.getIdAttributes().get(0).getName();
			p = entity.getName();
			break;
			
		case "(JoinTable) ":
			// Returns null when the target entity cannot be resolved, leaving the caller's name
			// unset.
			JpaClass targetEntity = searchEntity(entity, a.getRelation().getTargetType(), a);
			if (targetEntity == null) {
				return null;
			}
			name = entity.getTableName() + "_" + targetEntity.getTableName();
			p = entity.getName();
			break;
			
		case "(Inverse JoinColumn) ":
			targetEntity = searchEntity(entity, a.getRelation().getTargetType(), a);
			if (targetEntity == null) {
				return null;
			}
			name = a.getName() + "_" + targetEntity.getIdAttributes().get(0).getName();
			// In the log the attribute is qualified with its declaring class when that differs
			// from the entity, e.g. Person.Address.
			p = entity.getName().equals(a.getJpaClass().getName()) ? entity.getName() : 
				entity.getName() + "." + a.getJpaClass().getName();
			break;
			
		case "(OrderColumn) ":
			name = a.getName() + "_ORDER";
			break;
			
		case "(Map Key) ":
			name = a.getName() + "_KEY";
			break;
		}
		
		LOG.log(LogLevel.DEBUG, type + p + "." + a.getName() + " --> " + name);
		return name;
	}
	
	/**
	 * Searches the entity with the given name. If there are several, returns the one sharing a
	 * persistence unit with the given entity, otherwise the first one.
	 * @param entity Owning class or embedded class in case of embeddables
	 * @param name name of jpa class, found on relation target entity
	 * @param attribute relation attribute
	 */
	private JpaClass searchEntity(JpaClass entity, String name, JpaClassAttribute attribute) {
		List<JpaClass> li = application.getEntities().get(name);
		if (li == null) {
			String err = "target entity " + name + " of relation attribute {0}.[" + attribute.getName() + "] not found";
			LOG.log(LogLevel.DEBUG, MessageFormat.format(err, attribute.getJpaClass().getQualifiedName()));
			return null;
		}
		if (li.size() == 1) {
			return li.get(0);
		}
		else {
			for (JpaClass jc : li) {
				for (String pu1 : jc.getPersistenceUnits().keySet()) {
					for (String pu2 : entity.getPersistenceUnits().keySet()) {
						if (pu1.equals(pu2)) {
							return jc;
						}
					}
				}
			}
			
			String list = "";
			// Placeholders start at {3} because indices 0 to 2 are taken by target name, declaring
			// class and entity; two units give "{3}, {4}".
			for (int i = 3; i < (entity.getPersistenceUnits().keySet().size() + 3); i++) {
				list += ", {" + i + "}";
			}
			if (list.length() > 0) {
				// Drops the leading comma and space.
				list = list.substring(2);
			}
			String oneOf = "";
			if (entity.getPersistenceUnits().keySet().size() > 1) {
				oneOf = "one of ";
			}
			// Insertion order gives each key its placeholder index when the keys are turned into
			// an array.
			Map<Object, String> map = new LinkedHashMap<>();
			map.put(name, "jp");
			map.put(attribute.getJpaClass().getQualifiedName(), "jp");
			map.put(entity.getQualifiedName(), "jp");
			for (String s : entity.getPersistenceUnits().keySet()) {
				map.put(s, "pu");
			}
			String err = "no target entity with name {0} of relation attribute {1}.[" + attribute.getName() + "] could be found " +
					"which is in the same persistence unit [" + oneOf + list + "] as persistent class {2}";
			LOG.log(LogLevel.DEBUG, MessageFormat.format(err, map.keySet().toArray()));
			application.addError(new AnalyzeError(ErrorType.NOT_MANAGED, err, map));
			return li.get(0);
		}
	}
	
	
	/**
	 * Without join columns, one join column is made per id attribute, referencing its column; then
	 * a missing referenced column takes the first id column, and a missing name copies the
	 * referenced column, e.g. ID gives ID.
	 */
	private void defaultSecondaryTableColumns(JpaClass entity) {
		for (JpaTable jt : entity.getSecondaryTables().keySet()) {
			if (jt.getJoinColumns().isEmpty()) {
				for (JpaClassAttribute idAttr : entity.getIdAttributes()) {
					JpaColumn col = new JpaColumn();
					jt.getJoinColumns().add(col);
					col.setReferencedColumnName(idAttr.getJpaColumn().getName());
				}
			}
			
			for (JpaColumn col : jt.getJoinColumns()) {
				if (col.getReferencedColumnName() == null) {
					col.setReferencedColumnName(entity.getIdAttributes().get(0).getJpaColumn().getName());
				}
				if (col.getName() == null) {
					col.setName(col.getReferencedColumnName());
				}
			}
		}
	}

	private void xdefaultSecondaryTableColumns(JpaClass entity) {
		LOG.info("SecTab: " + entity.getName());
	
		for (JpaTable jt : entity.getSecondaryTables().keySet()) {
			LOG.info("" + jt.getName());
			if (jt.getJoinColumns().isEmpty()) {
				for (JpaClassAttribute idAttr : entity.getIdAttributes()) {
					JpaColumn col = new JpaColumn();
					jt.getJoinColumns().add(col);
					col.setReferencedColumnName(idAttr.getJpaColumn().getName());
				}
			}
			else {
				LOG.info("empty:" + jt.getJoinColumns().get(0).getName());
			}
			
			for (JpaColumn col : jt.getJoinColumns()) {
				if (col.getName() == null) {
					col.setName(col.getReferencedColumnName());
				}
			}
		}
	}
}
