/*
 * Builds the domain-design view model from the parsed JPA application: each entity becomes a
 * ClassModel with its attribute rows, and the entities are grouped into DomainModels by package or
 * by the package-to-domain mapping. processDomains drives the work: it resolves the domain, stores
 * the ClassModel in javaApp.getDomainObjects(), then gathers attribute rows from the class and its
 * superclasses. Each row becomes an AttributeModel with icon names, a documentation key and an
 * AttributeTypeModel built by getAttributeType and its helpers. Results go into shared maps of
 * javaApp, and relation links are filled in only after every class is registered.
 */
package com.jalvinor.japedo.out.html;

import com.jalvinor.japedo.config.PropertiesConfig;
import com.jalvinor.japedo.core.Main;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.TemporalType;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.AttributePropertyModel;
import com.jalvinor.japedo.model.json.AttributeTypeModel;
import com.jalvinor.japedo.model.json.ClassModel;
import com.jalvinor.japedo.model.json.DomainModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DomainObjectFactory extends AbstractHtmlFactory {

    private static final Logger LOG = Logger.getLogger(DomainObjectFactory.class.getName());

    /**
     * Marker returned by typeOf for a type that is a known JPA class or enum but not an entity.
     */
    private static final String TYPE_JPA = "jp";

    /**
     * Marker returned by typeOf for a type that is an entity key; it takes precedence over
     * TYPE_JPA.
     */
    private static final String TYPE_DOMAIN = "do";

    /**
     * Static HTML navigation block offering the Domains and Domain Objects entries, each link
     * carrying the pertypes class and its own id.
     */
    public static final String DOMAINOBJECT_TYPES_LINK = "<p class=\"typesLabel\">Domain Design</p><ul id=\"t-ul\" style=\"padding-left: 15px\">"
            + "<li><a class=\"pertypes\" id=\"t-domain\">Domains</a></li>"
            + "<li><a class=\"pertypes\" id=\"t-allDomain\">Domain Objects</a></li>" + "</ul>";

    public DomainObjectFactory(JpaApplication javaApp, PropertiesConfig properties) {
        super(javaApp, properties);
    }

    public void processDomains() {
        // Without the premium flag nothing is built, so javaApp's domain objects and domains maps
        // are left unchanged.
        if (!Main.isPremium) {
            return;
        }

        List<Entry<String, List<JpaClass>>> entries = new ArrayList<Entry<String, List<JpaClass>>>(javaApp
                .getEntities().entrySet());

        Map<String, DomainModel> domains = new HashMap<>();

        // Only the first JpaClass of each entity entry is modelled; further classes in that list
        // are ignored.
        for (Entry<String, List<JpaClass>> entry : entries) {
            JpaClass jc = entry.getValue().get(0);

            ClassModel classModel = new ClassModel();
            classModel.setSimpleName(jc.getName().toUpperCase());
            classModel.setQualifiedName(jc.getQualifiedName());
            classModel.setId(javaApp.getJpaKeys().get(jc.getQualifiedName()));
            // Registers the class in its domain and stores that domain's id, so classes sharing a
            // package or mapped domain share one id.
            classModel.setDomain(resolveDomain(jc, domains));
            // The model is stored under its JpaClass, which is the key the relation pass below
            // uses for lookups.
            javaApp.getDomainObjects().put(jc, classModel);

            classModel.setHierarchyList(createHierarchyKeys(createHierarchyList(jc)));
            // Rows come back in a TreeMap keyed by the original, not upper-cased, attribute names,
            // so the attribute list is sorted by those names.
            Map<String, AttributeModel> map = createHierarchyRows(jc);
            classModel.setAttributes(new ArrayList<AttributeModel>(map.values()));
        }

        // Domains are published, keyed by their id, only after all entities are processed, so each
        // already holds its full package and object lists.
        for (DomainModel dm : domains.values()) {
            javaApp.getDomains().put(dm.getId(), dm);
        }

        // Relation targets may be processed after the referring class, so links to other
        // ClassModels are resolved only once every entity is registered; a target with no
        // ClassModel yields null.
        for (ClassModel cm : javaApp.getDomainObjects().values()) {
            for (AttributeModel am : cm.getAttributes()) {
                if (am.getType().getRelation() != null) {
                    ClassModel relation = javaApp.getDomainObjects().get(am.getType().getRelation());
                    am.getType().setDomainRelation(relation);
                }
            }
        }
    }

    /**
     * Maps the package to a domain name via javaApp.getDomainsMap(), falling back to the package
     * name, and creates the DomainModel on first use. The id is the map size after insertion, so
     * the first distinct domain gets "1" and the next "2". Example: package shop.order with no
     * mapping, seen first, becomes domain shop.order with id "1", and its class Order with key k
     * adds "ORDER|k".
     */
    private String resolveDomain(JpaClass jc, Map<String, DomainModel> domains) {
        String packageName = jc.getPackageName();
        String bc = javaApp.getDomainsMap().get(packageName);
        bc = (bc != null) ? bc : packageName;
        DomainModel bcm = domains.get(bc);
        if (bcm == null) {
            bcm = new DomainModel();
            domains.put(bc, bcm);
            bcm.setName(bc);
            bcm.setId(String.valueOf(domains.size()));
        }
        bcm.getPackages().add(packageName);
        bcm.getDomainObjectIds().add(
                jc.getName().toUpperCase() + "|" + javaApp.getJpaKeys().get(jc.getQualifiedName()));
        return bcm.getId();
    }

    /**
     * Collects the class and its ancestors, subclass first, keeping only those marked ENTITY.
     * Non-entity superclasses are skipped, yet their own superclasses are still visited.
     */
    @Override
    protected void hierarchyToList(JpaClass jpaClass, List<JpaClass> list) {
        if (jpaClass.getPersistentType() == PersistentType.ENTITY) {
            list.add(jpaClass);
        }
        if (jpaClass.getSuperClass() != null) {
            hierarchyToList(jpaClass.getSuperClass(), list);
        }
    }

    /**
     * Merges the rows of the class with those of its whole superclass chain. Superclass rows are
     * put last, so when both levels have an attribute with the same name, the superclass's
     * AttributeModel replaces the subclass's.
     */
    private Map<String, AttributeModel> createHierarchyRows(JpaClass jclass) {
        Map<String, AttributeModel> map = new TreeMap<String, AttributeModel>();

        map.putAll(createRows(jclass));

        if (jclass.getSuperClass() != null) {
            map.putAll(createHierarchyRows(jclass.getSuperClass()));
        }
        return map;
    }

    /**
     * Builds one AttributeModel per attribute of a single class, keyed by the attribute's original
     * name.
     */
    private Map<String, AttributeModel> createRows(JpaClass jpaClass) {
        Map<String, AttributeModel> map = new TreeMap<String, AttributeModel>();

        for (JpaClassAttribute attr : jpaClass.getAttributes().values()) {

            // skip "#Id" typed attributes and the discriminator column
            if ("#Id".equals(attr.getType()) || "#DiscriminatorColumn".equals(attr.getName())) {
                continue;
            }
            else if ((attr.getEmbeddedClass() != null) && (attr.getRelation() == null)) {
                // An embedded value without a relation is flattened: its attributes become rows of
                // the owning class, recursing through nested embeddables. An embedded class that
                // has a relation stays a single row.
                map.putAll(createRows(attr.getEmbeddedClass()));
                continue;
            }
            AttributeModel amodel = new AttributeModel();
            map.put(attr.getName(), amodel);
            amodel.setName(attr.getName().toUpperCase());
            amodel.setId(attr.hashId());
            // Owning class id is the application's key for the class, a dash, then the class's own
            // key().
            amodel.setOwningClassId(javaApp.getJpaKeys().get(jpaClass.getQualifiedName()) + "-" + jpaClass.key());

            String pk = pkIcon(attr);

            String re = relIcon(attr);
            // A property model is created only when the attribute is a primary key or has a
            // relation icon; otherwise the properties stay unset.
            if ((pk != null) || (re != null)) {
                AttributePropertyModel pmodel = new AttributePropertyModel();
                amodel.setProperties(pmodel);
                pmodel.setIsId(pk != null);
                pmodel.setRelationIconName(re);
            }

            // Descriptions are looked up by their sanitized text, so attributes with identical
            // descriptions share one documentation id.
            String descrKey = javaApp.getDescriptions().get(sanitizeJavascript(attr.getDescription()));
            amodel.setDocumentationId(descrKey);

            amodel.setType(getAttributeType(attr));
        }

        return map;
    }

    /**
     * Builds the display type and a plain-text rawType for three shapes: a generic declared type,
     * a plain type, and a plain type whose relation shows it is really a collection or map.
     * Example: java.util.List<java.lang.String> without a relation gives type "list of ",
     * valueType "String" and rawType "list of String".
     */
    private AttributeTypeModel getAttributeType(JpaClassAttribute attribute) {
        AttributeTypeModel typeModel = new AttributeTypeModel();
        StringBuilder raw = new StringBuilder();

        int index1 = attribute.getType().indexOf("<");
        // index1 > 0 also rules out a type starting with "<"; the generic arguments are read
        // between the first "<" and the first ">".
        if (index1 > 0) {
            typeModel.setType(mapToPseudoType(attribute.getType().substring(0, index1), null) + " of ");
            int index2 = attribute.getType().indexOf(">");
            String genericType = attribute.getType().substring(index1 + 1, index2);
            String[] generics = genericType.split(",");
            // Converted containers show only pseudo types of the first one or two generic
            // arguments plus a tag; e.g. java.util.Map<java.lang.String,java.lang.Integer> gives
            // "map of alphanumeric,numeric (converted)".
            if (attribute.isConverted()) {
                String t = typeModel.getType();
                if (generics.length == 1) {
                    t += mapToPseudoType(generics[0], null) + " (converted)";
                }
                else {
                    t += mapToPseudoType(generics[0], null) + "," + mapToPseudoType(generics[1], null)
                            + " (converted)";
                }
                typeModel.setType(t);
                raw.append(typeModel.getType());
            }
            else {
                raw.append(typeModel.getType());
                // One generic argument means a collection; two or more are treated as a map.
                if (generics.length == 1) {
                    collectionType(typeModel, attribute.getEmbeddedClass(), attribute, raw);
                }
                else {
                    mapType(typeModel, attribute, raw);
                }
            }
        }
        else {
            // A non-empty hash id means the type is a known class, so it is linked by id and
            // tagged "do" or "jp" instead of being named.
            String hcv = findHashId(attribute.getEmbeddedClass(), attribute.getType(), raw, typeModel);
            if (hcv.length() == 0) {
                typeModel.setType(mapToPseudoType(attribute.getType(), attribute.getTemporalType()));
                raw.append(typeModel.getType());
            }
            else {
                typeModel.setValueId(hcv);
                typeModel.setDomainOrJpaValue(typeOf(attribute.getType()));
            }

            // A relation can show that a non-generic declared type is a container. Both branches
            // overwrite the type and start a new rawType, dropping whatever was appended above.
            if (attribute.getRelation() != null) {
                if (attribute.getRelation().getMapKeyType() != null) {
                    typeModel.setType(mapToPseudoType(attribute.getType(), attribute.getTemporalType()) + " of ");
                    raw = new StringBuilder(typeModel.getType());
                    mapType(typeModel, attribute, raw);
                }
                else if ((attribute.getRelation().getTargetType() != null)
                        && (!attribute.getRelation().getTargetType().equals(attribute.getType()))) {
                    // A target type that differs from the declared type means the declared type
                    // holds the target; e.g. java.util.Set targeting shop.Item gives "list of "
                    // followed by the target.
                    typeModel.setType(mapToPseudoType(attribute.getType(), attribute.getTemporalType()) + " of ");
                    raw = new StringBuilder(typeModel.getType());
                    collectionType(typeModel, attribute.getEmbeddedClass(), attribute, raw);
                }
            }
        }

        typeModel.setRawType(raw.toString());
        return typeModel;
    }

    /**
     * Fills the element type of a collection. Without a relation, the first generic argument is
     * shown as its short Java name rather than as a pseudo type. With a relation, the target type
     * is linked by hash id when known and otherwise mapped to a pseudo type.
     */
    private void collectionType(AttributeTypeModel typeModel, JpaClass embedded, JpaClassAttribute attribute,
            StringBuilder raw) {
        if (attribute.getRelation() == null) {
            typeModel.setValueType(mapLobToPseudoType(attribute.getType())[0]);
            raw.append(typeModel.getValueType());
        }
        else {
            String target = attribute.getRelation().getTargetType();
            String id = findHashId(embedded, target, raw, typeModel);
            if (id.length() == 0) {
                typeModel.setValueType(mapToPseudoType(target, null));
                raw.append(typeModel.getValueType());
            }
            else {
                typeModel.setValueId(id);
                typeModel.setDomainOrJpaValue(typeOf(target));
            }
        }
    }

    /**
     * Fills the key and value of a map the same way collectionType fills an element, writing "key,
     * value" into rawType. With a relation, the key comes from the relation's map key type and key
     * entity class and the value from its target type.
     */
    private void mapType(AttributeTypeModel typeModel, JpaClassAttribute attribute, StringBuilder raw) {

        if (attribute.getRelation() == null) {
            String[] st = mapLobToPseudoType(attribute.getType());
            typeModel.setMapKeyType(st[0]);
            typeModel.setValueType(st[1]);
            raw.append(typeModel.getMapKeyType());
            raw.append(", ");
            raw.append(typeModel.getValueType());
        }
        else {
            String mapKeyId = findHashId(attribute.getRelation().getMapKeyEntityClass(),
                    attribute.getRelation().getMapKeyType(), raw, typeModel);
            if (mapKeyId.length() == 0) {
                typeModel.setMapKeyType(mapToPseudoType(attribute.getRelation().getMapKeyType(), null));
                raw.append(typeModel.getMapKeyType());
            }
            else {
                typeModel.setMapKeyId(mapKeyId);
                typeModel.setDomainOrJpaKey(typeOf(attribute.getRelation().getMapKeyType()));
            }
            raw.append(", ");
            String id = findHashId(attribute.getEmbeddedClass(), attribute.getRelation().getTargetType(), raw,
                    typeModel);
            if (id.length() == 0) {
                typeModel.setValueType(mapToPseudoType(attribute.getRelation().getTargetType(), null));
                raw.append(typeModel.getValueType());
            }
            else {
                typeModel.setValueId(id);
                typeModel.setDomainOrJpaValue(typeOf(attribute.getRelation().getTargetType()));
            }
        }
    }

    /**
     * Returns the generic arguments with the java.util. and java.lang. prefixes removed; e.g.
     * java.util.Map<java.lang.String,java.lang.Long> gives [String, Long]. It assumes the type
     * ends with ">", and a type with no "<" after its first character gives ["?", "?"].
     */
    private String[] mapLobToPseudoType(String javaType) {
        String type = javaType.replaceAll("java.util.", "");
        type = type.replaceAll("java.lang.", "");

        int pos = type.indexOf("<");
        if (pos > 0) {
            type = type.substring(pos + 1, type.length() - 1);
            return type.split(",");
        }

        return new String[] { "?", "?" };
    }

    /**
     * Reduces a Java type name to a display category; null gives an empty string. Date and the
     * Calendar types depend on the temporal type and default to timestamp when none is given. Any
     * unlisted type falls back to its lower-cased simple name; e.g. shop.OrderStatus gives
     * "orderstatus".
     */
    private String mapToPseudoType(String javaType, TemporalType temporalType) {
        if (javaType == null) {
            return "";
        }
        switch (javaType) {
            case "java.lang.String":
            case "java.lang.Character":
            case "java.lang.Character[]":
            case "char":
            case "char[]":
            case "java.util.Locale":
            case "java.util.TimeZone":
            case "java.net.URL":
            case "java.lang.Class":
            case "java.sql.Clob":
            case "java.util.UUID":
            case "java.sql.NClob":
                return "alphanumeric";
            case "int":
            case "java.lang.Integer":
            case "double":
            case "java.lang.Double":
            case "float":
            case "java.lang.Float":
            case "long":
            case "java.lang.Long":
            case "short":
            case "java.lang.Short":
            case "byte":
            case "java.lang.Byte":
            case "java.math.BigInteger":
            case "java.math.BigDecimal":
            case "java.time.Duration":
                return "numeric";
            case "java.util.Date":
            case "java.util.Calendar":
            case "java.util.GregorianCalendar":
                if (temporalType == null) {
                    temporalType = TemporalType.TIMESTAMP;
                }
                switch (temporalType) {
                    case DATE:
                        return "date";
                    case TIME:
                        return "time";
                    default:
                        return "timestamp";
                }
            case "java.sql.Timestamp":
            case "java.time.Instant":
            case "java.time.ZonedDateTime":
            case "java.time.LocalDateTime":
            case "java.time.OffsetDateTime":
                return "timestamp";
            case "java.time.LocalDate":
            case "java.sql.Date":
                return "date";
            case "java.sql.Time":
            case "java.time.LocalTime":
            case "java.time.OffsetTime":
                return "time";
            case "boolean":
            case "java.lang.Boolean":
                return "boolean";
            case "byte[]":
            case "java.sql.Blob":
            case "java.lang.Byte[]":
                return "binary";
            // Containers yield "list" or "map", which getAttributeType uses as the prefix before "
            // of ".
            case "java.util.Collection":
            case "java.util.List":
            case "java.util.Set":
            case "java.util.ArrayList":
            case "java.util.LinkedList":
                return "list";
            case "java.util.Map":
            case "java.util.HashMap":
                return "map";
        }

        int index = javaType.lastIndexOf(".");
        if (index > 0) {
            return javaType.substring(index + 1).toLowerCase();
        }
        else {
            return javaType.toLowerCase();
        }
    }

    /**
     * True only when the attribute's column is in the class's own table and, if the class has a
     * top owning class, also in that class's table. An attribute without column information is
     * never counted as in the same table.
     */
    private boolean isColumnInSameTable(JpaClassAttribute attr) {
        if ((attr.getJpaColumn() == null) || (attr.getJpaColumn().getColumn() == null)) {
            return false;
        }
        if (attr.getJpaClass().getDbTable().getQualifiedName()
                .equals(attr.getJpaColumn().getColumn().getTable().getQualifiedName())
                && ((attr.getJpaClass().getTopOwningJpaClass() == null) || (attr.getJpaClass().getTopOwningJpaClass()
                        .getDbTable().getQualifiedName()
                        .equals(attr.getJpaColumn().getColumn().getTable().getQualifiedName())))) {
            return true;
        }
        return false;
    }

    /**
     * Marks a non-embedded attribute flagged as id, or a primary key column in the class's own
     * table. Because isColumnInSameTable returns true only when the column exists, isPrimaryKey is
     * never read on a missing column.
     */
    private String pkIcon(JpaClassAttribute attr) {
        if (((attr.getEmbeddedClass() == null) && attr.isId())
                || ((isColumnInSameTable(attr) && attr.getJpaColumn().getColumn().isPrimaryKey()))) {
            return Icon.UNIQUE_ID_PK.name();
        }
        return null;
    }

    /**
     * Returns null when there is no relation or when the relation type has no icon.
     */
    private String relIcon(JpaClassAttribute attr) {
        if (attr.getRelation() != null) {
            Icon icon = Icon.getRelationIcon(attr.getRelation());
            if (icon != null) {
                return icon.name();
            }
        }
        return null;
    }

    /**
     * Classifies a qualified type name for linking. Entities are checked first, so a type also
     * found in getAllJpaClasses is still tagged as a domain object; unknown names give null.
     */
    private String typeOf(String name) {
        if (javaApp.getEntities().containsKey(name)) {
            return TYPE_DOMAIN;
        }
        else if (javaApp.getAllJpaClasses().containsKey(name) || javaApp.getEnums().containsKey(name)) {
            return TYPE_JPA;
        }
        return null;
    }

}
