/*
 * Reads source elements and fills the shared JpaApplication model. Each type is classified by its
 * annotations as entity, embeddable, mapped superclass or converter; an enum or plain class is
 * classified by its kind. For a persistent type, the class annotations are read first. Then
 * getters and non-static fields become attribute candidates, and a version attribute is picked
 * last. Every annotation is handed to its own AnnotationScanner, which writes onto the JpaClass or
 * JpaClassAttribute. The application's maps also record which types were already seen.
 * ormMappedClasses lets an orm file turn a plain class into a persistent one.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.EnumConstant;
import com.jalvinor.japedo.model.jpa.IdGenerationType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.PersistentType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementScanner9;
import javax.lang.model.util.Elements;

/**
 * Builds the JPA model from the source elements, as {@link ClassInspector} does from the compiled
 * classes. The annotations are handed to the {@link AnnotationScanner}, and the javadoc comments
 * become the descriptions.
 */
public class JpaTypeScanner extends ElementScanner9<Void, Object> {

    private static final Logger LOG = Logger.getLogger(JpaTypeScanner.class.getName());

    /**
     * Supplies binary names and javadoc text; getDocComment gives null for an element that has no
     * comment.
     */
    private Elements elements;

    /**
     * Shared model being filled; its class, non-JPA class and enum maps also serve as the record
     * of types already analysed.
     */
    private JpaApplication application;

    /**
     * Classes mapped by orm files, keyed by binary name; consulted only for types without a JPA
     * annotation, and then supplies their persistent type.
     */
    private Map<String, JpaClass> ormMappedClasses;

    public JpaTypeScanner(Elements elements, JpaApplication app, Map<String, JpaClass> ormMappedClasses) {
        this.elements = elements;
        this.application = app;
        this.ormMappedClasses = ormMappedClasses;
    }

    /**
     * A type is met once for each included element that contains it, so a type already
     * registered is skipped. Nested types are scanned whatever their outer type is.
     */
    @Override
    public Void visitType(TypeElement e, Object p) {
        // A binary name writes nested types with $ (a.Outer$Inner) to match the class map keys.
        // Enums are keyed by qualified name (a.Outer.Inner) in analyseEnum, hence the two kinds of
        // lookup.
        String name = elements.getBinaryName(e).toString();
        if (!application.getAllJpaClasses().containsKey(name) && !application.getNonJpaClasses().containsKey(name)
                && !application.getEnums().containsKey(e.getQualifiedName().toString())) {
            Set<String> annotations = annotationNames(e);
            // The checks run in this order, so a type with several markers takes the first match,
            // e.g. @Entity before @Embeddable. The enum test comes only after the annotations, so
            // an annotated enum is analysed as that persistent type.
            if (annotations.contains(PersistentType.ENTITY.getClassname()))
                analysePersistentType(e, name, PersistentType.ENTITY);
            else if (annotations.contains(PersistentType.EMBEDDABLE.getClassname()))
                analysePersistentType(e, name, PersistentType.EMBEDDABLE);
            else if (annotations.contains(PersistentType.MAPPEDSUPERCLASS.getClassname()))
                analysePersistentType(e, name, PersistentType.MAPPEDSUPERCLASS);
            else if (annotations.contains(PersistentType.CONVERTER.getClassname()))
                analysePersistentType(e, name, PersistentType.CONVERTER);
            else if (e.getKind() == ElementKind.ENUM)
                analyseEnum(e);
            else
                analysePersistentType(e, name, PersistentType.NON_JPA_CLASS);
        }
        // Descends after the outer type is handled, so an outer class is registered before its
        // nested types are visited.
        return super.visitType(e, p);
    }

    private void analyseEnum(TypeElement e) {
        com.jalvinor.japedo.model.jpa.Enum enumType = new com.jalvinor.japedo.model.jpa.Enum();
        enumType.setName(e.getSimpleName().toString());
        enumType.setQualifiedName(e.getQualifiedName().toString());
        enumType.setDescription(elements.getDocComment(e));
        // Stored under the qualified name, the key visitType checks for enums.
        application.getEnums().put(enumType.getQualifiedName(), enumType);

        for (Element el : e.getEnclosedElements()) {
            if (el.getKind() == ElementKind.ENUM_CONSTANT) {
                EnumConstant value = new EnumConstant();
                value.setName(el.getSimpleName().toString());
                // The list size before adding is the position among the constants, so the first
                // constant gets 0 and the second gets 1.
                value.setOrdinal(enumType.getValues().size());
                value.setDescription(elements.getDocComment(el));
                enumType.getValues().add(value);
            }
        }
    }

