/*
 * Builds a JpaApplication model by scanning the classpath with ClassGraph and reading each class's
 * annotations, methods and fields through reflection. execute first resolves persistence units
 * into ormMappedClasses, then sorts every scanned class into entity, embeddable, mapped
 * superclass, converter, enum or other. analysePersistentType loads a class and feeds its class
 * annotations, non-static methods and non-static fields to analyseAnnotation, which switches on
 * the annotation name and hands member values to the overloaded analyseAnnotationValues methods
 * that fill columns, tables, overrides, relations and id generators. All results collect in the
 * shared application field; after the scan SourceInspector resolves the model and dependency paths
 * are attached.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.config.JavaConfig;
import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.core.ErrorType;
import com.jalvinor.japedo.core.JapedoRuntimeException;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.CascadeType;
import com.jalvinor.japedo.model.jpa.EnumConstant;
import com.jalvinor.japedo.model.jpa.EnumType;
import com.jalvinor.japedo.model.jpa.FetchType;
import com.jalvinor.japedo.model.jpa.IdGenerationType;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaOverride;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.RelationType;
import com.jalvinor.japedo.model.jpa.TemporalType;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * inspects the JPA/ORM relevant java classes and extracts ORM metadata into JpaApplication.
 */
public class ClassInspector extends JavaDocExecutor {

    private static final Logger LOG = Logger.getLogger(ClassInspector.class.getName());

    /**
     * The single model that every analyse method writes into; execute returns this same instance,
     * so calling execute twice on one inspector adds to the earlier results instead of starting
     * over.
     */
    private JpaApplication application = new JpaApplication();

    /**
     * Qualified class name to JpaClass as reported by the persistence unit scan; execute replaces
     * it before the class scan, and createJpaClass reads it to decide whether an unannotated class
     * still counts as persistent.
     */
    private Map<String, JpaClass> ormMappedClasses = new HashMap<>();

    public ClassInspector() {
    }

    /**
     * 
     * @param jpaConfig
     *            the java configuration
     * @param tempDir path to a directory on disk
     * @throws IOException
     */
    @Override
    public JpaApplication execute(JavaConfig jpaConfig, String tempDir) throws IOException {
        // With no configuration nothing is scanned and the current, initially empty, model is
        // returned.
        if (jpaConfig == null) {
            return application;
        }
        application.addExcludedSources(jpaConfig.getExcludedSources());
        // Stays false unless SourceInspector reports success; a false value makes execute throw at
        // the end instead of returning the model.
        boolean okay = false;
        // The scanner receives the shared application and must run before the class scan, because
        // createJpaClass consults ormMappedClasses and assignPersistenceUnits reads the
        // application's persistence units.
        PersistenceUnitScanner puScanner = new PersistenceUnitScanner(application);
        this.ormMappedClasses = puScanner.resolvePersistenceUnits();

        // No packages are restricted, so the whole classpath is scanned; annotation info must be
        // enabled for hasAnnotation below, and try-with-resources closes the scan result even when
        // analysis throws.
        try (ScanResult scanResult = new ClassGraph().enableAnnotationInfo().enableClassInfo().scan()) {
            ClassInfoList classes = scanResult.getAllClasses();

            // The order of checks sets precedence: a class carrying both Entity and Embeddable is
            // analysed as an entity, and an enum is treated as an enum only when it has none of
            // the four JPA annotations; everything else goes through NON_JPA_CLASS, where
            // createJpaClass decides whether it is analysed.
            classes.forEach(c -> {
                if (c.hasAnnotation(PersistentType.ENTITY.getClassname()))
                    analysePersistentType(c, PersistentType.ENTITY);
                else if (c.hasAnnotation(PersistentType.EMBEDDABLE.getClassname()))
                    analysePersistentType(c, PersistentType.EMBEDDABLE);
                else if (c.hasAnnotation(PersistentType.MAPPEDSUPERCLASS.getClassname()))
                    analysePersistentType(c, PersistentType.MAPPEDSUPERCLASS);
                else if (c.hasAnnotation(PersistentType.CONVERTER.getClassname()))
                    analysePersistentType(c, PersistentType.CONVERTER);
                else if (c.isEnum())
                    analyseEnum(c);
                else
                    analysePersistentType(c, PersistentType.NON_JPA_CLASS);
            });

            // Runs only after every class has been registered, since it works across the full set
            // of analysed classes.
            application.completeOverriddenOrmClasses();
            SourceInspector inspector = new SourceInspector();
            okay = inspector.analyseAndResolve(application);

            // Two maps are built with the flag false and true; putAll lets entries of the
            // false-flag map replace those of the true-flag map that have the same key.
            Map<String, Path> depmap = resolveDependencies(jpaConfig.getBinaries(), tempDir, false);
            Map<String, Path> depmapWithDoubles = resolveDependencies(jpaConfig.getBinaries(), tempDir, true);
            depmapWithDoubles.putAll(depmap);
            // Collecting the values into a HashSet keeps each path once even when several keys
            // point to it.
            application.setDependencyPaths(new HashSet<Path>(depmapWithDoubles.values()));
            processDependencies(application, depmapWithDoubles);
        } catch (Throwable e) {
            // analyseAnnotation() throws RuntimeExceptions if annotation values cannot be read
            LOG.log(LogLevel.ERROR, e.getMessage(), e);
            // Any failure in the scan, including the RuntimeExceptions wrapped by
            // analyseAnnotation, is reported as a single INTERNAL_ERROR carrying only the message;
            // errors already collected in the application are not passed on here, and the original
            // throwable is only logged.
            Set<AnalyzeError> errors = new HashSet<>();
            errors.add(new AnalyzeError(ErrorType.INTERNAL_ERROR, e.getMessage()));
            throw new JapedoRuntimeException("Failed to analyze binaries ", errors);
        }

        if (okay) {
            return application;
        } else {
            // Reached when SourceInspector returned false; the errors it collected in the
            // application are attached to the exception.
            throw new JapedoRuntimeException("Failed to analyze binaries ", application.getErrors());
        }
    }

