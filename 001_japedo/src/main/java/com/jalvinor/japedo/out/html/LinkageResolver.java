/*
 * Links a database column to the JPA entity attributes that map it, for the HTML output. The
 * public method gathers matches into a map keyed by entity. It searches the table's associated
 * entities first and then its own entities, calling the private walker on each. The walker climbs
 * the superclass chain and tests direct columns, relation join columns, join tables, order
 * columns, secondary tables and, through the third overload, embeddables. The gathered map is then
 * turned into DbLinkModel entries set on the column, with ids built from each class's JPA key and
 * its key().
 */
package com.jalvinor.japedo.out.html;

import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.json.DbLinkModel;
import com.jalvinor.japedo.model.json.DbLinkingModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class LinkageResolver {
	private static final Logger LOG = Logger.getLogger(LinkageResolver.class.getName());

	/**
	 * for a JPA application it tries to find the JPA attributes or association attributes belonging to the given table column
	 * 
	 * @param javaApp the JPA application
	 * @param col the table column to be linked to one or more JPA attributes
	 */
	public static void resolveSingleJCA(JpaApplication javaApp, com.jalvinor.japedo.model.db.Column col) {
		// Without the premium flag the column gets no links at all and nothing is set on it.
		if (!Main.isPremium) {
			return;
		}
		
		// Shared accumulator passed to every walker call. The key is the entity the search started
		// from, not the superclass that declared the attribute, and the value holds the matched
		// attributes in match order.
		Map<JpaClass, List<JpaClassAttribute>> linkedAttributes = new HashMap<>();
		
		for (JpaClass assocEntity : col.getTable().getAssociatedEntities()) {
			resolveSingleJCA(linkedAttributes, col, assocEntity);
		}
		
		for (JpaClass assocEntity : col.getTable().getEntities()) {
			resolveSingleJCA(linkedAttributes, col, assocEntity);
		}
		
		// Fallback when no walker call matched: a column already tied to exactly one class
		// attribute is linked to that attribute under its own class. With zero, two or more
		// attributes, nothing is added.
		if (linkedAttributes.isEmpty() && col.getClassAttributes().size() == 1) {
			addJpaClassAttribute(linkedAttributes, col.getClassAttributes().get(0).getJpaClass(), 
					col.getClassAttributes().get(0));
		}
		
		// An unmatched column keeps its links untouched instead of receiving an empty list.
		if (linkedAttributes.isEmpty()) {
			return;
		}
		
		List<DbLinkModel> list = new ArrayList<>();
		col.setLinks(list);
		
		// HashMap iteration, so the order of link models is not the order in which entities were
		// searched.
		for (Map.Entry<JpaClass, List<JpaClassAttribute>> en : linkedAttributes.entrySet()) {
			DbLinkModel linkModel = new DbLinkModel();
			list.add(linkModel);
			// The id is the JPA key looked up by qualified class name, a dash, then the class's
			// key(); for example, key "k7" and key() 3 give "k7-3".
			linkModel.setId(javaApp.getJpaKeys().get(en.getKey().getQualifiedName()) + "-" + (en.getKey().key()));
			List<DbLinkingModel> linkingList = new ArrayList<>();
			linkModel.setLinks(linkingList);
			for (JpaClassAttribute attr : en.getValue()) {
				DbLinkingModel linkingModel = new DbLinkingModel();
				linkingList.add(linkingModel);
				// A pseudo attribute with this name marks the column as a discriminator; linking
				// still goes on as for any other attribute.
				if (attr.getName().equals("#DiscriminatorColumn")) {
					col.setIsDiscriminatorColumn(1);
				}
				// Attributes of owned classes are linked to the top owning class's id, so the link
				// targets the outermost class.
				if (attr.getJpaClass().getTopOwningJpaClass() != null) {
					linkingModel.setClassId(javaApp.getJpaKeys().get(attr.getJpaClass().getTopOwningJpaClass().getQualifiedName()) 
							+ "-" + (attr.getJpaClass().getTopOwningJpaClass().key()));
				} else {
					linkingModel.setClassId(javaApp.getJpaKeys().get(attr.getJpaClass().getQualifiedName()) + "-" 
							+ (attr.getJpaClass().key()));
				}
				linkingModel.setAttributeId(attr.hashId());
			}
		}
		
	}

	/**
	 * Walks assocEntity and then each superclass, testing every attribute against col and filing
	 * matches under assocEntity. The direct column, mappedBy and join table tests end with
	 * continue, which also skips the embeddable search below. The join, primary key join and order
	 * column tests do not, so one attribute can be added several times.
	 */
	private static void resolveSingleJCA(Map<JpaClass, List<JpaClassAttribute>> linkedAttributes, Column col, JpaClass assocEntity) {
		for (JpaClass entity = assocEntity; entity != null; entity = entity.getSuperClass()) {
			for (JpaClassAttribute attr : entity.getAttributes().values()) {
				// Matches by column name only, ignoring case; the column's table is not compared
				// here.
				if (attr.getJpaColumn() != null && attr.getJpaColumn().getName().equalsIgnoreCase(col.getName())) {
					addJpaClassAttribute(linkedAttributes, assocEntity, attr);
					continue;
				} else if (attr.getRelation() != null) {
					boolean found;
					
					// Inverse side: the owning attribute named by mappedBy carries the join
					// mapping, so its columns are tested, but the inverse attribute is the one
					// that gets linked.
					if (attr.getRelation().getMappedBy() != null) {
						JpaClassAttribute mappedBy = attr.resolveMappedByAttribute();
						if (mappedBy != null) {
							if (mappedBy.getRelation() != null) {
								found = false;
	
								// Join table columns count only when the join table maps to the
								// column's own table, compared by qualified name.
								if (mappedBy.getRelation().getJoinTable() != null && mappedBy.getRelation().getJoinTable().getDbTable() != null 
										&& mappedBy.getRelation().getJoinTable().getDbTable().getQualifiedName().equals(col.getTable().getQualifiedName())) {
									for (JpaColumn c : mappedBy.getRelation().getJoinTable().getJoinColumns()) {
										if (col.getName().equalsIgnoreCase(c.getName())) {
											found = true;
											break;
										}
									}
									for (JpaColumn c : mappedBy.getRelation().getJoinTable().getInverseJoinColumns()) {
										if (col.getName().equalsIgnoreCase(c.getName())) {
											found = true;
											break;
										}
									}
								}
	
								// The owning side's plain join columns are checked whatever the
								// join table test gave.
								for (JpaColumn c : mappedBy.getRelation().getJoinColumns()) {
									if (col.getName().equalsIgnoreCase(c.getName())) {
										found = true;
										break;
									}
								}
								
								if (found) {
									addJpaClassAttribute(linkedAttributes, assocEntity, attr);
									continue;
								}
							}
						}
					}
					
					if (attr.getRelation().getJoinTable() != null && attr.getRelation().getJoinTable().getDbTable() != null 
							&& attr.getRelation().getJoinTable().getDbTable().getQualifiedName().equals(col.getTable().getQualifiedName())) {
						found = false;
						for (JpaColumn c : attr.getRelation().getJoinTable().getJoinColumns()) {
							if (c.getName().equalsIgnoreCase(col.getName())) {
								found = true;
								break;
							}
						}
						for (JpaColumn c : attr.getRelation().getJoinTable().getInverseJoinColumns()) {
							// Inverse join columns are ignored for attributes that have an
							// embedded class.
							if (attr.getEmbeddedClass() == null && c.getName().equalsIgnoreCase(col.getName())) {
								found = true;
								break;
							}
						}
						for (JpaColumn c : attr.getRelation().getJoinTable().getMapKeyColumns()) {
							if (c.getName().equalsIgnoreCase(col.getName())) {
								found = true;
								break;
							}
						}
						if (found) {
							addJpaClassAttribute(linkedAttributes, assocEntity, attr);
							continue;
						}
					}
					
					for (JpaColumn c : attr.getRelation().getJoinColumns()) {
						// A join column with an explicit table name never matches here; one
						// without a name matches any column.
						if (c.getTableName() == null && (col.getName().equalsIgnoreCase(c.getName()) || c.getName() == null)) {
							addJpaClassAttribute(linkedAttributes, assocEntity, attr);
						}
					}
					for (JpaColumn c : attr.getRelation().getPrimaryKeyJoinColumns()) {
						if (c.getName().equalsIgnoreCase(col.getName())) {
							addJpaClassAttribute(linkedAttributes, assocEntity, attr);
						}
					}
					
					if (attr.getRelation().getOrderColumn() != null && attr.getRelation().getOrderColumn().getName().equalsIgnoreCase(col.getName())) {
						addJpaClassAttribute(linkedAttributes, assocEntity, attr);
					}
				}
				// Also reached for attributes that matched nothing above; it returns null at once
				// when the attribute has no embedded class.
				JpaClassAttribute embed = resolveSingleJCA(col, attr.getEmbeddedClass());
				if (embed != null) {
					addJpaClassAttribute(linkedAttributes, assocEntity, embed);
				}
				
			}

			// This checks the shared map, so once any earlier entity or superclass has produced a
			// match, the secondary table fallback is skipped.
			if (linkedAttributes.isEmpty()) {
				for (JpaTable jpaTable : entity.getSecondaryTables().keySet()) {
					for (JpaColumn jpaColumn : jpaTable.getJoinColumns()) {
						if (jpaColumn.getName().equalsIgnoreCase(col.getName())) {
							for (JpaClassAttribute a : entity.getAttributes().values()) {
								// A secondary table join column named like col links the
								// attributes whose column it references; this name comparison is
								// case-sensitive, unlike the others.
								if (a.getJpaColumn() != null && jpaColumn.getReferencedColumnName().equals(a.getJpaColumn().getName())) {
									addJpaClassAttribute(linkedAttributes, assocEntity, a);
								}
							}
						} 
					}
				}
			}
		}
	}
	
	/**
	 * Searches the attributes of an embeddable class, including nested embeddables, for one mapped to the given column.
	 * 
	 * @param col the table column
	 * @param embed the embeddable class, may be null
	 * @return the matching attribute or null
	 */
	private static JpaClassAttribute resolveSingleJCA(Column col, JpaClass embed) {
		if (embed == null) {
			return null;
		}
		JpaClassAttribute inner;
		// Returns the first match in attribute iteration order, so at most one attribute per
		// embeddable, nested ones included, reaches the caller.
		for (JpaClassAttribute embedattr : embed.getAttributes().values()) {
			if (embedattr.getJpaColumn() != null) {
				if (embedattr.getJpaColumn().getName().equalsIgnoreCase(col.getName())) {
					// equalsIgnoreCase returns false for a null table name, which sends such
					// columns to the next branch.
					if (col.getTable().getQualifiedName().equalsIgnoreCase(embedattr.getJpaColumn().getTableName())) {
						return embedattr;
					} else if (embedattr.getJpaColumn().getTableName() == null) {
						if (col.getTable().getQualifiedName().equalsIgnoreCase(embedattr.getJpaClass().getTableName())) {
							return embedattr;
						} else if (embedattr.getJpaClass().getTopOwningJpaClass().getInheritanceType() == InheritanceType.TABLE_PER_CLASS) {
							return embedattr;
						}
					}
				}
			}
			if (embedattr.getRelation() != null) {
				if (embedattr.getRelation().getJoinTable() != null) {
					JpaTable embedTable = embedattr.getRelation().getJoinTable();
					// Unlike the entity walker, this compares the join table's declared name, not
					// its database table.
					if (embedTable.getName().equalsIgnoreCase(col.getTable().getQualifiedName())) {
						for (JpaColumn c : embedTable.getJoinColumns()) {
							if (c.getName().equalsIgnoreCase(col.getName())) {
								return embedattr;
							}
						}						
						for (JpaColumn c : embedTable.getInverseJoinColumns()) {
							if (c.getName().equalsIgnoreCase(col.getName())) {
								return embedattr;
							}
						}
					}
				}
				if (embedattr.getRelation().getJoinColumns() != null) {
					for (JpaColumn c : embedattr.getRelation().getJoinColumns()) {
						if (c.getName().equalsIgnoreCase(col.getName())) {
							return embedattr;
						}
					}
				}
			}
			// Depth-first: a nested embeddable is fully searched before the next attribute of this
			// one.
			inner = resolveSingleJCA(col, embedattr.getEmbeddedClass());
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/**
	 * Gets or creates the entity's list and appends to it. There is no duplicate check, so an
	 * attribute matched twice is listed twice.
	 */
	private static void addJpaClassAttribute(Map<JpaClass, List<JpaClassAttribute>> linkedAttributes, JpaClass assocEntity, JpaClassAttribute attr) {
		List<JpaClassAttribute> attrList = linkedAttributes.get(assocEntity);
		if (attrList == null) {
			attrList = new ArrayList<>();
			linkedAttributes.put(assocEntity, attrList);
		}
		attrList.add(attr);
	}
	


}