    /**
     * Registers through createJpaClass. A plain class not mapped by an orm file stops there; every
     * other class goes on to class data, class annotations, methods, fields and the version
     * attribute, in that order.
     */
    private void analysePersistentType(TypeElement e, String name, PersistentType jpaType) {
        JpaClass clazz = createJpaClass(name, jpaType);
        if (clazz == null) {
            return;
        }
        LOG.log(LogLevel.DEBUG, "found " + jpaType + " class " + name);
        clazz.setAbstract(e.getModifiers().contains(Modifier.ABSTRACT));
        clazz.setName(e.getSimpleName().toString());
        clazz.setQualifiedName(e.getQualifiedName().toString());
        clazz.setDescription(elements.getDocComment(e));
        // Interfaces and java.lang.Object itself report a superclass of kind NONE, so the cast
        // below runs only for a real declared superclass.
        if (e.getSuperclass().getKind() == TypeKind.DECLARED) {
            // Binary rather than qualified name, so a nested superclass matches the keys visitType
            // stores.
            String superclass = elements.getBinaryName((TypeElement) ((DeclaredType) e.getSuperclass()).asElement())
                    .toString();
            if (!"java.lang.Object".equals(superclass)) {
                clazz.setSuperClassName(superclass);
            }
        }
        // Only directly declared interfaces count, as for compiled classes.
        for (TypeMirror in : e.getInterfaces()) {
            if ("java.io.Serializable".equals(((DeclaredType) in).asElement().toString())) {
                clazz.setSerializable(true);
            }
        }

        // The class annotations come before the members, so that an explicit @Access wins over
        // the access type of the @Id placement.
        scanAnnotations(e, clazz);
        // After the class annotations were scanned, SourceInspector returns the existing
        // discriminator attribute or creates one.
        if (annotationNames(e).contains("javax.persistence.DiscriminatorColumn")) {
            SourceInspector.getOrCreateDiscriminatorAttribute(clazz);
        }

        // Methods run before fields, so an @Id on a getter sets PROPERTY access before any field
        // can set FIELD. Every method name is recorded, static ones included, but only instance
        // methods are analysed.
        List<? extends Element> members = e.getEnclosedElements();
        for (Element m : members) {
            if (m.getKind() == ElementKind.METHOD) {
                clazz.addMethodName(m.getSimpleName().toString());
                if (!m.getModifiers().contains(Modifier.STATIC)) {
                    analyseMethod((ExecutableElement) m, clazz);
                }
            }
        }
        for (Element f : members) {
            if (f.getKind() == ElementKind.FIELD && !f.getModifiers().contains(Modifier.STATIC)) {
                analyseAttribute((VariableElement) f, clazz);
            }
        }

        // Searches fields, then properties. Each attribute marked as version sets the name in
        // turn, so the one met last remains, whichever access type the class ends with.
        for (Map<String, JpaClassAttribute> map : List.of(clazz.getFieldCandidateAttributes(),
                clazz.getPropertyCandidateAttributes())) {
            map.values().stream().filter(JpaClassAttribute::isVersionAttribute)
                    .forEach(a -> clazz.setVersionAttributeName(a.getName()));
        }
    }

    /**
     * A transient field still goes through analyseMember, only into the transient candidate map,
     * so its annotations are read too.
     */
    private void analyseAttribute(VariableElement f, JpaClass clazz) {
        Map<String, JpaClassAttribute> map = clazz.getFieldCandidateAttributes();
        Set<String> annotations = annotationNames(f);
        if (f.getModifiers().contains(Modifier.TRANSIENT) || annotations.contains("javax.persistence.Transient")) {
            map = clazz.getFieldCandidateTransientAttributes();
        }
        // Sets the access type only if neither the class annotations nor an earlier member set
        // one.
        if (clazz.getAccessType() == null && (annotations.contains("javax.persistence.Id")
                || annotations.contains("javax.persistence.EmbeddedId"))) {
            clazz.setAccessType(AccessType.FIELD);
        }
        analyseMember(f, f.getSimpleName().toString(), f.asType(), clazz, map);
    }

    private void analyseMethod(ExecutableElement m, JpaClass clazz) {
        String name = m.getSimpleName().toString();
        // Only the name is checked, so any instance method called equals or hashCode sets the
        // flag, whatever its parameters.
        if ("equals".equals(name)) {
            clazz.setEqualsPresent(true);
        }
        if ("hashCode".equals(name)) {
            clazz.setHashCodePresent(true);
        }

        // getFirstName gives firstName, isActive gives active; only the first letter is lowered.
        String attrName = null;
        // Both patterns need an upper-case letter after the prefix, so names such as getx or
        // isolate yield no attribute and the method returns below.
        if (name.matches("^get[A-Z].*")) {
            attrName = name.substring(3, 4).toLowerCase() + name.substring(4);
        }
        if (name.matches("^is[A-Z].*")) {
            attrName = name.substring(2, 3).toLowerCase() + name.substring(3);
        }
        if (attrName == null) {
            return;
        }

        Map<String, JpaClassAttribute> map = clazz.getPropertyCandidateAttributes();
        Set<String> annotations = annotationNames(m);
        // Methods cannot carry the transient keyword, so only @Transient moves a property to the
        // transient map.
        if (annotations.contains("javax.persistence.Transient")) {
            map = clazz.getPropertyCandidateTransientAttributes();
        }
        if (clazz.getAccessType() == null && (annotations.contains("javax.persistence.Id")
                || annotations.contains("javax.persistence.EmbeddedId"))) {
            clazz.setAccessType(AccessType.PROPERTY);
        }
        analyseMember(m, attrName, m.getReturnType(), clazz, map);
    }