    /**
     * Registers a loaded enum with its constants in declaration order; any failure while loading
     * or reading the class is caught below, logged as a warning, and the enum is skipped.
     */
    private void analyseEnum(ClassInfo ci) {
        try {
            Class c = ci.loadClass(true);
            // Class.getEnumConstants returns null when the loaded class is not an enum type; such
            // a class is left out without being registered.
            if (c.getEnumConstants() == null) {
                return;
            }
            com.jalvinor.japedo.model.jpa.Enum enumType = new com.jalvinor.japedo.model.jpa.Enum();
            enumType.setName(c.getSimpleName());
            enumType.setQualifiedName(c.getCanonicalName());
            // The enum is put in the map before its constants are added, which is fine because the
            // map holds this same object.
            application.getEnums().put(enumType.getQualifiedName(), enumType);

            for (Object cons : c.getEnumConstants()) {
                EnumConstant value = new EnumConstant();
                // Uses toString, so an enum constant that overrides toString contributes that text
                // instead of its declared name.
                value.setName(cons.toString());
                // The ordinal is the list size before adding, so the first constant gets 0, the
                // second 1, and so on.
                value.setOrdinal(enumType.getValues().size());
                enumType.getValues().add(value);
            }
        } catch (Throwable e) {
            LOG.log(LogLevel.WARN, "Ignore Enum " + ci.getName() + " due to loading errors: " + e.getMessage());
        }
    }

    /**
     * Builds one JpaClass from a scanned class; analysis order is class annotations, then methods,
     * then fields.
     */
    private void analysePersistentType(ClassInfo ci, PersistentType jpaType) {
        JpaClass clazz = createJpaClass(ci, jpaType);
        // createJpaClass returns null for an unannotated class that is not ORM-mapped and for a
        // name already registered, so each class name is analysed at most once.
        if (clazz == null) {
            return;
        }

        // The JpaClass was already registered by createJpaClass, so when loading fails it stays in
        // the model with only its name and type.
        Class c;
        try {
            c = ci.loadClass(true);
        } catch (Throwable e) {
            LOG.log(LogLevel.WARN, "ignore class " + ci.getName() + " due to loading errors: " + e.getMessage());
            return;
        }
        LOG.log(LogLevel.DEBUG, "found " + jpaType + " class " + c.getName());
        clazz.setAbstract(Modifier.isAbstract(c.getModifiers()));
        clazz.setName(c.getSimpleName());
        clazz.setQualifiedName(c.getCanonicalName());
        Class<?> superclass = c.getSuperclass();
        // The superclass is stored by binary name (with a dollar sign for nested classes), while
        // the class itself is named by canonical name; Object is left out so a root class has no
        // superclass name.
        if (superclass != null && !"java.lang.Object".equals(superclass.getName())) {
            clazz.setSuperClassName(superclass.getName());
        }
        // Only directly declared interfaces are checked; a class that inherits Serializable
        // through its superclass or a sub-interface is not flagged here.
        if (Set.of(c.getInterfaces()).contains(Serializable.class)) {
            clazz.setSerializable(true);
        }

        // Class annotations go first so an explicit Access value on the class is set before
        // analyseMethod and analyseAttribute try to infer access from Id, which they only do while
        // the access type is still null.
        Set.of(c.getAnnotations()).stream().forEach(a -> analyseAnnotation(a, clazz));

        // Methods are handled before fields, so when Id appears on both a getter and a field of
        // the same class, PROPERTY access is the one inferred; getDeclaredMethods covers only this
        // class, not inherited members.
        Set.of(c.getDeclaredMethods()).stream().filter(m -> !Modifier.isStatic(m.getModifiers()))
                .forEach(m -> analyseMethod(m, clazz));

        Set.of(c.getDeclaredFields()).stream().filter(f -> !Modifier.isStatic(f.getModifiers()))
                .forEach(f -> analyseAttribute(f, clazz));

    }

