/*
 * Turns the analysed JPA application held by the base factory into ClassModel objects for an HTML
 * document, and registers each one with javaApp. processEnums handles enums, and
 * processJpaClassEntries handles entities and other persistent classes. In each class model,
 * inherited attribute rows come before the class's own rows, and the rows of an embedded class
 * follow right after the attribute that embeds it. Each attribute row gets type, property and
 * column data from relation metadata (join tables, join columns, the owning side of mappedBy) and,
 * in premium mode, links to database columns. The shared javaApp supplies ids, numbers distinct
 * documentation texts and collects missing-column errors.
 */
package com.jalvinor.japedo.out.html;

import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.db.Column;
import com.jalvinor.japedo.model.db.Table;
import com.jalvinor.japedo.model.jpa.CascadeType;
import com.jalvinor.japedo.model.jpa.EnumConstant;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.AttributePropertyModel;
import com.jalvinor.japedo.model.json.AttributeTypeModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.JpaColumnModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * factory class to create the data model for a HTML JPA document
 */
public class JpaHtmlFactory extends AbstractHtmlFactory {
    private static final Logger LOG = Logger.getLogger(JpaHtmlFactory.class.getName());

    /**
     * Picks how createAttributeRows marks a row: SUPERCLASS rows get the declaring class id,
     * EMBEDDED rows get their nesting depth, and NORMAL rows get neither.
     */
    private enum TableRowType {
        NORMAL, // a normal attribute row
        SUPERCLASS, // the attribute corresponds to a superclass
        EMBEDDED // the attribute corresponds to an embeddable
    }

    public JpaHtmlFactory(JpaApplication javaApp, PropertiesConfig properties) {
        super(javaApp, properties);
    }

    /**
     * Creates the class model for each enum class
     * 
     */
    public void processEnums() {
        // Copies the map entries so they can be sorted without touching the application's own enum
        // map.
        List<Entry<String, com.jalvinor.japedo.model.jpa.Enum>> entries = new ArrayList<>(javaApp.getEnums()
                .entrySet());

        Collections.sort(entries, new Comparator<Entry<String, com.jalvinor.japedo.model.jpa.Enum>>() {
            @Override
            public int compare(Entry<String, com.jalvinor.japedo.model.jpa.Enum> o1,
                    Entry<String, com.jalvinor.japedo.model.jpa.Enum> o2) {
                // Entries with a null entry, value or name compare as equal, so the sort never
                // dereferences null; otherwise enums sort by simple name.
                if (o1 == null || o1.getValue() == null || o1.getValue().getName() == null || o2 == null
                        || o2.getValue() == null) {
                    return 0;
                }
                return o1.getValue().getName().compareTo(o2.getValue().getName());
            }
        });
        for (Entry<String, com.jalvinor.japedo.model.jpa.Enum> entry : entries) {
            com.jalvinor.japedo.model.jpa.Enum en = entry.getValue();
            List<ClassModel> models = new ArrayList<>();

            ClassModel classModel = new ClassModel();
            // The id comes from the application's key map, keyed by qualified name, and is shared
            // with every other model that points to this enum.
            classModel.setId(javaApp.getJpaKeys().get(en.getQualifiedName()));
            models.add(classModel);

            classModel.setQualifiedName(en.getQualifiedName());
            classModel.setJpaType(PersistentType.ENUM);
            classModel.setDocumentationId(createDocumentationId(en.getDescription()));
            classModel.setDocumentation(sanitizeJavascript(en.getDescription()));

            // Each enum constant becomes one attribute row holding its name, documentation and
            // ordinal.
            List<AttributeModel> amodelList = new ArrayList<>();
            classModel.setAttributes(amodelList);
            for (EnumConstant enValue : en.getValues()) {
                AttributeModel amodel = new AttributeModel();
                amodelList.add(amodel);
                amodel.setName(enValue.getName());
                amodel.setDocumentationId(createDocumentationId(enValue.getDescription()));
                amodel.setDocumentation(sanitizeJavascript(enValue.getDescription()));
                amodel.setOrdinalNumber(enValue.getOrdinal());
            }

            javaApp.addClassModel(classModel);
            // Stores a one-element list under simple name plus qualified name; with the same
            // simple name in two packages, for example "Status" in a.b and c.d, the keys stay
            // distinct because the qualified name is appended.
            javaApp.getRawEnumClassModels().put(en.getName() + en.getQualifiedName(), models);
        }
    }