    /**
     * Type, class and the relation from the generic type are set before the annotations are
     * scanned, which read them.
     */
    private void analyseMember(Element el, String name, TypeMirror type, JpaClass clazz,
            Map<String, JpaClassAttribute> map) {
        // Put into the map before its annotations are scanned; a getter and an is-method for the
        // same name leave only the later one in the map.
        JpaClassAttribute attr = new JpaClassAttribute();
        attr.setName(name);
        attr.setType(type.toString());
        attr.setJpaClass(clazz);
        attr.setDescription(elements.getDocComment(el));
        map.put(attr.getName(), attr);

        Set<String> annotations = annotationNames(el);
        // The type arguments give the relation: Set<Item> sets target Item, and Map<Author, Item>
        // sets map key Author and target Item. getRelation(true) creates the relation that
        // getRelation() then reads. A @Lob member is skipped, since a large object is stored as a
        // whole.
        if (type.getKind() == TypeKind.DECLARED && !annotations.contains("javax.persistence.Lob")) {
            List<? extends TypeMirror> types = ((DeclaredType) type).getTypeArguments();
            if (types.size() == 1) {
                attr.getRelation(true).setTargetType(types.get(0).toString());
            } else if (types.size() > 1) {
                attr.getRelation(true).setMapKeyType(types.get(0).toString());
                attr.getRelation().setTargetType(types.get(1).toString());
            }
        }

        scanAnnotations(el, attr);

        // The compiled classes also hold the default values that the sources leave out.
        if (attr.getRelation() != null && attr.getRelation().getTargetType() == null) {
            // A relation still without a target takes the member's declared type as its target.
            attr.getRelation().setTargetType(attr.getType());
        }
        if (annotations.contains("javax.persistence.GeneratedValue")
                && attr.getIdGenerationType() == IdGenerationType.CODE) {
            attr.setIdGenerationType(IdGenerationType.AUTO);
        }
    }

    /**
     * getElementValues holds only the values written in the source, not the defaults. Each
     * annotation gets its own AnnotationScanner, which scans the annotation type with the target:
     * a JpaClass or a JpaClassAttribute.
     */
    private void scanAnnotations(Element el, Object target) {
        for (AnnotationMirror am : el.getAnnotationMirrors()) {
            new AnnotationScanner(application, am.getElementValues()).scan(am.getAnnotationType().asElement(), target);
        }
    }

    /**
     * The string form of the annotation type is compared with names such as javax.persistence.Id;
     * an element without annotations gives an empty set.
     */
    private Set<String> annotationNames(Element el) {
        return el.getAnnotationMirrors().stream().map(am -> am.getAnnotationType().asElement().toString())
                .collect(Collectors.toSet());
    }

    /**
     * Returns null for plain classes, which are only recorded as non-JPA classes, unless an orm
     * file maps them.
     */
    private JpaClass createJpaClass(String name, PersistentType type) {
        // Example: a plain class com.x.Money not in ormMappedClasses lands in the non-JPA map and
        // null comes back. If an orm file maps it as an entity, it goes on with that type.
        if (type == PersistentType.NON_JPA_CLASS) {
            if (!ormMappedClasses.containsKey(name)) {
                application.addNonJpaClasses(new JpaClass(application, name, PersistentType.NON_JPA_CLASS));
                return null;
            }
            type = ormMappedClasses.get(name).getPersistentType();
        }

        JpaClass clazz = new JpaClass(application, name, type);
        // This registration is what makes visitType skip the type when it is met again.
        application.getAllJpaClasses().put(clazz.getQualifiedName(), clazz);
        // Links the class to each persistence unit whose effective classes list it, keyed by unit
        // name.
        for (JpaPersistenceUnit pu : application.getPersistenceUnits().values()) {
            if (pu.getEffectiveJpaClasses().containsKey(clazz.getQualifiedName())) {
                clazz.getPersistenceUnits().put(pu.getPersistenceUnit().getName(), pu);
            }
        }
        return clazz;
    }
}