    /**
     * Creates one candidate attribute per non-static field; the annotation loop runs first so the
     * target map and the Lob flag are known before the attribute exists.
     */
    private void analyseAttribute(Field f, JpaClass clazz) {
        Map<String, JpaClassAttribute> map = clazz.getFieldCandidateAttributes();
        boolean isLob = false;

        // A field with the Java transient modifier goes to the transient map even without a JPA
        // Transient annotation.
        if (Modifier.isTransient(f.getModifiers())) {
            map = clazz.getFieldCandidateTransientAttributes();
        }

        for (Annotation a : f.getAnnotations()) {
            switch (a.annotationType().getName()) {
            case "javax.persistence.Transient":
                map = clazz.getFieldCandidateTransientAttributes();
                break;
            case "javax.persistence.Id":
            case "javax.persistence.EmbeddedId":
                // Only the first Id or EmbeddedId seen sets FIELD access, and only when neither
                // the class annotations nor an earlier method set one.
                if (clazz.getAccessType() == null) {
                    clazz.setAccessType(AccessType.FIELD);
                }
                break;
            case "javax.persistence.Lob":
                isLob = true;
                break;
            default:
            }
        }

        JpaClassAttribute attr = new JpaClassAttribute();
        attr.setName(f.getName());
        // Uses the canonical type name, so an array field reads as byte[] and a nested class uses
        // a dot rather than a dollar sign.
        attr.setType(f.getType().getCanonicalName());
        attr.setJpaClass(clazz);
        // Attributes are keyed by field name, so a second put under the same name replaces the
        // earlier one.
        map.put(attr.getName(), attr);

        Type genericType = f.getGenericType();
        // Any parameterized type creates a relation unless the field is a Lob: a List<Address>
        // sets target type Address, and a Map<String, Phone> sets key type String and target type
        // Phone; getRelation(true) creates the relation, and the following getRelation() relies on
        // that.
        if (genericType instanceof ParameterizedType && !isLob) {
            Type[] types = ((ParameterizedType) genericType).getActualTypeArguments();
            if (types.length == 1) {
                attr.getRelation(true).setTargetType(types[0].getTypeName());
            } else if (types.length > 1) {
                attr.getRelation(true).setMapKeyType(types[0].getTypeName());
                attr.getRelation().setTargetType(types[1].getTypeName());
            }
        }

        // Annotations are read after the generic target is set, so targetEntity and targetClass
        // see it and keep it.
        Set.of(f.getAnnotations()).stream().forEach(a -> analyseAnnotation(a, attr));

    }

    /**
     * Mirrors analyseAttribute for getter methods, writing to the property candidate maps; there
     * is no modifier check, only the Transient annotation moves an attribute to the transient map.
     */
    private void analyseMethod(Method m, JpaClass clazz) {
        Map<String, JpaClassAttribute> map = clazz.getPropertyCandidateAttributes();
        boolean isLob = false;

        // This loop runs for every non-static method, so an Id on a method that is not a getter
        // still sets PROPERTY access before the name check below returns.
        for (Annotation a : m.getAnnotations()) {
            switch (a.annotationType().getName()) {
            case "javax.persistence.Transient":
                map = clazz.getPropertyCandidateTransientAttributes();
                break;
            case "javax.persistence.Id":
            case "javax.persistence.EmbeddedId":
                if (clazz.getAccessType() == null) {
                    clazz.setAccessType(AccessType.PROPERTY);
                }
                break;
            case "javax.persistence.Lob":
                isLob = true;
                break;
            default:
            }
        }

        // equals and hashCode are detected by name only, regardless of parameters or return type.
        if ("equals".equals(m.getName())) {
            clazz.setEqualsPresent(true);
        }
        if ("hashCode".equals(m.getName())) {
            clazz.setHashCodePresent(true);
        }

        String attrName = null;
        // getFirstName becomes firstName and isActive becomes active; names such as get, getx or
        // isolate do not match, and parameters are not checked, so a get method that takes
        // arguments also becomes an attribute.
        if (m.getName().matches("^get[A-Z].*")) {
            attrName = m.getName().substring(3, 4).toLowerCase() + m.getName().substring(4);
        }
        if (m.getName().matches("^is[A-Z].*")) {
            attrName = m.getName().substring(2, 3).toLowerCase() + m.getName().substring(3);
        }
        // Methods that are not getters stop here after contributing only their access type and
        // equals or hashCode flags.
        if (attrName == null) {
            return;
        }

        JpaClassAttribute attr = new JpaClassAttribute();
        attr.setName(attrName);
        // Uses Class.getName, unlike the field path's canonical name, so the two differ for arrays
        // and nested classes.
        attr.setType(m.getReturnType().getName());
        attr.setJpaClass(clazz);
        map.put(attr.getName(), attr);

        Type retType = m.getGenericReturnType();
        // Same generic handling as for fields: one type argument sets the target type, two set the
        // map key and target types, and a Lob return type creates no relation here.
        if (retType instanceof ParameterizedType && !isLob) {
            Type[] types = ((ParameterizedType) retType).getActualTypeArguments();
            if (types.length == 1) {
                // Set or List
                attr.getRelation(true).setTargetType(types[0].getTypeName());
            } else if (types.length > 1) {
                // Map
                attr.getRelation(true).setMapKeyType(types[0].getTypeName());
                attr.getRelation().setTargetType(types[1].getTypeName());
            }
        }

        // Read after the generic target is known, so relation annotations keep the target taken
        // from the return type.
        Set.of(m.getAnnotations()).stream().forEach(a -> analyseAnnotation(a, attr));
    }