    /**
     * Builds one ClassModel per JpaClass in the given order, registers each one with javaApp and
     * returns them in that order; typ is copied to every model and decides the premium
     * owning-class handling of the rows.
     */
    private List<ClassModel> processJpaClasses(List<JpaClass> list, PersistentType typ) {
        List<ClassModel> classModels = new ArrayList<>();

        for (JpaClass jclass : list) {
            ClassModel classModel = new ClassModel();
            classModel.setSimpleName(jclass.getName());
            classModel.setId(javaApp.getJpaKeys().get(jclass.getQualifiedName()));
            classModels.add(classModel);
            classModel.setQualifiedName(jclass.getQualifiedName());

            // The hierarchy list is computed once and used for both the key list and the display
            // string.
            List<JpaClass> hiList = createHierarchyList(jclass);
            classModel.setHierarchyList(createHierarchyKeys(hiList));
            classModel.setHierarchy(createHierarchyString(hiList));
            classModel.setParent(jclass.getSuperClassName());
            classModel.setSubclasses(jclass.getSubClasses().values().stream().map(c -> c.getQualifiedName())
                    .collect(Collectors.toSet()));
            classModel.setInheritanceType(jclass.getInheritanceType());
            classModel.setJpaType(typ);
            classModel.setKey(jclass.key());
            classModel.setIsOrmOverridden(jclass.isOrmOverridden());

            // Only entities get table entries, so for other types the tables map stays as the
            // model created it.
            createTable(classModel, jclass);
            if (jclass.getDiscriminator() != null) {
                classModel.setDiscriminator(jclass.getDiscriminator());
            }
            classModel.setDocumentationId(createDocumentationId(jclass.getDescription()));
            classModel.setDocumentation(sanitizeJavascript(jclass.getDescription()));
            // Returns null when the class has neither embedding classes nor subclasses, so the
            // model's owners field is left null.
            classModel.setOwners(createOwner(jclass));
            if (jclass.getTopOwningJpaClass() != null) {
                classModel.setTopOwningClassId(javaApp.getJpaKeys().get(
                        jclass.getTopOwningJpaClass().getQualifiedName()));
            }
            classModel.setPersistenceUnitIds(createPersistenceUnits(jclass));

            List<AttributeModel> attributesList = new ArrayList<>();
            // Inherited rows are added first, walking up the superclass chain, and the class's own
            // rows follow at depth 0 with no CSS class.
            createSuperClassAttributeRows(attributesList, jclass.getSuperClass(), typ);
            createAttributeRows(attributesList, jclass, TableRowType.NORMAL, 0, "", typ);
            classModel.setAttributes(attributesList);

            javaApp.addClassModel(classModel);
        }
        return classModels;
    }

    /**
     * entries: map entries of a key to a list of JpaClass
     * 
     * @param entries
     * @param type
     */
    public void processJpaClassEntries(List<Entry<String, List<JpaClass>>> entries, PersistentType type) {

        for (Entry<String, List<JpaClass>> entry : entries) {
            List<ClassModel> models = processJpaClasses(entry.getValue(), type);
            // The map key is the simple name of the first model plus the entry key, so each entry
            // must hold at least one class.
            javaApp.getRawClassModels().put(models.get(0).getSimpleName() + entry.getKey(), models);
        }
    }

    /**
     * in case of inheritance, attributes of superclass are added to this page.
     * 
     * @param attributesList
     * @param superClass
     * @param typ
     */
    private void createSuperClassAttributeRows(List<AttributeModel> attributesList, JpaClass superClass,
            PersistentType typ) {
        // Recursion ends at a null superclass; the direct superclass's rows come before the
        // grandparent's, and all are tagged with the CSS class "superClass".
        if (superClass != null) {
            createAttributeRows(attributesList, superClass, TableRowType.SUPERCLASS, 0, "superClass", typ);
            createSuperClassAttributeRows(attributesList, superClass.getSuperClass(), typ);
        }
    }

    /**
     * Fills the model's table map for entities: table name to database table id, or to "%" when no
     * database table was matched, for the primary table and then for each secondary table.
     */
    private void createTable(ClassModel classModel, JpaClass jpaClass) {
        if (jpaClass.getPersistentType() != PersistentType.ENTITY) {
            return;
        }

        if (jpaClass.getDbTable() == null) {
            classModel.getTables().put(jpaClass.getTableName(), "%");
        } else {
            classModel.getTables().put(jpaClass.getTableName(), jpaClass.getDbTable().getId());
        }

        // A secondary table with the same name as the primary table overwrites its entry, because
        // the map is keyed by name.
        for (JpaTable table : jpaClass.getSecondaryTables().keySet()) {
            if (table.getDbTable() == null) {
                classModel.getTables().put(table.getName(), "%");
            } else {
                classModel.getTables().put(table.getName(), table.getDbTable().getId());
            }
        }
    }

