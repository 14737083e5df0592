/*
 * Holds the mapping data of one persistent field or property of a JPA class. In combine, it links
 * that data to the database model: columns and join tables are looked up by name in the
 * application's database, each Column found records this attribute among its class attributes, and
 * each failed lookup adds an AnalyzeError to the application. The owning JpaClass must be set
 * before combine, key or hashId is called, because each of them reads the owner's names.
 * completeWith merges a second description of the same attribute into this one.
 * resolveMappedByAttribute follows a mappedBy path into the target class to reach the attribute on
 * the other side of a relation.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Table;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

/**
 * class attribute (persistent member) of a JPA Entity or Embeddable. A class attribute can be defined
 * - in a field
 * - in a property (getter) 
 * - as overwritten property from a supertype
 * - as overwritten property from an included embeddable
 */
public class JpaClassAttribute implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(JpaClassAttribute.class.getName());

    private String name;

    /**
     * Owner of the attribute. Its table and names feed every lookup and error message, and Jackson
     * leaves it out of the JSON output.
     */
    @JsonIgnore
    private JpaClass jpaClass;

    private String type;

    private String resolvedType;

    /**
     * Set when the attribute holds an embeddable. Then combine reports no missing column for an
     * attribute without its own column, and a dotted mappedBy path can continue into this class.
     */
    @JsonIgnore
    private JpaClass embeddedClass;

    /**
     * Empty by default, so hashId for an attribute without it hashes only the qualified class name
     * plus the attribute name, and not the text null.
     */
    private String ownerClassAttributename = "";

    /**
     * Column definition used by combine when there is no relation. combine stores the matching
     * database Column in it.
     */
    private JpaColumn jpaColumn;

    private String description;

    private boolean isId = false;

    /**
     * The default CODE counts as not set in completeWith, which replaces it with the other
     * attribute's value. An explicitly chosen CODE is replaced the same way.
     */
    private IdGenerationType idGenerationType = IdGenerationType.CODE;

    private String idGeneratorName;

    private EnumType enumType;

    private TemporalType temporalType;

    private boolean isVersionAttribute = false;

    /**
     * only in case of enumerations if enum values can be determined from enum
     * class.
     */
    private Set<String> enumValues = new HashSet<>();

    /**
     * When set, combine resolves its join columns, join table and map key column, and ignores
     * jpaColumn.
     */
    private Relation relation;

    private AccessType accessType;

    private List<JpaForeignKey> foreignKeys = new ArrayList<>();

    private List<JpaOverride> overrides = new ArrayList<>();

    private List<String> annotations = new ArrayList<>();

    /**
     * Left out of JSON output. clone copies it together with the other plain fields.
     */
    @JsonIgnore
    private boolean converted = false;

    public JpaClassAttribute() {
        super();
    }

    public JpaClassAttribute(JpaClass clazz, String name) {
        super();
        jpaClass = clazz;
        this.name = name;
    }

    /**
     * resolve association to the database
     */
    public void combine(JpaApplication app) {
        // The kind of relation mapping is chosen in a fixed order: join columns, else primary key
        // join columns, else join table. Only the first kind present is resolved. The map key
        // column is handled for every relation afterwards.
        if (relation != null) {
            if (!relation.getJoinColumns().isEmpty()) {
                // The owner's table is used for each join column that names no table of its own.
                combineJoinColumns(app, jpaClass.getDbTable(), relation.getJoinColumns());
            } else if (!relation.getPrimaryKeyJoinColumns().isEmpty()) {
                combineJoinColumns(app, jpaClass.getDbTable(), relation.getPrimaryKeyJoinColumns());
            } else if (relation.getJoinTable() != null) {
                combineJoinTable(app);
            } else {
                LOG.log(LogLevel.DEBUG, "skip relation " + name);
            }
            combineMapKeyColumn(app);
        } else {
            // A missing column definition is an error only for attributes that are not embedded.
            // An embedded attribute is skipped here.
            if (jpaColumn == null) {
                if (embeddedClass == null) {
                    // A LinkedHashMap keeps the values in placeholder order: the table name tagged
                    // db for {0}, then the class name tagged jp for {1}. The AnalyzeError gets the
                    // raw pattern plus this map, while only the log line gets the formatted text.
                    Map<Object, String> map = new LinkedHashMap<Object, String>();
                    map.put(jpaClass.getTableName(), "db");
                    map.put(jpaClass.getQualifiedName(), "jp");
                    String err = "Missing column definition in table [{0}] for attribute {1}.[" + name + "]";
                    LOG.log(LogLevel.DEBUG,
                            MessageFormat.format(err, jpaClass.getTableName(), jpaClass.getQualifiedName()));
                    app.addError(new AnalyzeError(ErrorType.MISSING_COLUMN, err, map));
                }
            } else {
                // The column is looked up in the owner's table, unless it names its own table. In
                // that case the named table is searched in the whole database.
                Table table = jpaClass.getDbTable();
                if (jpaColumn.getTableName() != null) {
                    table = app.getDatabase().find(jpaColumn.getTableName());
                }

                if (table == null) {
                    // A question mark stands in the message when no table name was given, which
                    // means the owner's own table was missing.
                    String tableName = jpaColumn.getTableName() == null ? "?" : jpaColumn.getTableName();
                    String err = "Missing table [" + tableName + "] for entity {0}";
                    LOG.log(LogLevel.DEBUG, MessageFormat.format(err, jpaClass.getQualifiedName()));
                    app.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(jpaClass.getQualifiedName(), "jp")));
                } else {
                    Column column = table.findColumn(jpaColumn.getName());
                    // The result is stored even when it is null, so a column that is not found
                    // overwrites any earlier link with null.
                    jpaColumn.setColumn(column);
                    if (column == null) {
                        Map<Object, String> map = new LinkedHashMap<Object, String>();
                        map.put(jpaClass.getQualifiedName(), "jp");
                        map.put(table.getQualifiedName(), "db");
                        String err = "Missing column [" + jpaColumn.getName() + "] for attribute {0}.[" + name
                                + "] in table [{1}]";
                        LOG.log(LogLevel.DEBUG,
                                MessageFormat.format(err, jpaClass.getQualifiedName(), table.getQualifiedName()));
                        app.addError(new AnalyzeError(ErrorType.MISSING_COLUMN, err, map));
                    } else {
                        LOG.log(LogLevel.DEBUG, "attribute " + jpaClass.getName() + "." + name + " --> "
                                + column.getTable().getQualifiedName() + "." + column.getName());
                        // Back link from the database column to this attribute.
                        column.getClassAttributes().add(this);
                    }
                }
            }
        }
    }

    private void combineMapKeyColumn(JpaApplication app) {
        // Unlike a plain column, the map key column's table is always looked up by the column's
        // own table name and never taken from the owner.
        if (relation.getMapKeyColumn() != null) {
            Table table = app.getDatabase().find(relation.getMapKeyColumn().getTableName());
            if (table == null) {
                String tableName = relation.getMapKeyColumn().getTableName() == null ? "?"
                        : relation.getMapKeyColumn().getTableName();
                String err = "Missing table [" + tableName + "] for entity {0}";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, jpaClass.getQualifiedName()));
                app.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(jpaClass.getQualifiedName(), "jp")));
            } else {
                Column column = table.findColumn(relation.getMapKeyColumn().getName());
                if (column == null) {
                    Map<Object, String> map = new LinkedHashMap<Object, String>();
                    map.put(jpaClass.getQualifiedName(), "jp");
                    map.put(table.getQualifiedName(), "db");
                    String err = "Missing map key column [" + relation.getMapKeyColumn().getName()
                            + "] for attribute {0}.[" + name + "] in table [{1}]";
                    LOG.log(LogLevel.DEBUG,
                            MessageFormat.format(err, jpaClass.getQualifiedName(), table.getQualifiedName()));
                    app.addError(new AnalyzeError(ErrorType.MISSING_COLUMN, err, map));
                } else {
                    // Only the database column records the attribute here. The map key JpaColumn
                    // itself gets no Column link.
                    column.getClassAttributes().add(this);
                }
            }
        }
    }

    private void combineJoinTable(JpaApplication app) {
        LOG.log(LogLevel.DEBUG, "relation with join table for attribute " + name);
        // When the owner has a top owning class, that class stands for it in messages and among
        // the join table's associated entities. Otherwise the owner itself is used.
        JpaClass jc = jpaClass.getTopOwningJpaClass() == null ? jpaClass : jpaClass.getTopOwningJpaClass();
        Table table = app.getDatabase().find(relation.getJoinTable().getName());
        if (table == null) {
            String err = "Missing association table [" + relation.getJoinTable().getName() + "] for attribute {0}.["
                    + name + "]";
            LOG.log(LogLevel.WARN, MessageFormat.format(err, jc.getQualifiedName()));
            app.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(jc.getQualifiedName(), "jp")));
        } else {
            LOG.log(LogLevel.DEBUG, "(" + name + ") association " + jc.getQualifiedName() + " --> " + table.getQualifiedName());
            // The join table is linked first and both ends are recorded as associated entities.
            // Only then are its join columns and inverse join columns resolved against it.
            relation.getJoinTable().setDbTable(table);
            table.getAssociatedEntities().add(jc);
            JpaClass targetClass = relation.getTargetTypeClass();
            // The target class can be unresolved. In that case only the owning side is recorded.
            if (targetClass != null) {
                LOG.log(LogLevel.DEBUG,
                        "(" + name + ") association " + targetClass.getQualifiedName() + " --> " + table.getQualifiedName());
                table.getAssociatedEntities().add(targetClass);
            }
            // Both lists start from the join table. A column that names its own table switches the
            // lookup to that table.
            combineJoinColumns(app, table, relation.getJoinTable().getJoinColumns());
            combineJoinColumns(app, table, relation.getJoinTable().getInverseJoinColumns());
        }
    }

    private void combineJoinColumns(JpaApplication app, Table table, List<JpaColumn> joinColumns) {
        // table may be null on entry. That fails only when a column without its own table name is
        // reached before any other table has been found.
        LOG.log(LogLevel.DEBUG, "relation with join column for attribute " + name + " in table "
                + (table == null ? "?" : table.getQualifiedName()));
        for (JpaColumn jc : joinColumns) {
            // A table found for one column stays in use for the following columns that name no
            // table. For example, with columns [A in T2, B], both A and B are looked up in T2.
            if (jc.getTableName() != null) {
                table = app.getDatabase().find(jc.getTableName());
            }
            if (table == null) {
                String tableName = jc.getTableName() == null ? "?" : jc.getTableName();
                String err = "Missing or unknown association table [" + tableName + "] for attribute {0}.[" + name + "]";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, jpaClass.getQualifiedName()));
                app.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(jpaClass.getQualifiedName(), "jp")));
                // Returns at the first missing table, so the remaining columns in the list are
                // neither checked nor linked.
                return;
            }

            Column column = table.findColumn(jc.getName());
            // The Column found, or null, is stored on the JpaColumn before the check, as in
            // combine.
            jc.setColumn(column);
            if (column == null) {
                Map<Object, String> map = new LinkedHashMap<Object, String>();
                map.put(jpaClass.getQualifiedName(), "jp");
                map.put(table.getQualifiedName(), "db");
                String err = "Missing column [" + jc.getName() + "] for attribute {0}.[" + name + "] in table [{1}]";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, jpaClass.getQualifiedName(), table.getQualifiedName()));
                app.addError(new AnalyzeError(ErrorType.MISSING_COLUMN, err, map));
                // Same early return: with columns [A, B] and A missing, B keeps whatever Column
                // link it had and gets no back link.
                return;
            } else {
                LOG.log(LogLevel.DEBUG, "attribute " + jpaClass.getName() + "." + name + " --> "
                        + column.getTable().getQualifiedName() + "." + column.getName());
                column.getClassAttributes().add(this);
            }
        }
    }

    /**
     * resolve mapped entity and mapped attribute for attributes with a relation
     * with mappedBy definition
     */
    public JpaClassAttribute resolveMappedByAttribute() {
        // Returns null when there is no mappedBy relation, when the target class is unknown
        // (recorded as UNKNOWN_ENTITY), or when the path cannot be followed.
        if (relation != null && relation.getMappedBy() != null) {
            JpaClass target = relation.getTargetTypeClass();
            if (target == null) {
                String err = "Target entity " + relation.getTargetType() + " of relation attribute [" + name
                        + "] not found";
                LOG.log(LogLevel.DEBUG, err);
                // This error goes to the owner's application. The errors raised while following
                // the path go to the target class's application.
                jpaClass.getApplication().addError(new AnalyzeError(ErrorType.UNKNOWN_ENTITY, err));
                return null;
            } else {
                return resolveMappedByAttribute(relation.getMappedBy(), target);
            }
        } else {
            return null;
        }
    }

    /**
     * Follows a dotted mappedBy path one segment per call. For "address.owner" it looks up address
     * in the target's attributes, requires that attribute to be embedded, and recurses with
     * "owner" on its embedded class. A segment without a dot is a plain lookup in the target's
     * attributes.
     */
    private JpaClassAttribute resolveMappedByAttribute(String attributeRef, JpaClass target) {
        int index = attributeRef.indexOf(".");
        if (index < 0) {
            return target.getAttributes().get(attributeRef);
        } else {
            String firstAttr = attributeRef.substring(0, index);
            String rest = attributeRef.substring(index + 1);
            JpaClassAttribute jca = target.getAttributes().get(firstAttr);
            if (jca == null) {
                String err = "Failed to find mappedBy field/property [" + firstAttr
                        + "] resolved from attribute annotation [" + attributeRef + "] in target class {0}";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, target.getQualifiedName()));
                target.getApplication().addError(new AnalyzeError(ErrorType.UNKNOWN_ATTRIBUTE, err, Map.of(target.getQualifiedName(), "jp")));
                return null;
            }
            // Every segment before the last must hold an embeddable, because only an embeddable
            // provides a class in which to continue the path.
            if (jca.getEmbeddedClass() == null) {
                String err = "Failed to find Embeddable class of attribute [" + firstAttr
                        + "] resolved from attribute annotation [" + attributeRef + "] in target class {0}";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, target.getQualifiedName()));
                target.getApplication().addError(new AnalyzeError(ErrorType.UNKNOWN_EMBEDDABLE, err, Map.of(target.getQualifiedName(), "jp")));
                return null;
            }
            return resolveMappedByAttribute(rest, jca.getEmbeddedClass());
        }
    }

    /**
     * @return the attribute name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public JpaClass getJpaClass() {
        return jpaClass;
    }

    public void setJpaClass(JpaClass entity) {
        this.jpaClass = entity;
    }

    /**
     * returns name and type of the class attribute.
     */
    @Override
    public String toString() {
        // Produces for example [id: Long]. A missing name or type prints as null.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(name);
        builder.append(": ");
        builder.append(type);
        builder.append("]");
        return builder.toString();
    }

    /**
     * @return the accessType
     */
    public AccessType getAccessType() {
        return accessType;
    }

    /**
     * @param accessType the accessType to set
     */
    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public boolean isId() {
        return isId;
    }

    public void setId(boolean isId) {
        this.isId = isId;
    }

    public EnumType getEnumType() {
        return enumType;
    }

    public void setEnumType(EnumType enumType) {
        this.enumType = enumType;
    }

    public IdGenerationType getIdGenerationType() {
        return idGenerationType;
    }

    public void setIdGenerationType(IdGenerationType idGenerationType) {
        this.idGenerationType = idGenerationType;
    }

    public TemporalType getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(TemporalType temporalType) {
        this.temporalType = temporalType;
    }

    /**
     * @return indicates that the attribute is a Version Attribute of an
     *         optimistic locking attribute
     */
    public boolean isVersionAttribute() {
        return isVersionAttribute;
    }

    public void setVersionAttribute(boolean isVersionAttribute) {
        this.isVersionAttribute = isVersionAttribute;
    }

    /**
     * @return the enumValues
     */
    public Set<String> getEnumValues() {
        return enumValues;
    }

    /**
     * @param enumValues the enumValues to set
     */
    public void setEnumValues(Set<String> enumValues) {
        this.enumValues = enumValues;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone copies every field shallowly. The owner and embedded class links are
            // then dropped, enumValues and overrides get empty collections, and relation and
            // jpaColumn are replaced by their own clones. annotations and foreignKeys still refer
            // to the same lists as in the original.
            JpaClassAttribute cloned = (JpaClassAttribute) super.clone();
            cloned.setJpaClass(null);
            cloned.setEmbeddedClass(null);
            cloned.setEnumValues(new HashSet<String>());
            cloned.setOverrides(new ArrayList<>());
            if (relation != null) {
                cloned.relation = (Relation) relation.clone();
            }
            if (jpaColumn != null) {
                cloned.jpaColumn = (JpaColumn) jpaColumn.clone();
            }
            return cloned;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone does not throw here. The branch
            // still logs the exception and wraps it as unchecked.
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
            throw new JapedoRuntimeException(e);
        }
    }

    /**
     * @return the relation
     */
    public Relation getRelation() {
        return relation;
    }

    public Relation getRelation(boolean create) {
        if (relation == null) {
            relation = new Relation();
        }
        return relation;
    }

    /**
     * @param relation the relation to set
     */
    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    /**
     * @return the embeddedClass
     */
    public JpaClass getEmbeddedClass() {
        return embeddedClass;
    }

    /**
     * @param embeddedClass the embeddedClass to set
     */
    public void setEmbeddedClass(JpaClass embeddedClass) {
        this.embeddedClass = embeddedClass;
    }

    /**
     * @return the overrides
     */
    public List<JpaOverride> getOverrides() {
        return overrides;
    }

    /**
     * @param overrides the overrides to set
     */
    public void setOverrides(List<JpaOverride> overrides) {
        this.overrides = overrides;
    }

    public JpaColumn getJpaColumn() {
        return jpaColumn;
    }

    public JpaColumn getJpaColumn(boolean create) {
        // Creates an empty column on demand only when create is true. With false it behaves like
        // getJpaColumn().
        if (jpaColumn == null && create) {
            jpaColumn = new JpaColumn();
        }
        return jpaColumn;
    }

    /**
     * @param jpaColumn the jpaColumn to set
     */
    public void setJpaColumn(JpaColumn jpaColumn) {
        this.jpaColumn = jpaColumn;
    }

    /**
     * @return the annotations
     */
    public List<String> getAnnotations() {
        return annotations;
    }

    public String key() {
        // Absent parts are hashed as the text null. The key is the decimal string of Objects.hash,
        // so equal mappings give equal keys, but different mappings can collide. jpaClass must be
        // set, which a fresh clone does not satisfy.
        String col = jpaColumn == null ? "null" : jpaColumn.key();
        String rel = relation == null ? "null" : relation.key();

        return String.valueOf(Objects.hash(rel, jpaClass.getQualifiedName(), col, name));
    }

    public void completeWith(final JpaClassAttribute jcAttr, boolean completeFromOrm) {
        // With completeFromOrm false, each field that is still unset here is filled from jcAttr,
        // and annotations are replaced by a copy of jcAttr's list. With true, only description,
        // type and relation are taken over.
        if (!completeFromOrm) {
            annotations = new ArrayList<>(jcAttr.getAnnotations());
        }
        // Copied unconditionally in both modes, so a null description in jcAttr clears this one.
        description = jcAttr.getDescription();
        if (enumType == null && !completeFromOrm) {
            enumType = jcAttr.getEnumType();
        }
        if (idGenerationType == IdGenerationType.CODE && !completeFromOrm) {
            idGenerationType = jcAttr.getIdGenerationType();
        }
        // These flags can only be switched on: false takes jcAttr's value, true stays true.
        if (!isId && !completeFromOrm) {
            isId = jcAttr.isId();
        }
        if (!isVersionAttribute && !completeFromOrm) {
            isVersionAttribute = jcAttr.isVersionAttribute();
        }

        if (jcAttr.getJpaColumn() != null && !completeFromOrm) {
            // A column is created when missing so that jcAttr's values can be merged in.
            // JpaColumn.completeWith fills only fields that are still null.
            if (jpaColumn == null) {
                jpaColumn = new JpaColumn();
            }
            jpaColumn.completeWith(jcAttr.getJpaColumn());
        }

        if (!completeFromOrm) {
            JpaOverride.completeWith(overrides, jcAttr.getOverrides());
        }

        if (temporalType == null && !completeFromOrm) {
            temporalType = jcAttr.getTemporalType();
        }
        // type is filled from jcAttr in both modes, but only while it is null.
        if (type == null) {
            type = jcAttr.getType();
        }
        if (jcAttr.getRelation() != null) {
            // getRelation(true) supplies a relation when this attribute has none, and jcAttr's
            // relation is merged into it.
            getRelation(true).completeWith(jcAttr.getRelation(), completeFromOrm);
        }
    }

    public String hashId() {
        // Hashes the owner attribute name, the qualified class name and the attribute name joined
        // together. A negative hash such as -12345 becomes x12345, so the id contains no minus
        // sign. jpaClass must be set.
        String id = String.valueOf((ownerClassAttributename + jpaClass.getQualifiedName() + name).hashCode());
        return id.replaceAll("-", "x");
    }

    /**
     * @return the ownerClassAttributename
     */
    public String getOwnerClassAttributename() {
        return ownerClassAttributename;
    }

    /**
     * @param ownerClassAttributename the ownerClassAttributename to set
     */
    public void setOwnerClassAttributename(String ownerClassAttributename) {
        this.ownerClassAttributename = ownerClassAttributename;
    }

    /**
     * @return the resolvedType
     */
    public String getResolvedType() {
        return resolvedType;
    }

    /**
     * @param resolvedType the resolvedType to set
     */
    public void setResolvedType(String resolvedType) {
        this.resolvedType = resolvedType;
    }

    /**
     * @return the foreignKeys
     */
    public List<JpaForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    /**
     * @param foreignKeys the foreignKeys to set
     */
    public void setForeignKeys(List<JpaForeignKey> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    /**
     * @return the idGeneratorName
     */
    public String getIdGeneratorName() {
        return idGeneratorName;
    }

    /**
     * @param idGeneratorName the idGeneratorName to set
     */
    public void setIdGeneratorName(String idGeneratorName) {
        this.idGeneratorName = idGeneratorName;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

}