    /**
     * Maps one attribute-level annotation onto the attribute and records its name in the
     * attribute's annotation list; Transient is not recorded, and any checked or unchecked failure
     * is rethrown as RuntimeException, which aborts the whole scan in execute.
     */
    private void analyseAnnotation(Annotation ann, JpaClassAttribute attr) {
        try {
            switch (ann.annotationType().getName()) {
            case "javax.persistence.AssociationOverride":
            case "javax.persistence.AttributeOverride": {
                // The override is added to the list before its values are read, so it appears even
                // if some values are empty.
                JpaOverride ao = new JpaOverride();
                attr.getOverrides().add(ao);
                analyseAnnotationValues(ann, ao);
            }
                break;
            case "javax.persistence.CollectionTable":
            case "javax.persistence.JoinTable": {
                // CollectionTable, JoinTable and MapKeyColumn share the relation's one join table:
                // whichever annotation is read first creates it, and the others fill the same
                // object.
                JpaTable jt = attr.getRelation(true).getJoinTable();
                if (jt == null) {
                    jt = new JpaTable();
                    attr.getRelation().setJoinTable(jt);
                }
                analyseAnnotationValues(ann, jt);
            }
                break;
            case "javax.persistence.Column": {
                JpaColumn jc = new JpaColumn();
                attr.setJpaColumn(jc);
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.Convert":
                attr.setConverted(true);
                // Converting drops any relation created from the generic type, so a converted
                // List<String> is kept as a plain converted attribute.
                if (attr.getRelation() != null) {
                    attr.setRelation(null);
                }
                break;
            case "javax.persistence.ElementCollection":
                // Relies on the type string starting with java.util.Map to pick the map variant;
                // every other type becomes a list element collection.
                if (attr.getType().startsWith("java.util.Map")) {
                    attr.getRelation(true).setRelationType(RelationType.MAP_ELEMENTCOLLECTION);
                } else {
                    attr.getRelation(true).setRelationType(RelationType.LIST_ELEMENTCOLLECTION);
                }
                analyseAnnotationValues(ann, attr);
                break;
            // EmbeddedId marks the attribute as id but, unlike Id, does not add it to the class's
            // id attributes.
            case "javax.persistence.EmbeddedId":
                attr.setId(true);
                break;
            case "javax.persistence.Id": {
                attr.getJpaClass().getIdAttributes().add(attr);
                attr.setId(true);
            }
                break;
            case "javax.persistence.JoinColumn": {
                JpaColumn jc = new JpaColumn();
                attr.getRelation(true).getJoinColumns().add(jc);
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.ManyToMany":
                attr.getRelation(true).setRelationType(RelationType.MANYTOMANY);
                analyseAnnotationValues(ann, attr);
                break;
            case "javax.persistence.ManyToOne":
                attr.getRelation(true).setRelationType(RelationType.MANYTOONE);
                analyseAnnotationValues(ann, attr);
                break;
            case "javax.persistence.MapKey":
            case "javax.persistence.MapKeyJoinColumn": {
                JpaColumn jc = new JpaColumn();
                // The table name is preset to an asterisk before the values are read, so a table
                // value from MapKeyJoinColumn replaces it, while MapKey, which has no table
                // member, keeps it.
                jc.setTableName("*");
                attr.getRelation(true).setMapKeyColumn(jc);
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.MapKeyColumn": {
                JpaTable jt = attr.getRelation(true).getJoinTable();
                if (jt == null) {
                    jt = new JpaTable();
                    attr.getRelation().setJoinTable(jt);
                }
                JpaColumn jc;
                // Only one map key column is kept: the first MapKeyColumn creates it and any later
                // one writes over the same object.
                if (jt.getMapKeyColumns().size() == 0) {
                    jc = new JpaColumn();
                    jt.getMapKeyColumns().add(jc);
                } else {
                    jc = jt.getMapKeyColumns().get(0);
                }
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.MapsId":
                analyseAnnotationValues(ann, attr);
                break;
            case "javax.persistence.OneToMany":
                attr.getRelation(true).setRelationType(RelationType.ONETOMANY);
                analyseAnnotationValues(ann, attr);
                break;
            case "javax.persistence.OneToOne":
                attr.getRelation(true).setRelationType(RelationType.ONETOONE);
                analyseAnnotationValues(ann, attr);
                break;
            case "javax.persistence.OrderColumn": {
                JpaColumn jc = new JpaColumn();
                attr.getRelation(true).setOrderColumn(jc);
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.PrimaryKeyJoinColumn": {
                JpaColumn jc = new JpaColumn();
                attr.getRelation(true).getPrimaryKeyJoinColumns().add(jc);
                analyseAnnotationValues(ann, jc);
            }
                break;
            case "javax.persistence.SequenceGenerator": {
                // The generator is not registered here; analyseAnnotationValues adds it to the
                // application's generators when it reads the name member.
                IdGenerator ig = new IdGenerator(this.application, IdGenerationType.SEQUENCE);
                analyseAnnotationValues(ann, ig);
            }
                break;
            case "javax.persistence.TableGenerator": {
                IdGenerator ig = new IdGenerator(this.application, IdGenerationType.TABLE);
                analyseAnnotationValues(ann, ig);
            }
                break;
            case "javax.persistence.Transient":
                // Returns before the name is recorded, so Transient never appears in the
                // attribute's annotation list.
                return;
            case "javax.persistence.Version":
                attr.setVersionAttribute(true);
                break;
            default:
                // Every other annotation, including non-JPA ones, is passed to the value reader,
                // which ignores members it has no case for, and its name is still recorded below.
                analyseAnnotationValues(ann, attr);
            }
            attr.getAnnotations().add(ann.annotationType().getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Class-level counterpart of the attribute dispatcher; it records no annotation names and
     * wraps any failure in a RuntimeException in the same way.
     */
    private void analyseAnnotation(Annotation ann, JpaClass clazz) {
        try {
            switch (ann.annotationType().getName()) {
            case "javax.persistence.AssociationOverride":
            case "javax.persistence.AttributeOverride": {
                JpaOverride ao = new JpaOverride();
                clazz.getOverrides().add(ao);
                analyseAnnotationValues(ann, ao);
            }
                break;
            case "javax.persistence.SecondaryTable": {
                JpaTable table = new JpaTable();
                // The secondary table is stored as a map key with a null value, and is filled only
                // after being put.
                clazz.getSecondaryTables().put(table, null);
                analyseAnnotationValues(ann, table);
            }
                break;
            case "javax.persistence.DiscriminatorColumn": {
                // DiscriminatorColumn values go to the shared discriminator attribute, whose
                // reader turns discriminatorType, length and name into a type and column.
                JpaClassAttribute discriminator = SourceInspector.getOrCreateDiscriminatorAttribute(clazz);
                analyseAnnotationValues(ann, discriminator);
            }
                break;
            case "javax.persistence.PrimaryKeyJoinColumn": {
                JpaColumn jk = new JpaColumn();
                clazz.getPrimaryKeyJoinColumns().add(jk);
                analyseAnnotationValues(ann, jk);
            }
                break;
            case "javax.persistence.SequenceGenerator": {
                IdGenerator ig = new IdGenerator(this.application, IdGenerationType.SEQUENCE);
                analyseAnnotationValues(ann, ig);
            }
                break;
            case "javax.persistence.TableGenerator": {
                IdGenerator ig = new IdGenerator(this.application, IdGenerationType.TABLE);
                analyseAnnotationValues(ann, ig);
            }
                break;
            default:
                // Entity, Table, Access, Inheritance, IdClass, DiscriminatorValue and the plural
                // container annotations are handled in the class value reader; other annotations
                // pass through with no effect.
                analyseAnnotationValues(ann, clazz);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each reader follows one pattern: invoke every member of the annotation type, build a key
     * from annotation name and member name, and act only on known keys; the null check only
     * guards, as annotation members cannot yield null.
     */
    private void analyseAnnotationValues(Annotation ann, JpaClass clazz) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }
            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.Access.value":
                // valueOf relies on the model enum having the same constant names as the JPA enum;
                // a missing name throws IllegalArgumentException, which the dispatcher wraps.
                clazz.setAccessType(AccessType.valueOf(value.toString()));
                break;
            case "javax.persistence.AssociationOverrides.value":
            case "javax.persistence.AttributeOverrides.value":
            case "javax.persistence.SecondaryTables.value":
            case "javax.persistence.SequenceGenerators.value":
            case "javax.persistence.TableGenerators.value":
            case "javax.persistence.PrimaryKeyJoinColumns.value":
                // Container annotations such as AttributeOverrides are unpacked and each element
                // is dispatched again, so their entries are handled exactly as if they were
                // written singly.
                for (Annotation an : (Annotation[]) value) {
                    analyseAnnotation(an, clazz);
                }
                break;
            case "javax.persistence.DiscriminatorValue.value":
                clazz.setDiscriminator((String) value);
                break;
            case "javax.persistence.Entity.name":
                // An empty name is the annotation default and leaves the JPA name unset.
                if (((String) value).length() > 0) {
                    clazz.setJpaName((String) value);
                }
                break;
            case "javax.persistence.IdClass.value":
                clazz.setIdClass(((Class<?>) value).getName());
                break;
            case "javax.persistence.Inheritance.strategy":
                clazz.setInheritanceType(InheritanceType.valueOf(value.toString()));
                break;
            case "javax.persistence.Table.name":
                if (((String) value).length() > 0) {
                    // Quoted names are unquoted by delimit, so a quoted ORDERS becomes ORDERS.
                    clazz.setTableName(delimit(value.toString()));
                }
                break;
            }
        }
    }

    /**
     * Fills an attribute and its relation or column from one annotation's members, using the same
     * key pattern as the class reader.
     */
    private void analyseAnnotationValues(Annotation ann, JpaClassAttribute attr) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }
            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.Access.value":
                attr.setAccessType(AccessType.valueOf(value.toString()));
                break;
            case "javax.persistence.AssociationOverrides.value":
            case "javax.persistence.AttributeOverrides.value":
            case "javax.persistence.JoinColumns.value":
            case "javax.persistence.PrimaryKeyJoinColumns.value":
            case "javax.persistence.SequenceGenerators.value":
            case "javax.persistence.TableGenerators.value":
                for (Annotation an : (Annotation[]) value) {
                    analyseAnnotation(an, attr);
                }
                break;
            case "javax.persistence.DiscriminatorColumn.discriminatorType":
                // Maps the discriminator kind to a Java type name: CHAR to char, INTEGER to
                // Integer, STRING to String.
                switch (value.toString()) {
                case "CHAR":
                    attr.setType("char");
                    break;
                case "INTEGER":
                    attr.setType("java.lang.Integer");
                    break;
                case "STRING":
                    attr.setType("java.lang.String");
                    break;
                }
                break;
            case "javax.persistence.DiscriminatorColumn.length":
                // getJpaColumn(true) creates the column when missing, so length and name land on
                // the same column in either order.
                attr.getJpaColumn(true).setLength((int) value);
                break;
            case "javax.persistence.DiscriminatorColumn.name":
                attr.getJpaColumn(true).setName(delimit((String) value));
                break;
            case "javax.persistence.ElementCollection.fetch":
                attr.getRelation(true).setFetchType(FetchType.valueOf(value.toString()));
                break;
            case "javax.persistence.ElementCollection.targetClass":
                // A target type from the generic signature takes precedence; otherwise the default
                // void.class means no target was given, so the attribute's own type is used, which
                // gives java.util.Set for a raw Set field.
                if (attr.getRelation(true).getTargetType() != null) {
                    // target type already set from the generic type
                } else if (void.class == value) {
                    attr.getRelation().setTargetType(attr.getType());
                } else {
                    attr.getRelation().setTargetType(((Class) value).getName());
                }
                break;
            case "javax.persistence.Enumerated.value":
                attr.setEnumType(EnumType.valueOf(value.toString()));
                break;
            case "javax.persistence.GeneratedValue.strategy":
                attr.setIdGenerationType(IdGenerationType.valueOf(value.toString()));
                break;
            case "javax.persistence.GeneratedValue.generator":
                attr.setIdGeneratorName(value.toString());
                break;
            case "javax.persistence.ManyToMany.cascade":
            case "javax.persistence.ManyToOne.cascade":
            case "javax.persistence.OneToMany.cascade":
            case "javax.persistence.OneToOne.cascade":
                // Each cascade constant is converted by name and added to the relation's cascades;
                // the default empty array adds none.
                Arrays.stream((Object[]) value).forEach(
                        o -> attr.getRelation(true).getCascades().add(CascadeType.valueOf(o.toString())));
                break;
            case "javax.persistence.ManyToMany.fetch":
            case "javax.persistence.ManyToOne.fetch":
            case "javax.persistence.OneToMany.fetch":
            case "javax.persistence.OneToOne.fetch":
                attr.getRelation(true).setFetchType(FetchType.valueOf(value.toString()));
                break;
            case "javax.persistence.ManyToMany.mappedBy":
            case "javax.persistence.OneToMany.mappedBy":
            case "javax.persistence.OneToOne.mappedBy":
                // An empty mappedBy is the default, so the relation's mappedBy stays unset.
                if (value.toString().length() > 0) {
                    attr.getRelation(true).setMappedBy(value.toString());
                }
                break;
            case "javax.persistence.ManyToMany.targetEntity":
            case "javax.persistence.ManyToOne.targetEntity":
            case "javax.persistence.OneToMany.targetEntity":
            case "javax.persistence.OneToOne.targetEntity":
                // Same precedence as targetClass: the generic target wins, void.class falls back
                // to the attribute type, any other class gives its binary name.
                if (attr.getRelation(true).getTargetType() != null) {
                    // target type already set from the generic type
                } else if (void.class == value) {
                    attr.getRelation(true).setTargetType(attr.getType());
                } else {
                    attr.getRelation(true).setTargetType(((Class) value).getName());
                }
                break;
            case "javax.persistence.ManyToOne.optional":
            case "javax.persistence.OneToOne.optional":
                // Written from every ManyToOne or OneToOne, so the default true is stored even
                // when optional was not written.
                attr.getRelation(true).setOptional((boolean) value);
                break;
            case "javax.persistence.MapKeyClass.value":
                // Written unconditionally, so MapKeyClass replaces a key type taken from the
                // generic signature.
                attr.getRelation(true).setMapKeyType(((Class) value).getName());
                break;
            case "javax.persistence.MapKeyEnumerated.value":
                // Shares the enum type with Enumerated, so when both are present the one read last
                // wins.
                attr.setEnumType(EnumType.valueOf(value.toString()));
                break;
            case "javax.persistence.MapKeyTemporal.value":
            case "javax.persistence.Temporal.value":
                // Temporal and MapKeyTemporal likewise share one temporal type.
                attr.setTemporalType(TemporalType.valueOf(value.toString()));
                break;
            case "javax.persistence.MapsId.value":
                // A named MapsId stores the attribute name, while the empty default is stored as
                // an asterisk so the presence of the annotation is still visible.
                if (value.toString().length() > 0) {
                    attr.getRelation(true).setMapsId(value.toString());
                } else {
                    attr.getRelation(true).setMapsId("*");
                }
                break;
            }
        }
    }

    /**
     * Fills an attribute or association override; nested Column, JoinColumn and JoinTable
     * annotations are passed on to the column and table readers.
     */
    private void analyseAnnotationValues(Annotation ann, JpaOverride ao) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }
            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.AssociationOverride.name":
            case "javax.persistence.AttributeOverride.name":
                ao.setName((String) value);
                break;
            // AttributeOverride.column is a single nested Column annotation and gets one new
            // column.
            case "javax.persistence.AttributeOverride.column": {
                JpaColumn jc = new JpaColumn();
                ao.setColumn(jc);
                analyseAnnotationValues((Annotation) value, jc);
            }
                break;
            case "javax.persistence.AssociationOverride.joinColumns": {
                // Each join column of the override becomes a new column, kept in annotation order.
                for (Annotation annParam : (Annotation[]) value) {
                    JpaColumn jc = new JpaColumn();
                    ao.getJoinColumns().add(jc);
                    analyseAnnotationValues(annParam, jc);
                }
            }
                break;
            case "javax.persistence.AssociationOverride.joinTable": {
                JpaTable jt = new JpaTable();
                ao.setJoinTable(jt);
                analyseAnnotationValues((Annotation) value, jt);
            }
                break;
            }
        }
    }

    /**
     * Shared column reader for Column, JoinColumn, MapKey, MapKeyColumn, MapKeyJoinColumn,
     * PrimaryKeyJoinColumn and OrderColumn; members a given annotation lacks simply never match.
     */
    private void analyseAnnotationValues(Annotation ann, JpaColumn column) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }
            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.Column.name":
            case "javax.persistence.JoinColumn.name":
            case "javax.persistence.MapKey.name":
            case "javax.persistence.MapKeyColumn.name":
            case "javax.persistence.PrimaryKeyJoinColumn.name":
            case "javax.persistence.MapKeyJoinColumn.name":
            case "javax.persistence.OrderColumn.name":
                // Empty strings are the annotation defaults and leave the name unset; non-empty
                // names are unquoted.
                if (((String) value).length() > 0) {
                    column.setName(delimit((String) value));
                }
                break;
            case "javax.persistence.JoinColumn.referencedColumnName":
            case "javax.persistence.PrimaryKeyJoinColumn.referencedColumnName":
            case "javax.persistence.MapKeyJoinColumn.referencedColumnName":
                if (((String) value).length() > 0) {
                    column.setReferencedColumnName(delimit((String) value));
                }
                break;
            case "javax.persistence.Column.nullable":
            case "javax.persistence.JoinColumn.nullable":
            case "javax.persistence.MapKeyColumn.nullable":
            case "javax.persistence.OrderColumn.nullable":
            case "javax.persistence.MapKeyJoinColumn.nullable":
                // Booleans have no empty default, so the annotation's default is always stored: a
                // plain Column yields nullable true and unique false.
                column.setNullable((boolean) value);
                break;
            case "javax.persistence.Column.table":
            case "javax.persistence.JoinColumn.table":
            case "javax.persistence.MapKeyColumn.table":
            case "javax.persistence.MapKeyJoinColumn.table":
                if (((String) value).length() > 0) {
                    column.setTableName(delimit((String) value));
                }
                break;
            case "javax.persistence.Column.unique":
            case "javax.persistence.JoinColumn.unique":
            case "javax.persistence.MapKeyColumn.unique":
            case "javax.persistence.MapKeyJoinColumn.unique":
                column.setUnique((boolean) value);
                break;
            case "javax.persistence.Column.length":
            case "javax.persistence.MapKeyColumn.length":
                // Likewise always written, so an unset Column length stores the JPA default of
                // 255.
                column.setLength((int) value);
                break;
            }
        }
    }

    /**
     * Fills a join, collection or secondary table, creating one column per nested join column
     * annotation in order.
     */
    private void analyseAnnotationValues(Annotation ann, JpaTable table) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }

            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.CollectionTable.name":
            case "javax.persistence.JoinTable.name":
            case "javax.persistence.SecondaryTable.name":
                if (((String) value).length() > 0) {
                    table.setName(delimit((String) value));
                }
                break;
            case "javax.persistence.CollectionTable.joinColumns":
            case "javax.persistence.JoinTable.joinColumns":
            // A secondary table's primary key join columns are kept in the same join column list
            // as those of join and collection tables.
            case "javax.persistence.SecondaryTable.pkJoinColumns": {
                for (Annotation annParam : (Annotation[]) value) {
                    JpaColumn jk = new JpaColumn();
                    table.getJoinColumns().add(jk);
                    analyseAnnotationValues(annParam, jk);
                }
            }
                break;
            // Only JoinTable has inverse join columns; they go to a separate list.
            case "javax.persistence.JoinTable.inverseJoinColumns": {
                for (Annotation annParam : (Annotation[]) value) {
                    JpaColumn jc = new JpaColumn();
                    table.getInverseJoinColumns().add(jc);
                    analyseAnnotationValues(annParam, jc);
                }
            }
                break;
            }
        }
    }

    /**
     * Fills a sequence or table generator; numeric members are always stored, so unset values
     * carry the annotation defaults.
     */
    private void analyseAnnotationValues(Annotation ann, IdGenerator ig) throws Exception {
        for (Method method : ann.annotationType().getDeclaredMethods()) {
            Object value = method.invoke(ann);
            if (value == null) {
                continue;
            }
            switch (ann.annotationType().getName() + "." + method.getName()) {
            case "javax.persistence.SequenceGenerator.allocationSize":
            case "javax.persistence.TableGenerator.allocationSize":
                ig.setAllocationSize((int) value);
                break;
            case "javax.persistence.SequenceGenerator.initialValue":
            case "javax.persistence.TableGenerator.initialValue":
                ig.setInitialValue((int) value);
                break;
            case "javax.persistence.SequenceGenerator.name":
            case "javax.persistence.TableGenerator.name":
                // The generator is registered under its unquoted name here; a later generator with
                // the same name replaces the earlier one in the application's map.
                ig.setQualifiedName(delimit(value.toString()));
                application.getIdGenerators().put(ig.getQualifiedName(), ig);
                break;
            case "javax.persistence.SequenceGenerator.sequenceName":
                // Unlike the table generator members below, the sequence name is stored even when
                // empty.
                ig.setSequenceName(delimit(value.toString()));
                break;
            case "javax.persistence.TableGenerator.pkColumnName":
                if (((String) value).length() > 0) {
                    ig.setPkColumnName(delimit(value.toString()));
                }
                break;
            case "javax.persistence.TableGenerator.pkColumnValue":
                if (((String) value).length() > 0) {
                    // The primary key column value is stored as written, without unquoting.
                    ig.setPkColumnValue(value.toString());
                }
                break;
            case "javax.persistence.TableGenerator.valueColumnName":
                if (((String) value).length() > 0) {
                    ig.setValueColumnName(delimit(value.toString()));
                }
                break;
            case "javax.persistence.TableGenerator.table":
                if (((String) value).length() > 0) {
                    ig.setTableName(delimit(value.toString()));
                }
                break;
            }
        }
    }

    /**
     * Registers a JpaClass for a scanned class and returns it, or returns null when the class
     * should not be analysed further.
     */
    private JpaClass createJpaClass(ClassInfo classInfo, PersistentType type) {
        if (type == PersistentType.NON_JPA_CLASS) {
            // An unannotated class that the persistence unit scan did not report is recorded only
            // as a non-JPA class, without reflection.
            if (!ormMappedClasses.containsKey(classInfo.getName())) {
                JpaClass nonJpaClass = new JpaClass(this.application, classInfo.getName(), PersistentType.NON_JPA_CLASS);
                application.addNonJpaClasses(nonJpaClass);
                return null;
            }
            // An unannotated class reported by the persistence unit scan takes the persistent type
            // recorded for it there, for example ENTITY.
            JpaClass ormClass = ormMappedClasses.get(classInfo.getName());
            type = ormClass.getPersistentType();
        }

        // The first registration of a name wins; a class name seen again during the scan returns
        // null and is not analysed twice.
        if (!application.getAllJpaClasses().containsKey(classInfo.getName())) {
            JpaClass clazz = new JpaClass(this.application, classInfo.getName(), type);
            application.getAllJpaClasses().put(clazz.getQualifiedName(), clazz);
            // Units are attached right after registration, so the class carries them before any
            // annotation is read.
            assignPersistenceUnits(clazz);
            return clazz;
        }
        return null;
    }

    /**
     * Links the class to every persistence unit whose effective classes include its qualified
     * name, keyed by unit name.
     */
    private void assignPersistenceUnits(JpaClass clazz) {
        for (JpaPersistenceUnit pu : application.getPersistenceUnits().values()) {
            if (pu.getEffectiveJpaClasses().containsKey(clazz.getQualifiedName())) {
                clazz.getPersistenceUnits().put(pu.getPersistenceUnit().getName(), pu);
            }
        }
    }

    /**
     * Removes the first and last character when the value starts with a double quote, so a quoted
     * ORDERS becomes ORDERS; null and unquoted values are returned unchanged.
     */
    private String delimit(String s) {
        if (s != null && s.startsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

}