    /**
     * Appends one row per attribute of jpaClass to attributesList and recurses into embedded
     * classes, so an embedding attribute's row comes directly before the rows of its embedded
     * class; depth counts the nesting and cssClass is carried into nested rows.
     */
    private void createAttributeRows(List<AttributeModel> attributesList, JpaClass jpaClass, TableRowType rowType,
            int depth, String cssClass, PersistentType typ) {

        for (JpaClassAttribute attr : jpaClass.getAttributes().values()) {
            AttributeModel attrModel = new AttributeModel();
            // The row is added before it is filled, so it keeps its place even though nested rows
            // are appended later in this call.
            attributesList.add(attrModel);
            attrModel.setName(attr.getName());
            attrModel.setId(attr.hashId());

            // Owning-class ids are set only in premium mode and only for entity pages.
            if (Main.isPremium && typ == PersistentType.ENTITY) {
                if (attr.getEmbeddedClass() == null) {
                    // An attribute of an embedded or owned class points to the top owning class,
                    // except when the owner has an attribute of the same owner name that is a
                    // relation; in that case no owning id is set.
                    if (jpaClass.getTopOwningJpaClass() != null) {
                        JpaClassAttribute ownerAttr = jpaClass.getTopOwningJpaClass().getAttributes()
                                .get(attr.getOwnerClassAttributename());
                        if (ownerAttr == null || ownerAttr.getRelation() == null) {
                            // attr is missing or not a relation in the owner class
                            attrModel.setOwningClassId(javaApp.getJpaKeys().get(
                                    jpaClass.getTopOwningJpaClass().getQualifiedName()));
                        }
                    } else {
                        attrModel.setOwningClassId(javaApp.getJpaKeys().get(jpaClass.getQualifiedName()));
                    }
                } else {
                    // An attribute that embeds a class gets an owning id only if it is also a
                    // relation; a plain embedding row is left without one.
                    if (attr.getRelation() != null) {
                        attrModel.setOwningClassId(javaApp.getJpaKeys().get(jpaClass.getQualifiedName()));
                    }
                }
            }

            switch (rowType) {
                case SUPERCLASS:
                    // Uses the attribute's own declaring class, so on multi-level inheritance each
                    // row points to the class that declares it, not to the class this pass started
                    // from.
                    attrModel.setSuperclassId(javaApp.getJpaKeys().get(attr.getJpaClass().getQualifiedName()));
                    break;

                case EMBEDDED:
                    attrModel.setDepth(depth);
                    break;

                case NORMAL:
                default:
                    break;
            }

            // The empty string used for top-level rows leaves the model's CSS class unset.
            if (cssClass.length() > 0) {
                attrModel.setCssClass(cssClass);
            }

            if (attr.getEmbeddedClass() != null) {
                attrModel.setTopEmbeddingClassName(attr.getEmbeddedClass().getTopOwningJpaClass().getName());
            }

            // Table info, type and properties are built from the same attribute;
            // createAttributeType also records the resolved type string on the attribute itself.
            createTableInfo(attrModel, attr, rowType);
            attrModel.setType(createAttributeType(attr));
            attrModel.setProperties(createAttributeProperties(attr));

            // The sanitized text serves both as the displayed documentation and as the key for the
            // numbered documentation id, so identical texts share one id.
            String doc = sanitizeJavascript(attr.getDescription());
            if (doc != null) {
                String descrKey = createDocumentationId(doc);
                attrModel.setDocumentationId(descrKey);
                attrModel.setDocumentation(doc);
            }

            // embedded attributes
            if (attr.getEmbeddedClass() != null) {
                // The nested rows' CSS class names the top owning class and this attribute, then
                // adds a "hide-" class built from the parent's class: with owner "Order",
                // attribute "address" and parent class "" the result is "Order-address hide-".
                String newCssClass = attr.getEmbeddedClass().getTopOwningJpaClass().getName() + "-" + attr.getName();
                newCssClass = newCssClass + " hide-" + cssClass;
                // Recursion depth follows the embedding chain; each level gets depth + 1 and the
                // CSS class built here.
                createAttributeRows(attributesList, attr.getEmbeddedClass(), TableRowType.EMBEDDED, depth + 1,
                        newCssClass, typ);
            }
        }
    }

    /**
     * Collects id, version, enum, temporal, discriminator and relation facts into one model, and
     * returns null when none applies so the row carries no properties object.
     */
    private AttributePropertyModel createAttributeProperties(JpaClassAttribute attr) {
        AttributePropertyModel pModel = new AttributePropertyModel();
        boolean hasProperties = false;

        if (attr.isId()) {
            // getIdGenerationType is read without a null check, so every id attribute is expected
            // to have one.
            pModel.setIdGenerationType(attr.getIdGenerationType().name());
            hasProperties = true;

            // Only an attribute whose type string is exactly "#Id" is flagged as an id here; other
            // id attributes still get the generation type.
            if ("#Id".equals(attr.getType())) {
                pModel.setIsId(true);
            }
            if (attr.getIdGeneratorName() != null) {
                IdGenerator generator = attr.getJpaClass().getApplication().getIdGenerators()
                        .get(attr.getIdGeneratorName());
                if (generator != null) {
                    pModel.setIdGeneratorId(generator.getId());
                    // Side effect: the owning entity's key is added to the generator's entity id
                    // collection, so the generator model can list the entities that use it.
                    generator.getEntityIds().add(
                            attr.getJpaClass().getApplication().getJpaKeys().get(attr.getJpaClass().getQualifiedName()));
                }
            }
        }
        if (attr.isVersionAttribute()) {
            pModel.setIsVersion(true);
            hasProperties = true;
        }
        if (attr.getEnumType() != null) {
            pModel.setEnumType(attr.getEnumType().name());
            hasProperties = true;
        }
        if (attr.getTemporalType() != null) {
            pModel.setTemporalType(attr.getTemporalType().name());
            hasProperties = true;
        }
        if ("#DiscriminatorColumn".equals(attr.getName())) {
            String dis = "";
            // Each value is prefixed with ", " and the first two characters are cut off, so ["A",
            // "B"] gives ", A, B" and then "A, B"; an empty list gives "" and sets nothing.
            for (String s : attr.getEnumValues()) {
                dis += (", " + s);
            }
            if (dis.length() > 0) {
                pModel.setDiscriminatorValues(dis.substring(2));
                hasProperties = true;
            }
        }
        if (attr.getRelation() != null) {
            hasProperties = true;
            pModel.setBiDirectional(attr.getRelation().isBiDirectional());

            switch (attr.getRelation().getRelationType()) {
                case MANYTOMANY:
                    pModel.setRelationType("n:m");
                    break;
                case MANYTOONE:
                    pModel.setRelationType("n:1");
                    break;
                case ONETOMANY:
                    pModel.setRelationType("1:n");
                    break;
                case ONETOONE:
                    pModel.setRelationType("1:1");
                    break;
                case LIST_ELEMENTCOLLECTION:
                    pModel.setRelationType("List");
                    break;
                case MAP_ELEMENTCOLLECTION:
                    pModel.setRelationType("Map");
                    break;
            }

            if (attr.getRelation().getMappedBy() != null) {
                pModel.setMappedBy(attr.getRelation().getMappedBy());
            }
            if (attr.getRelation().getFetchType() != null) {
                pModel.setFetchType(attr.getRelation().getFetchType().name());
            }
            // An empty cascade set shows as "NONE"; otherwise the names are joined like the
            // discriminator values, so PERSIST and MERGE give "PERSIST, MERGE".
            if (attr.getRelation().getCascades().isEmpty()) {
                pModel.setCascadeTypes("NONE");
            } else {
                String cas = "";
                for (CascadeType t : attr.getRelation().getCascades()) {
                    cas += (", " + t.name());
                }
                pModel.setCascadeTypes(cas.substring(2));
            }
            // Stored negated, so a non-optional relation sets the flag to true.
            pModel.setIsNotOptional(!attr.getRelation().isOptional());
        }

        if (hasProperties) {
            return pModel;
        } else {
            return null;
        }
    }

