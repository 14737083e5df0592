/*
 * Models one persistent Java class, such as an entity or mapped superclass, as read from an ORM
 * mapping file and from annotated code, and links it to database tables. Two descriptions of the
 * same class are merged by completeWith. It looks up existing attributes by name, files them into
 * the field and property candidate maps, then empties the attribute map, merges ID attributes and
 * drops names listed as transient. Separately, combine looks up the main and secondary tables in a
 * Database and records an error on the application for each missing one. It registers entities on
 * the found tables and lets attributes combine only when no table was missing. Equality, hashing
 * and ordering all use the qualified name alone, and clone gives an unlinked copy whose state is
 * "cloned".
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.db.Database;
import com.jalvinor.japedo.model.db.Table;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The Class is a Java Class and not a Table.
 * 
 * Class information may come from the ORM file and from the code file and is
 * combined in {@link #completeWith(JpaClass)}.
 *
 */
public class JpaClass implements Serializable, Cloneable, Comparable<JpaClass>, PersistentClass {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(JpaClass.class.getName());

    /**
     * Jackson skips this reference when serializing; combine replaces it with the database's Java
     * application, and clone copies it to the copy.
     */
    @JsonIgnore
    private JpaApplication application;

    /**
     * Decides several branches: only ENTITY gets a default table name in getTableName, registers
     * itself on found tables in combine, and adds the table name to key().
     */
    private PersistentType persistentType;

    /**
     * Enclosing class for nested descriptions; getTopOwningJpaClass follows this link upward,
     * clone clears it, and Jackson skips it.
     */
    @JsonIgnore
    private JpaClass owningJpaClass;

    /**
     * Attributes keyed by name; the TreeMap keeps them sorted, so toString and key() see them in
     * name order. completeWith reads it for lookups and then empties it.
     */
    private Map<String, JpaClassAttribute> attributes = new TreeMap<>();

    /**
     * ID attributes kept apart from the attribute map; completeWith matches them by name, and
     * clone clones each one separately, so the copies are distinct objects from the cloned
     * attribute map entries.
     */
    private List<JpaClassAttribute> idAttributes = new ArrayList<JpaClassAttribute>();

    /**
     * simple class name without package name
     */
    private String name;

    /**
     * class name including package and enclosing class
     */
    private String qualifiedName;

    /**
     * name of the entity as defined in annotation or orm file
     */
    private String jpaName;

    /**
     * Only a name; superClass holds the resolved object, and completeWith always overwrites this
     * name from the other description.
     */
    private String superClassName;

    /**
     * Resolved superclass object walked by isTopEntity and isSuperClassOf; clone sets it to null.
     */
    private JpaClass superClass;

    private Map<String, JpaClass> subClasses = new HashMap<String, JpaClass>();

    private Map<String, JpaClass> embeddingClasses = new HashMap<String, JpaClass>();

    /**
     * Keys are compared by isOriginalAndInSamePersistenceUnit; clone shares this map with the
     * original because super.clone copies only the reference.
     */
    private Map<String, JpaPersistenceUnit> persistenceUnits = new HashMap<>();

    private boolean ormOverridden = false;

    private InheritanceType inheritanceType;

    /**
     * May stay null until getTableName() fills it from the simple name for an entity.
     */
    private String tableName;

    /**
     * key: JPA secondary table definition, value: matching database table
     */
    private Map<JpaTable, Table> secondaryTables = new HashMap<>();

    private String description;

    private String discriminator;

    /**
     * Set by combine when the database finds the main table, or through setDbTable; Jackson skips
     * it and clone clears it.
     */
    @JsonIgnore
    private Table dbTable;

    private boolean isAbstract;

    /**
     * When true, completeWith keeps discriminator, inheritance type, JPA name, overrides, primary
     * key join columns, secondary tables and table name as they are instead of taking them from
     * the other description.
     */
    private boolean completeFromOrm = false;

    private List<JpaColumn> primaryKeyJoinColumns = new ArrayList<>();

    private AccessType accessType;

    private List<JpaOverride> overrides = new ArrayList<>();

    /**
     * Field-side and property-side candidate maps, filled by completeWith from the other
     * description's candidates and sorted by name.
     */
    private Map<String, JpaClassAttribute> fieldCandidateAttributes = new TreeMap<>();