    /**
     * Works out how the attribute's type is displayed (a plain name or the id of a known class)
     * and stores the full type text on the attribute as its resolved type.
     */
    private AttributeTypeModel createAttributeType(JpaClassAttribute attribute) {
        AttributeTypeModel typeModel = new AttributeTypeModel();
        StringBuilder raw = new StringBuilder();
        String key;
        int index1 = attribute.getType().indexOf("<");

        // A generic declared type that is not converted is split at the first "<": for
        // "List<Item>" the displayed type is "List", and the element or map types come from the
        // relation through createGenericTypes.
        if (index1 > 0 && !attribute.isConverted()) {
            typeModel.setType(attribute.getType().substring(0, index1));
            createGenericTypes(typeModel, attribute, raw);
            // Replaces the builder that createGenericTypes just filled, so in this branch the
            // resolved type is the declared text, such as "List<Item>".
            raw = new StringBuilder(attribute.getType());
        } else {
            // For relations the type is looked up without an embedded class; otherwise the
            // embedded class goes into findHashId.
            if (attribute.getRelation() != null) {
                key = findHashId(null, attribute.getType());
            } else {
                key = findHashId(attribute.getEmbeddedClass(), attribute.getType());
            }

            raw.append(attribute.getType());
            // With no id found, the type is shown as a plain name; with one, only the id is set so
            // the page can refer to that class.
            if (key.length() == 0) {
                typeModel.setType(attribute.getType());
            } else {
                typeModel.setId(key);
            }
            createGenericTypes(typeModel, attribute, raw);
        }
        // Stores the resolved text on the attribute so later code can read it.
        attribute.setResolvedType(raw.toString());
        return typeModel;
    }

    /**
     * Adds the key and value types of a relation to the type model and appends them to raw; it
     * does nothing for attributes without a relation.
     */
    private void createGenericTypes(AttributeTypeModel typeModel, JpaClassAttribute attribute, StringBuilder raw) {
        if (attribute.getRelation() == null) {
            return;
        }
        // A map key type means a map: raw gets "<key,value>", and each side is an id when
        // findHashId finds one, otherwise a plain name that is also appended.
        if (attribute.getRelation().getMapKeyType() != null) {
            raw.append("<");
            String keyKey = findHashId(attribute.getRelation().getMapKeyEntityClass(), attribute.getRelation()
                    .getMapKeyType(), raw);
            if (keyKey.length() == 0) {
                typeModel.setMapKeyType(attribute.getRelation().getMapKeyType());
                raw.append(attribute.getRelation().getMapKeyType());
            } else {
                typeModel.setMapKeyId(keyKey);
            }
            // The comma goes between key and value with no space, so with no ids found for String
            // and Item, raw ends in "<String,Item>".
            raw.append(",");

            String valueKey = findHashId(attribute.getEmbeddedClass(), attribute.getRelation().getTargetType(), raw);
            if (valueKey.length() == 0) {
                typeModel.setValueType(attribute.getRelation().getTargetType());
                raw.append(attribute.getRelation().getTargetType());
            } else {
                typeModel.setValueId(valueKey);
            }
            raw.append(">");
        } else if (attribute.getRelation().getTargetType() != null
                && !attribute.getRelation().getTargetType().equals(attribute.getType())) {
            // A non-map relation whose target differs from the declared type gets one type
            // argument: a "Set" attribute targeting "Item" with no id found gives "Set<Item>";
            // when the target equals the declared type nothing is appended.
            raw.append("<");

            String valueKey = findHashId(attribute.getEmbeddedClass(), attribute.getRelation().getTargetType(), raw);
            if (valueKey.length() == 0) {
                typeModel.setValueType(attribute.getRelation().getTargetType());
                raw.append(attribute.getRelation().getTargetType());
            } else {
                typeModel.setValueId(valueKey);
            }
            raw.append(">");
        }
    }

    /**
     * Adds the column models (and premium links) that show where the attribute is stored:
     * relations through the relation logic, plain attributes as one column.
     */
    private void createTableInfo(AttributeModel attrModel, JpaClassAttribute attr, TableRowType rowType) {
        if (attr.getEmbeddedClass() != null && attr.getRelation() == null) {
            // @Embedded attributes without Relation are ignored
            return;
        }

        if (attr.getRelation() != null) {
            createTableInfoForRelation(attrModel, attr, rowType);
        } else {
            JpaColumnModel columnModel = new JpaColumnModel();
            // The true argument to getColumns appears to make sure the column list exists before
            // the column is added.
            attrModel.getColumns(true).add(columnModel);
            columnModel.setColumnName(attr.getJpaColumn().getName());
            boolean isExisting = addTableId(columnModel, attr.getJpaColumn());
            // On an inherited row whose column has no explicit table, the table comes from the
            // declaring class, or from the top owning class for a mapped superclass, because JPA
            // gives a mapped superclass no table of its own.
            if (!isExisting && rowType == TableRowType.SUPERCLASS) {
                JpaClass tableClass = attr.getJpaClass();
                if (attr.getJpaClass().getPersistentType() == PersistentType.MAPPEDSUPERCLASS) {
                    tableClass = attr.getJpaClass().getTopOwningJpaClass();
                }
                addTableId(columnModel, tableClass);
            }
            if (Main.isPremium) {
                addLinks(attrModel, attr.getJpaColumn().getColumn());
            }
        }
    }

    /**
     * Resolves the database column behind a JPA column and links it to the row: the resolved
     * column is used if present, otherwise the column is looked up by name in table; without a
     * table, or outside premium mode, nothing happens.
     */
    private void addLinks(AttributeModel attrModel, JpaColumn col, Table table) {
        if (table == null) {
            return;
        }
        if (!Main.isPremium) {
            return;
        }
        Column column;

        if (col.getColumn() != null) {
            column = col.getColumn();
        } else {
            column = table.findColumn(col.getName());
        }
        // A column that cannot be found is logged at debug level and recorded as a MISSING_COLUMN
        // error against the table's qualified name, and the row gets no link.
        if (column == null) {
            String err = "Missing column [" + col.getName() + "] in table {0}";
            LOG.log(LogLevel.DEBUG, MessageFormat.format(err, table.getQualifiedName()));
            // The error gets the unformatted message pattern together with a map from the table's
            // qualified name to "db"; only the log line has the table name filled in.
            AnalyzeError error = new AnalyzeError(ErrorType.MISSING_COLUMN, err, Map.of(table.getQualifiedName(), "db"));
            javaApp.addError(error);
            return;
        }
        addLinks(attrModel, column);
    }

    /**
     * Links map the column's hash id to its table's id, so columns with the same hash id overwrite
     * each other in one row.
     */
    private void addLinks(AttributeModel attrModel, Column col) {
        if (col != null) {
            attrModel.getLinks().put(col.hashId(), col.getTable().getId());
        }
    }

    /**
     * Appends a column model to the row and fills table, column name, referenced column and
     * referenced table from whatever is present; callers pass null for the parts to skip and may
     * add a type label or table through the returned model.
     */
    private JpaColumnModel createColumnModel(AttributeModel attrModel, JpaTable table, JpaColumn col,
            JpaClass refTableClass) {
        JpaColumnModel colModel = new JpaColumnModel();
        attrModel.getColumns(true).add(colModel);
        if (table != null) {
            addTableId(colModel, table);
        }
        colModel.setColumnName(col.getName());

        if (col.getReferencedColumnName() != null) {
            colModel.setRefColumnName(col.getReferencedColumnName());
        }

        if (refTableClass != null) {
            addRefTableId(colModel, refTableClass);
        }
        return colModel;
    }