    /**
     * The other description's transient candidates are merged only when a same-named attribute
     * already exists here; clone shares these two transient maps with the original.
     */
    private Map<String, JpaClassAttribute> fieldCandidateTransientAttributes = new TreeMap<>();

    private Map<String, JpaClassAttribute> propertyCandidateAttributes = new TreeMap<>();

    private Map<String, JpaClassAttribute> propertyCandidateTransientAttributes = new TreeMap<>();

    /**
     * Names removed from both candidate maps and from the ID attributes near the end of
     * completeWith.
     */
    private List<String> transients = new ArrayList<>();

    /**
     * clone sets "cloned", which makes isOriginalAndInSamePersistenceUnit return false.
     */
    private String state;

    private boolean isSerializable = false;

    private String idClass;

    private boolean equalsPresent = false;

    private boolean hashCodePresent;

    private boolean markForRemove = false;

    /**
     * package name of this class
     */
    private String packageName;

    private List<String> methodNames = new ArrayList<>();

    private String versionAttributeName;

    private String svgDiagram;

    /**
     * Leaves the qualified name null; compareTo, getPackageName and key depend on it being set
     * later.
     */
    public JpaClass(JpaApplication app) {
        application = app;
    }

    public JpaClass(JpaApplication app, String qName, PersistentType persistentType) {
        this.application = app;
        this.qualifiedName = qName;
        this.persistentType = persistentType;
    }