    /**
     * Builds the column models for a relation attribute. The owning side of a mappedBy is handled
     * first, and then the relation type is handled too, so an inverse side can get columns from
     * both steps.
     */
    private void createTableInfoForRelation(AttributeModel attrModel, JpaClassAttribute attr, TableRowType rowType) {
        LOG.log(LogLevel.DEBUG, "createTableInfoForRelation: " + attr.getJpaClass().getQualifiedName() + "."
                + attr.getName());
        Relation rel = attr.getRelation();
        if (rel.getMappedBy() != null) {
            createTableInfoForRelationWithMappedBy(attrModel, attr);
        }

        switch (rel.getRelationType()) {
            case MANYTOMANY:
            case ONETOMANY:
                // A one-to-many or many-to-many with a join table lists the join table's columns;
                // having map key columns switches to the map layout with "Key" and "Value" labels.
                if (rel.getJoinTable() != null) {
                    if (rel.getJoinTable().getMapKeyColumns().size() > 0) {
                        for (JpaColumn col : rel.getJoinTable().getJoinColumns()) {
                            addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                            createColumnModel(attrModel, rel.getJoinTable(), col, null);
                        }
                        for (JpaColumn col : rel.getJoinTable().getMapKeyColumns()) {
                            // A key column is linked only when it names no table or names the join
                            // table, because links are resolved in the join table's database
                            // table.
                            if (col.getTableName() == null
                                    || (rel.getJoinTable().getName() != null && rel.getJoinTable().getName()
                                            .equals(col.getTableName()))) {
                                addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                            }
                            JpaColumnModel colModel = createColumnModel(attrModel, null, col,
                                    rel.getMapKeyEntityClass());
                            // The key column's table comes from the first map key column's
                            // explicit table name, for each key column; if that name is absent,
                            // the join table is used.
                            boolean isExisting = addTableId(colModel, rel.getJoinTable().getMapKeyColumns().get(0));
                            if (!isExisting) {
                                addTableId(colModel, rel.getJoinTable());
                            }
                            colModel.setType("Key");
                        }
                        for (JpaColumn col : rel.getJoinTable().getInverseJoinColumns()) {
                            addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                            JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(), col,
                                    rel.getTargetTypeClass());
                            colModel.setType("Value");
                        }
                    } else {
                        // A plain join table: join columns carry no referenced table, and inverse
                        // join columns reference the target class.
                        for (JpaColumn col : rel.getJoinTable().getJoinColumns()) {
                            addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                            createColumnModel(attrModel, rel.getJoinTable(), col, null);
                        }
                        for (JpaColumn col : rel.getJoinTable().getInverseJoinColumns()) {
                            addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                            createColumnModel(attrModel, rel.getJoinTable(), col, rel.getTargetTypeClass());
                        }
                    }
                    if (rel.getOrderColumn() != null) {
                        addLinks(attrModel, rel.getOrderColumn(), rel.getJoinTable().getDbTable());
                        JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(),
                                rel.getOrderColumn(), null);
                        colModel.setType("Ordered by");
                    }
                } else if (rel.getJoinColumns().size() > 0) {
                    // Without a join table, the join columns live in the target's table, so the
                    // referenced table is this class and the table is the target class.
                    for (JpaColumn col : rel.getJoinColumns()) {
                        if (col.getColumn() != null) {
                            addLinks(attrModel, col, col.getColumn().getTable());
                        }
                        JpaColumnModel colModel = createColumnModel(attrModel, null, col, attr.getJpaClass());
                        addTableId(colModel, rel.getTargetTypeClass());
                    }
                    // The order column's link is resolved in the table of the first join column's
                    // database column, when there is one, and its table is the target class.
                    if (rel.getOrderColumn() != null) {
                        if (rel.getJoinColumns().get(0).getColumn() != null) {
                            addLinks(attrModel, rel.getOrderColumn(), rel.getJoinColumns().get(0).getColumn().getTable());
                        }
                        JpaColumnModel colModel = createColumnModel(attrModel, null, rel.getOrderColumn(), null);
                        addTableId(colModel, rel.getTargetTypeClass());
                        colModel.setType("Ordered by");
                    }
                }
                break;
            case MANYTOONE:
                // Many-to-one join columns sit in this class's own table, so only the referenced
                // table (the target) is set and the table stays empty.
                for (JpaColumn col : rel.getJoinColumns()) {
                    if (col.getColumn() != null) {
                        addLinks(attrModel, col, col.getColumn().getTable());
                    }
                    createColumnModel(attrModel, null, col, rel.getTargetTypeClass());
                }
                break;
            case ONETOONE:
                // A one-to-one checks, in this order, for a join table, then join columns, then
                // primary key join columns, and uses only the first one present.
                if (rel.getJoinTable() != null) {
                    for (JpaColumn col : rel.getJoinTable().getJoinColumns()) {
                        addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                        createColumnModel(attrModel, rel.getJoinTable(), col, null);
                    }
                    for (JpaColumn col : rel.getJoinTable().getInverseJoinColumns()) {
                        addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                        createColumnModel(attrModel, rel.getJoinTable(), col, rel.getTargetTypeClass());
                    }
                } else if (rel.getJoinColumns().size() > 0) {
                    for (JpaColumn col : rel.getJoinColumns()) {
                        if (col.getColumn() != null) {
                            addLinks(attrModel, col, col.getColumn().getTable());
                        }
                        JpaColumnModel colModel = createColumnModel(attrModel, null, col, rel.getTargetTypeClass());
                        // For one-to-one join columns the table comes from the column's explicit
                        // table name, and stays unset when the column names no table.
                        addTableId(colModel, col);
                    }
                } else if (rel.getPrimaryKeyJoinColumns().size() > 0) {
                    for (JpaColumn col : rel.getPrimaryKeyJoinColumns()) {
                        if (col.getColumn() != null) {
                            addLinks(attrModel, col, col.getColumn().getTable());
                        }
                        createColumnModel(attrModel, null, col, rel.getTargetTypeClass());
                    }
                }
                break;
            case LIST_ELEMENTCOLLECTION:
                // An element collection reads its collection table from getJoinTable; the owner's
                // join columns come first.
                for (JpaColumn col : rel.getJoinTable().getJoinColumns()) {
                    addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                    createColumnModel(attrModel, rel.getJoinTable(), col, null);
                }
                // With an embeddable element type the element columns are rows of the embedded
                // class instead, so no inverse columns are listed here.
                if (attr.getEmbeddedClass() == null) {
                    // no element columns in join table if embedded is used
                    for (JpaColumn col : rel.getJoinTable().getInverseJoinColumns()) {
                        addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                        createColumnModel(attrModel, rel.getJoinTable(), col, null);
                    }
                }
                if (rel.getOrderColumn() != null) {
                    addLinks(attrModel, rel.getOrderColumn(), rel.getJoinTable().getDbTable());
                    JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(), rel.getOrderColumn(),
                            null);
                    colModel.setType("Ordered by");
                }
                break;
            case MAP_ELEMENTCOLLECTION:
                // A map element collection lists join columns, then "Key" columns referencing the
                // map key entity, then "Value" columns, then the optional order column, all in the
                // collection table.
                for (JpaColumn col : rel.getJoinTable().getJoinColumns()) {
                    addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                    createColumnModel(attrModel, rel.getJoinTable(), col, null);
                }
                for (JpaColumn col : rel.getJoinTable().getMapKeyColumns()) {
                    addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                    JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(), col,
                            rel.getMapKeyEntityClass());
                    colModel.setType("Key");
                }
                for (JpaColumn col : rel.getJoinTable().getInverseJoinColumns()) {
                    addLinks(attrModel, col, rel.getJoinTable().getDbTable());
                    JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(), col, null);
                    colModel.setType("Value");
                }
                if (rel.getOrderColumn() != null) {
                    addLinks(attrModel, rel.getOrderColumn(), rel.getJoinTable().getDbTable());
                    JpaColumnModel colModel = createColumnModel(attrModel, rel.getJoinTable(), rel.getOrderColumn(),
                            null);
                    colModel.setType("Ordered by");
                }
                break;
        }
    }

    /**
     * Sets either the database table id or, when no database table was matched, the JPA table
     * name; returns false only for a null table, so callers can try a fallback.
     */
    private boolean addTableId(JpaColumnModel model, JpaTable tb) {
        if (tb == null) {
            return false;
        }
        if (tb.getDbTable() == null) {
            model.setTableName(tb.getName());
        } else {
            model.setTableId(tb.getDbTable().getId());
        }
        return true;
    }

    /**
     * Uses the column's explicit table name: the database id if the database has a table of that
     * name, otherwise the name itself; returns false when the column names no table.
     */
    private boolean addTableId(JpaColumnModel model, JpaColumn col) {
        if (col.getTableName() == null) {
            return false;
        } else {
            String tkey = javaApp.getDatabase().findId(col.getTableName());
            if (tkey.length() == 0) {
                model.setTableName(col.getTableName());
            } else {
                model.setTableId(tkey);
            }
            return true;
        }
    }

    /**
     * Same rule as the JpaTable overload but for a class's primary table; returns false for a null
     * class.
     */
    private boolean addTableId(JpaColumnModel model, JpaClass cl) {
        if (cl == null) {
            return false;
        }
        if (cl.getDbTable() == null) {
            model.setTableName(cl.getTableName());
        } else {
            model.setTableId(cl.getDbTable().getId());
        }
        return true;
    }

    /**
     * Like the class overload, but fills the referenced table fields instead of the table fields.
     */
    private boolean addRefTableId(JpaColumnModel model, JpaClass cl) {
        if (cl == null) {
            return false;
        }
        if (cl.getDbTable() == null) {
            model.setRefTableName(cl.getTableName());
        } else {
            model.setRefTableId(cl.getDbTable().getId());
        }
        return true;
    }

    /**
     * Builds the columns of an inverse relation from its owning side, with roles swapped so that
     * each column still points to the right table.
     */
    private void createTableInfoForRelationWithMappedBy(AttributeModel attrModel, JpaClassAttribute attr) {
        LOG.log(LogLevel.DEBUG, "createTableInfoForRelationWithMappedBy: " + attr.getJpaClass().getQualifiedName()
                + "." + attr.getName());
        // When the owning attribute cannot be resolved nothing is added here; the caller's switch
        // still runs.
        JpaClassAttribute mappedBy = attr.resolveMappedByAttribute();
        if (mappedBy == null) {
            return;
        }
        Relation rel = attr.getRelation();
        Table joinTable = null;

        // joinTable holds the database table that was last resolved; the map key and order column
        // steps below read it.
        if (mappedBy.getRelation().getJoinTable() != null) {
            joinTable = mappedBy.getRelation().getJoinTable().getDbTable();
            for (JpaColumn col : mappedBy.getRelation().getJoinTable().getJoinColumns()) {
                addLinks(attrModel, col, joinTable);
                // On the owning side's join table, its join columns point back at the owner, which
                // is this side's target, and the inverse join columns point at this class.
                createColumnModel(attrModel, mappedBy.getRelation().getJoinTable(), col, rel.getTargetTypeClass());
            }
            for (JpaColumn col : mappedBy.getRelation().getJoinTable().getInverseJoinColumns()) {
                addLinks(attrModel, col, joinTable);
                createColumnModel(attrModel, mappedBy.getRelation().getJoinTable(), col, attr.getJpaClass());
            }
        } else {
            if (mappedBy.getRelation().getJoinColumns().size() > 0) {
                // Owning-side join columns sit in the owner's table; if both classes share a table
                // name, such as a self-referencing entity, the table is left unset.
                JpaClass tableClass = rel.getTargetTypeClass();
                if (attr.getJpaClass().getTableName().equals(rel.getTargetTypeClass().getTableName())) {
                    tableClass = null;
                }
                for (JpaColumn col : mappedBy.getRelation().getJoinColumns()) {
                    // joinTable ends up as the table of the last join column, or null if that
                    // column has no resolved database column.
                    joinTable = col.getColumn() == null ? null : col.getColumn().getTable();
                    addLinks(attrModel, col, joinTable);
                    JpaColumnModel colModel = createColumnModel(attrModel, null, col, attr.getJpaClass());
                    addTableId(colModel, tableClass);
                }

            } else if (mappedBy.getRelation().getPrimaryKeyJoinColumns().size() > 0) {

                for (JpaColumn col : mappedBy.getRelation().getPrimaryKeyJoinColumns()) {
                    joinTable = col.getColumn() == null ? null : col.getColumn().getTable();
                    addLinks(attrModel, col, joinTable);
                    JpaColumnModel colModel = createColumnModel(attrModel, null, col, null);
                    addTableId(colModel, rel.getTargetTypeClass());
                }

            }
        }
        if (rel.getMapKeyColumn() != null) {
            // The map key column is linked only when it names no table or names joinTable
            // (ignoring case); its table comes from the column's own table name.
            if (rel.getMapKeyColumn().getTableName() == null
                    || (joinTable != null && joinTable.getQualifiedName().equalsIgnoreCase(
                            rel.getMapKeyColumn().getTableName()))) {
                addLinks(attrModel, rel.getMapKeyColumn(), joinTable);
            }
            JpaColumnModel colModel = createColumnModel(attrModel, null, rel.getMapKeyColumn(),
                    rel.getMapKeyEntityClass());
            colModel.setType("Key");
            addTableId(colModel, rel.getMapKeyColumn());
        }

        // The order column is linked only when a database table was found above, and its table is
        // the target class.
        if (rel.getOrderColumn() != null) {
            if (joinTable != null) {
                addLinks(attrModel, rel.getOrderColumn(), joinTable);
            }
            JpaColumnModel colModel = createColumnModel(attrModel, null, rel.getOrderColumn(), null);
            colModel.setType("Ordered by");
            addTableId(colModel, rel.getTargetTypeClass());
        }
    }

    /**
     * Returns null outside premium mode, and otherwise the ids of all the class's persistence
     * units, which is empty when it has none.
     */
    private List<String> createPersistenceUnits(JpaClass jpaClass) {
        if (!Main.isPremium) {
            return null;
        }
        List<String> list = new ArrayList<>();

        for (JpaPersistenceUnit pu : jpaClass.getPersistenceUnits().values()) {
            list.add(pu.getId());
        }
        return list;
    }

    /**
     * Owners are the embedding classes if there are any, otherwise the subclasses; each entry is
     * the class's id, a "-" and its key(), and an empty result becomes null.
     */
    private List<String> createOwner(JpaClass jpaClass) {
        List<String> owners = new ArrayList<>();

        if (jpaClass.getEmbeddingClasses().size() > 0) {
            for (JpaClass jc : jpaClass.getEmbeddingClasses().values()) {
                owners.add(javaApp.getJpaKeys().get(jc.getQualifiedName()) + "-" + jc.key());
            }
        } else if (jpaClass.getSubClasses().size() > 0) {
            for (JpaClass jc : jpaClass.getSubClasses().values()) {
                owners.add(javaApp.getJpaKeys().get(jc.getQualifiedName()) + "-" + jc.key());
            }
        }

        if (owners.isEmpty()) {
            return null;
        } else {
            return owners;
        }
    }

    /**
     * Gives each distinct sanitized text a number in order of first use: the first text gets "0"
     * and the next new one "1", and a repeated text gets its existing number again; a blank text
     * gets null.
     */
    private String createDocumentationId(String documentation) {
        if (isBlank(documentation)) {
            return null;
        }
        String descr = sanitizeJavascript(documentation);
        String descrKey = null;

        if (!javaApp.getDescriptions().containsKey(descr)) {
            descrKey = String.valueOf(javaApp.getDescriptions().size());
            javaApp.getDescriptions().put(descr, descrKey);
        } else {
            descrKey = javaApp.getDescriptions().get(descr);
        }
        return descrKey;
    }

    /**
     * Joins the qualified names with an HTML right-arrow separator; a null list gives "".
     */
    private String createHierarchyString(List<JpaClass> list) {
        if (list == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (JpaClass s : list) {
            // Each segment gets the 8-character prefix " &rarr; ", and the final substring(8)
            // strips the first one. For [A, B] the result is "A &rarr; B".
            b.append(" &rarr; " + s.getQualifiedName());
        }
        // strip the leading separator
        return b.toString().substring(8);
    }

}