    /**
     * Looks up the main table through getTableName() and each secondary table by name, logs and
     * records a MISSING_TABLE error for each missing one, and registers this object on each found
     * table when it is an entity. The recorded error text keeps its {0} placeholder; only the log
     * line is formatted with the qualified name.
     */
    public void combine(Database database) {
        // Replaces the application reference, so errors recorded below go to the database's Java
        // application.
        this.application = database.getJavaApplication();
        // err stays null only if every lookup succeeds; it is never reset, so one missing table,
        // main or secondary, stops all attribute combining at the end.
        String err = null;
        // getTableName() falls back to the simple name for an entity without a table name.
        dbTable = database.find(getTableName());
        if (dbTable == null) {
            err = "Missing table/view [" + tableName + "] for entity {0}";
            LOG.log(LogLevel.DEBUG, MessageFormat.format(err, qualifiedName));
            // Map.of rejects a null key, so a null qualified name makes this throw
            // NullPointerException.
            application.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(qualifiedName, "jp")));

        } else {
            LOG.log(LogLevel.DEBUG, "entity " + getQualifiedName() + " --> " + dbTable.getQualifiedName());
            // Only entities register on the table; other persistent types still keep the table
            // link in dbTable.
            if (persistentType == PersistentType.ENTITY) {
                dbTable.getEntities().add(this);
            }
        }

        // Iterates the JPA definitions; a value already in the map is overwritten when the table
        // is found and left as it was when missing.
        for (JpaTable jt : getSecondaryTables().keySet()) {
            Table table = database.find(jt.getName());

            if (table == null) {
                err = "Missing secondary table/view [" + jt.getName() + "] for entity {0}";
                LOG.log(LogLevel.DEBUG, MessageFormat.format(err, qualifiedName));
                application.addError(new AnalyzeError(ErrorType.MISSING_TABLE, err, Map.of(qualifiedName, "jp")));

            } else {
                LOG.log(LogLevel.DEBUG, "entity " + getQualifiedName() + " --> " + table.getQualifiedName());
                // Fills the value slot that completeWith leaves null for a newly added secondary
                // table.
                secondaryTables.put(jt, table);
                jt.setDbTable(table);
                if (persistentType == PersistentType.ENTITY) {
                    table.getEntities().add(this);
                }
            }
        }

        // Example: main table found but one of two secondary tables missing sets err, so no
        // attribute is combined.
        if (err == null) {
            for (JpaClassAttribute attr : attributes.values()) {
                attr.combine(application);
            }
        }
    }

    /**
     * Returns the live map, not a copy; callers that change it change this object.
     */
    public Map<String, JpaClassAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, JpaClassAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getQualifiedName() {
        return qualifiedName;
    }

    public void setQualifiedName(String qualifiedName) {
        this.qualifiedName = qualifiedName;
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public void setSuperClassName(String superClass) {
        this.superClassName = superClass;
    }

    /**
     * Has a side effect: the first call for an entity with no table name stores the simple name,
     * so name "Order" gives tableName "Order", and key() sees it afterwards. For other persistent
     * types a missing table name stays null.
     */
    public String getTableName() {
        if (tableName == null && persistentType == PersistentType.ENTITY) {
            tableName = name;
        }
        return tableName;
    }

    public void setTableName(String jpaTableName) {
        this.tableName = jpaTableName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Table getDbTable() {
        return dbTable;
    }

    public void setDbTable(Table table) {
        this.dbTable = table;
    }

    /**
     * super.clone shallow-copies every field, then the attribute, field candidate, property
     * candidate and ID attribute collections are rebuilt from per-attribute clones pointing at the
     * copy. Overrides, primary key join columns, secondary tables, subclasses and embedding
     * classes start empty, and superclass, table and owner links are cleared. The transient
     * candidate maps, transients, persistence units and method names stay shared with the
     * original.
     */
    @Override
    public Object clone() {

        try {
            JpaClass cloned = (JpaClass) super.clone();
            // Marks the copy so isOriginalAndInSamePersistenceUnit returns false for it.
            cloned.setState("cloned");

            cloned.setAttributes(new TreeMap<String, JpaClassAttribute>());
            attributes.values().stream().forEach(a -> {
                JpaClassAttribute clAttr = (JpaClassAttribute) a.clone();
                clAttr.setJpaClass(cloned);
                cloned.getAttributes().put(clAttr.getName(), clAttr);
            });

            cloned.setFieldCandidateAttributes(new TreeMap<String, JpaClassAttribute>());
            fieldCandidateAttributes.values().stream().forEach(a -> {
                JpaClassAttribute clAttr = (JpaClassAttribute) a.clone();
                clAttr.setJpaClass(cloned);
                cloned.getFieldCandidateAttributes().put(clAttr.getName(), clAttr);
            });

            cloned.setPropertyCandidateAttributes(new TreeMap<String, JpaClassAttribute>());
            propertyCandidateAttributes.values().stream().forEach(a -> {
                JpaClassAttribute clAttr = (JpaClassAttribute) a.clone();
                clAttr.setJpaClass(cloned);
                cloned.getPropertyCandidateAttributes().put(clAttr.getName(), clAttr);
            });

            cloned.setIdAttributes(new ArrayList<JpaClassAttribute>());
            idAttributes.stream().forEach(a -> {
                JpaClassAttribute clAttr = (JpaClassAttribute) a.clone();
                clAttr.setJpaClass(cloned);
                cloned.getIdAttributes().add(clAttr);
            });

            cloned.setOverrides(new ArrayList<>());

            cloned.setPrimaryKeyJoinColumns(new ArrayList<>());
            cloned.setSecondaryTables(new HashMap<>());
            cloned.superClass = null;
            cloned.dbTable = null;
            cloned.owningJpaClass = null;
            cloned.setSubClasses(new HashMap<>());
            cloned.setEmbeddingClasses(new HashMap<>());
            cloned.application = this.application;
            cloned.subClasses = new HashMap<>();
            return cloned;
        } catch (CloneNotSupportedException e) {
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
            // Object.clone throws this only for classes that do not implement Cloneable, which
            // this class does; it is logged and rethrown unchecked.
            throw new JapedoRuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Example: name "Order", qualified name "a.b.Order" and two attributes give "[Order;
        // a.b.Order, <attr1>, <attr2>]", attributes in name order.
        StringBuilder b = new StringBuilder();
        b.append("[");
        b.append(name);
        b.append("; ");
        b.append(qualifiedName);
        attributes.values().stream().forEach(a -> {
            b.append(", ");
            b.append(a);
        });
        b.append("]");

        return b.toString();
    }

    public String getJpaName() {
        return jpaName;
    }

    public void setJpaName(String jpaName) {
        this.jpaName = jpaName;
    }

    /**
     * @see com.jalvinor.japedo.model.jpa.PersistentClass#getPersistentType()
     */
    @Override
    public PersistentType getPersistentType() {
        return persistentType;
    }

    public void setPersistentType(PersistentType jpaType) {
        this.persistentType = jpaType;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public List<JpaClassAttribute> getIdAttributes() {
        return idAttributes;
    }

    public void setIdAttributes(List<JpaClassAttribute> idAttributes) {
        this.idAttributes = idAttributes;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public JpaClass getSuperClass() {
        return superClass;
    }

    public void setSuperClass(JpaClass superClass) {
        this.superClass = superClass;
    }

    public InheritanceType getInheritanceType() {
        return inheritanceType;
    }

    public void setInheritanceType(InheritanceType inheritanceType) {
        this.inheritanceType = inheritanceType;
    }

    public List<JpaColumn> getPrimaryKeyJoinColumns() {
        return primaryKeyJoinColumns;
    }

    public void setPrimaryKeyJoinColumns(List<JpaColumn> primaryKeyJoinColumns) {
        this.primaryKeyJoinColumns = primaryKeyJoinColumns;
    }

    public List<JpaOverride> getOverrides() {
        return overrides;
    }

    public void setOverrides(List<JpaOverride> overrides) {
        this.overrides = overrides;
    }

    public JpaClass getOwningJpaClass() {
        return owningJpaClass;
    }

    /**
     * Recurses up the owner chain and returns the outermost owner, or null when there is none;
     * with A owning B and B owning C, both C and B return A. Jackson skips this computed value.
     */
    @JsonIgnore
    public JpaClass getTopOwningJpaClass() {
        if (owningJpaClass == null) {
            return null;
        } else if (owningJpaClass.getOwningJpaClass() != null) {
            return owningJpaClass.getTopOwningJpaClass();
        } else {
            return owningJpaClass;
        }
    }

    public void setOwningJpaClass(JpaClass owningJpaClass) {
        this.owningJpaClass = owningJpaClass;
    }

    public Map<String, JpaClassAttribute> getFieldCandidateAttributes() {
        return fieldCandidateAttributes;
    }

    public void setFieldCandidateAttributes(Map<String, JpaClassAttribute> fieldCandidateAttributes) {
        this.fieldCandidateAttributes = fieldCandidateAttributes;
    }

    public Map<String, JpaClassAttribute> getPropertyCandidateAttributes() {
        return propertyCandidateAttributes;
    }

    public void setPropertyCandidateAttributes(Map<String, JpaClassAttribute> propertyCandidateAttributes) {
        this.propertyCandidateAttributes = propertyCandidateAttributes;
    }

    public Map<JpaTable, Table> getSecondaryTables() {
        return secondaryTables;
    }

    public void setSecondaryTables(Map<JpaTable, Table> secondaryTables) {
        this.secondaryTables = secondaryTables;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(JpaClass jc) {
        // Orders by qualified name; a null argument or a null own qualified name puts this object
        // first with -1.
        if (jc == null) {
            return -1;
        }
        if (this.qualifiedName == null) {
            return -1;
        }
        return this.qualifiedName.compareTo(jc.getQualifiedName());
    }

    /**
     * @return the application
     */
    public JpaApplication getApplication() {
        return application;
    }

    @Override
    public String key() {
        // Concatenates every attribute's key in name order, hashes it with the qualified name and,
        // for entities, the table name, and passes the hash to application.getJpaTabKey. It reads
        // the tableName field directly, so an entity's defaulted table name counts only after
        // getTableName() has run.
        StringBuilder b = new StringBuilder();
        for (JpaClassAttribute att : this.attributes.values()) {
            b.append(att.key());
        }
        int hash;
        if (persistentType == PersistentType.ENTITY) {
            hash = Objects.hash(b.toString(), this.qualifiedName, this.tableName);
        } else {
            hash = Objects.hash(b.toString(), this.qualifiedName);
        }
        return application.getJpaTabKey(hash);
    }

    public Map<String, JpaClass> getEmbeddingClasses() {
        return embeddingClasses;
    }

    public void setEmbeddingClasses(Map<String, JpaClass> embeddingClasses) {
        this.embeddingClasses = embeddingClasses;
    }

    public Map<String, JpaClass> getSubClasses() {
        return subClasses;
    }

    public void setSubClasses(Map<String, JpaClass> subClasses) {
        this.subClasses = subClasses;
    }

    public boolean isCompleteFromOrm() {
        return completeFromOrm;
    }

    public void setCompleteFromOrm(boolean completeFromOrm) {
        this.completeFromOrm = completeFromOrm;
    }

    public List<String> getTransients() {
        return transients;
    }

    public Map<String, JpaPersistenceUnit> getPersistenceUnits() {
        return persistenceUnits;
    }

    public boolean isOrmOverridden() {
        return ormOverridden;
    }

    public void setOrmOverridden(boolean ormOverridden) {
        this.ormOverridden = ormOverridden;
    }

    public boolean isOriginalAndInSamePersistenceUnit(JpaClass cl) {
        // Only this object's state is checked. When Main.isPremium is false the result is true
        // without comparing units; otherwise it is true only if both objects share at least one
        // persistence unit key, so an empty map on either side gives false.
        if ("cloned".equals(state)) {
            return false;
        }

        if (!Main.isPremium) {
            return true;
        }

        for (String pu1 : this.getPersistenceUnits().keySet()) {
            for (String pu2 : cl.getPersistenceUnits().keySet()) {
                if (pu1.equals(pu2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Completes this class with the information of another JpaClass object
     * describing the same class.
     * 
     * @param jc the JpaClass object to take the information from
     */
    public void completeWith(JpaClass jc) {
        // Runs before the ID attributes are merged below, so resolveAccessType sees only this
        // object's own ID attributes.
        accessType = resolveAccessType(jc);
        // Description, name, abstract flag, superclass name and serializable flag are always taken
        // from the other object, even when its values are null or false.
        description = jc.getDescription();
        name = jc.getName();

        // Only a value still unset is filled, and only when this object did not come completely
        // from the ORM file; the same rule applies to inheritance type, JPA name and table name
        // below.
        if (discriminator == null && !completeFromOrm) {
            discriminator = jc.getDiscriminator();
        }

        // Reuses an attribute of the same name from the attribute map when present, otherwise
        // creates one owned by this class, then merges the other side into it. The attribute map
        // must still be full here; it is cleared only after all four candidate loops.
        for (JpaClassAttribute jcAttr : jc.getFieldCandidateAttributes().values()) {
            JpaClassAttribute ormAttr = attributes.get(jcAttr.getName());
            if (ormAttr == null) {
                ormAttr = new JpaClassAttribute(this, jcAttr.getName());
            }
            fieldCandidateAttributes.put(jcAttr.getName(), ormAttr);
            ormAttr.completeWith(jcAttr, completeFromOrm);
        }

        // Transient candidates create nothing: a name without a matching attribute is skipped, and
        // a matched one is filed under the field candidates.
        for (JpaClassAttribute jcAttr : jc.getFieldCandidateTransientAttributes().values()) {
            JpaClassAttribute ormAttr = attributes.get(jcAttr.getName());
            if (ormAttr != null) {
                fieldCandidateAttributes.put(jcAttr.getName(), ormAttr);
                ormAttr.completeWith(jcAttr, completeFromOrm);
            }
        }

        // A name found in the attribute map and in both field and property candidates maps to the
        // same object in both maps and is completed twice; a name new to this class gets a
        // separate new object in each map.
        for (JpaClassAttribute jcAttr : jc.getPropertyCandidateAttributes().values()) {
            JpaClassAttribute ormAttr = attributes.get(jcAttr.getName());
            if (ormAttr == null) {
                ormAttr = new JpaClassAttribute(this, jcAttr.getName());
            }
            propertyCandidateAttributes.put(jcAttr.getName(), ormAttr);
            ormAttr.completeWith(jcAttr, completeFromOrm);
        }

        for (JpaClassAttribute jcAttr : jc.getPropertyCandidateTransientAttributes().values()) {
            JpaClassAttribute ormAttr = attributes.get(jcAttr.getName());
            if (ormAttr != null) {
                propertyCandidateAttributes.put(jcAttr.getName(), ormAttr);
                ormAttr.completeWith(jcAttr, completeFromOrm);
            }
        }

        // From here the attributes live only in the candidate maps and the ID list; combine
        // iterates this now empty map unless it is filled again.
        attributes.clear();

        // merge the ID attributes of the other object into the existing ones
        for (JpaClassAttribute jcAttr : jc.getIdAttributes()) {
            // Linear search by name; a name new to this class is appended as a fresh attribute
            // owned by this class.
            JpaClassAttribute ormAttr = null;
            for (JpaClassAttribute a : idAttributes) {
                if (jcAttr.getName().equals(a.getName())) {
                    ormAttr = a;
                    break;
                }
            }
            if (ormAttr == null) {
                ormAttr = new JpaClassAttribute(this, jcAttr.getName());
                idAttributes.add(ormAttr);
            }
            ormAttr.completeWith(jcAttr, completeFromOrm);
        }

        // Each transient name is removed from the property candidates, the field candidates and
        // the ID attributes; in the ID list only the first attribute with that name is removed,
        // and unmatched names change nothing.
        for (String transi : transients) {
            Iterator<Map.Entry<String, JpaClassAttribute>> it = propertyCandidateAttributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JpaClassAttribute> entry = it.next();
                if (entry.getKey().equals(transi)) {
                    it.remove();
                    break;
                }
            }
            it = fieldCandidateAttributes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, JpaClassAttribute> entry = it.next();
                if (entry.getKey().equals(transi)) {
                    it.remove();
                    break;
                }
            }
            Iterator<JpaClassAttribute> iter = idAttributes.iterator();
            while (iter.hasNext()) {
                JpaClassAttribute attr = iter.next();
                if (attr.getName().equals(transi)) {
                    iter.remove();
                    break;
                }
            }
        }

        if (inheritanceType == null && !completeFromOrm) {
            inheritanceType = jc.getInheritanceType();
        }

        isAbstract = jc.isAbstract();

        if (jpaName == null && !completeFromOrm) {
            jpaName = jc.getJpaName();
        }

        // Overrides and primary key join columns merge through their own completeWith helpers;
        // secondary tables are matched by name, and a name new here is added as a new JpaTable
        // mapped to null until combine finds its database table.
        if (!completeFromOrm) {
            JpaOverride.completeWith(overrides, jc.getOverrides());
            JpaColumn.completeWith(primaryKeyJoinColumns, jc.getPrimaryKeyJoinColumns());

            for (JpaTable jcTab : jc.getSecondaryTables().keySet()) {
                JpaTable ormTable = null;
                for (JpaTable o : secondaryTables.keySet()) {
                    if (jcTab.getName().equals(o.getName())) {
                        ormTable = o;
                        break;
                    }
                }
                if (ormTable == null) {
                    ormTable = new JpaTable();
                    secondaryTables.put(ormTable, null);
                }
                ormTable.completeWith(jcTab);
            }
        }

        superClassName = jc.getSuperClassName();
        isSerializable = jc.isSerializable();

        if (tableName == null && !completeFromOrm) {
            tableName = jc.getTableName();
        }
    }

    /**
     * Determines the access type. The access type of the given object is taken
     * if none is set here. If this object has ID attributes and the given one
     * has none, the access type is FIELD when a field candidate of the given
     * object carries annotations, otherwise PROPERTY.
     * 
     * @param jpa the Jpa object which represents the annotated code file
     * @return the access type
     */
    private AccessType resolveAccessType(JpaClass jpa) {
        // The other object's access type is used only when none is set here and this object did
        // not come completely from the ORM file. When neither case applies, the access type set
        // here is kept.
        if (accessType == null && !completeFromOrm && jpa.getAccessType() != null) {
            return jpa.getAccessType();

        } else if (!idAttributes.isEmpty() && jpa.getIdAttributes().isEmpty()) {
            // Only field candidates' annotations are checked; with no annotated field candidate,
            // including none at all, the result is PROPERTY. Example: this object has an ID from
            // the ORM file, the code side has no ID attributes and one annotated field candidate,
            // giving FIELD.
            for (JpaClassAttribute jcAttr : jpa.getFieldCandidateAttributes().values()) {
                if (!jcAttr.getAnnotations().isEmpty()) {
                    return AccessType.FIELD;
                }
            }
            return AccessType.PROPERTY;

        } else {
            return accessType;
        }
    }

    /**
     * State of class after calling of a certain method
     * 
     * @return the state
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isTopEntity() {
        // Walks up through mapped superclasses only: true when there is no superclass or every
        // superclass above is a MAPPEDSUPERCLASS. Example: E extends mapped superclass M with no
        // superclass gives true; E extends entity F gives false.
        if (getSuperClass() != null) {
            if (getSuperClass().getPersistentType() == PersistentType.MAPPEDSUPERCLASS) {
                return getSuperClass().isTopEntity();
            }
            return false;
        } else {
            return true;
        }
    }

    public boolean isSuperClassOf(JpaClass jc) {
        // Follows the given class's superclass chain by object identity, starting one level above
        // it, so a class is never its own superclass and a distinct object with the same qualified
        // name does not match.
        JpaClass sup = jc.getSuperClass();
        while (sup != null) {
            if (this == sup) {
                return true;
            } else {
                sup = sup.getSuperClass();
            }
        }
        return false;
    }

    /**
     * @return the fieldCandidateTransientAttributes
     */
    public Map<String, JpaClassAttribute> getFieldCandidateTransientAttributes() {
        return fieldCandidateTransientAttributes;
    }

    /**
     * @return the propertyCandidateTransientAttributes
     */
    public Map<String, JpaClassAttribute> getPropertyCandidateTransientAttributes() {
        return propertyCandidateTransientAttributes;
    }

    /**
     * @return the serializable
     */
    public boolean isSerializable() {
        return isSerializable;
    }

    /**
     * @param isSerializable the serializable to set
     */
    public void setSerializable(boolean isSerializable) {
        this.isSerializable = isSerializable;
    }

    /**
     * @return the idClass
     */
    public String getIdClass() {
        return idClass;
    }

    /**
     * @param idClass the idClass to set
     */
    public void setIdClass(String idClass) {
        this.idClass = idClass;
    }

    /**
     * @return the equalsPresent
     */
    public boolean isEqualsPresent() {
        return equalsPresent;
    }

    /**
     * @param equalsPresent the equalsPresent to set
     */
    public void setEqualsPresent(boolean equalsPresent) {
        this.equalsPresent = equalsPresent;
    }

    /**
     * @return the hashCodePresent
     */
    public boolean isHashCodePresent() {
        return hashCodePresent;
    }

    /**
     * @param hashCodePresent the hashCodePresent to set
     */
    public void setHashCodePresent(boolean hashCodePresent) {
        this.hashCodePresent = hashCodePresent;
    }

    @Override
    public int hashCode() {
        // Uses only the qualified name, matching equals, so two descriptions of the same class are
        // equal and collide in hash-based collections; no other field plays a part.
        return Objects.hash(qualifiedName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The getClass comparison means an instance of a JpaClass subclass never equals a plain
        // JpaClass.
        if (getClass() != obj.getClass())
            return false;
        JpaClass other = (JpaClass) obj;
        return Objects.equals(qualifiedName, other.qualifiedName);
    }

    /**
     * @return the packageName
     */
    public String getPackageName() {
        // Computed once and cached; loading only finds classes visible to this program's class
        // loader. If loading fails, the last dot is read as a nested-class separator, so
        // "a.b.Outer.Inner" is tried as "a.b.Outer$Inner". If that fails too, the text before the
        // last dot is used: "a.b.C" gives "a.b" and "a.b.Outer.Inner" gives "a.b.Outer". A name
        // with no dot, or whose only dot comes first, leaves the result null, so the lookup runs
        // again on each call.
        if (this.packageName == null) {
            try {
                this.packageName = Class.forName(this.qualifiedName).getPackage().getName();

            } catch (ClassNotFoundException ex) {
                int pos = this.qualifiedName.lastIndexOf(".");
                if (pos > 0) {
                    String clName = this.qualifiedName.substring(0, pos) + "$" + this.qualifiedName.substring(pos + 1);
                    try {
                        this.packageName = Class.forName(clName).getPackage().getName();

                    } catch (ClassNotFoundException e) {
                        pos = this.qualifiedName.lastIndexOf(".");
                        this.packageName = this.qualifiedName.substring(0, pos);
                    }
                }
            }
        }
        return packageName;
    }

    /**
     * @return the markForRemove
     */
    public boolean isMarkForRemove() {
        return markForRemove;
    }

    /**
     * @param markForRemove the markForRemove to set
     */
    public void setMarkForRemove(boolean markForRemove) {
        this.markForRemove = markForRemove;
    }

    /**
     * @return the methodNames
     */
    public List<String> getMethodNames() {
        return methodNames;
    }

    /**
     * Appends without checking for duplicates; clones share this list, so a name added through a
     * clone also appears here.
     */
    public void addMethodName(String m) {
        methodNames.add(m);
    }

    public String getVersionAttributeName() {
        return versionAttributeName;
    }

    public void setVersionAttributeName(String versionAttributeName) {
        this.versionAttributeName = versionAttributeName;
    }

    /**
     * @see com.jalvinor.japedo.model.jpa.PersistentClass#getSvgDiagram()
     */
    @Override
    public String getSvgDiagram() {
        return svgDiagram;
    }

    /**
     * @param diagram the svgDiagram to set
     */
    @Override
    public void setSvgDiagram(String diagram) {
        this.svgDiagram = diagram;
    }
}
