/*
 * Applies one annotation to the model: the annotation's type element is visited, turned into a
 * model object or a mark on the incoming target, and then the annotation's member methods are
 * visited with that object as the target. visitType picks what to create or set on p from the
 * annotation's qualified name and passes the result down as diveIn. visitExecutable looks each
 * member up in the value map and hands any value found to an AnnotationValueScanner. That scanner
 * starts a new AnnotationScanner for each nested annotation, so the two classes recurse into each
 * other, passing the current model object as the parameter.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.IdGenerationType;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.InheritanceType;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaOverride;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.RelationType;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementScanner9;

/**
 * The parameter p is the model object being filled: a class, attribute, column, table, override,
 * generator or column list. Results travel only by changing p, never through the Void return.
 */
public class AnnotationScanner extends ElementScanner9<Void, Object> {

    private static final Logger LOG = Logger.getLogger(AnnotationScanner.class.getName());

    /**
     * When built from AnnotationValueScanner.visitAnnotation, this map comes from
     * getElementValues, which holds only the members written explicitly, so default values are
     * never scanned.
     */
    private Map<? extends ExecutableElement, ? extends AnnotationValue> annotationValueMap;

    private JpaApplication application;

    public AnnotationScanner(JpaApplication app,
            Map<? extends ExecutableElement, ? extends AnnotationValue> map) {
        annotationValueMap = map;
        application = app;
    }

    @Override
    public Void visitExecutable(ExecutableElement e, Object p) {
        // A member with no explicit value gives null and is skipped, so defaults such as an empty
        // name never reach the model.
        AnnotationValue value = annotationValueMap.get(e);
        if (value == null) {
            return super.visitExecutable(e, p);
        }
        // The name joins the annotation type and the member, e.g. javax.persistence.Column and
        // name() give "javax.persistence.Column.name()", the key AnnotationValueScanner switches
        // on.
        AnnotationValueScanner valueScanner = new AnnotationValueScanner(application, e
                .getEnclosingElement().toString() + "." + e.toString());
        valueScanner.visit(value, p);

        return super.visitExecutable(e, p);
    }

    @Override
    public Void visitType(TypeElement e, Object p) {
        // diveIn is the target for the member scan; it stays p unless the annotation creates a
        // nested object such as a column, table, override or generator.
        Object diveIn = p;
        String out = "\t\t\t\t" + e.getKind() + ": " + e;
        switch (e.toString()) {
        // @Id has no break: it adds the attribute to its class's id list and then runs the
        // EmbeddedId step too, so both mark the attribute as id but only @Id registers it.
        case "javax.persistence.Id":
            ((JpaClassAttribute) p).getJpaClass().getIdAttributes().add((JpaClassAttribute) p);
        case "javax.persistence.EmbeddedId":
            ((JpaClassAttribute) p).setId(true);
            break;
        case "javax.persistence.Version":
            ((JpaClassAttribute) p).setVersionAttribute(true);
            break;
        // Only an attribute target is changed; on it any relation object built by an earlier
        // relation annotation is dropped.
        case "javax.persistence.Convert":
            if (p instanceof JpaClassAttribute) {
                JpaClassAttribute attr = (JpaClassAttribute) p;
                // it is a convertable element, which is not a relation
                attr.setConverted(true);
                if (attr.getRelation() != null) {
                    attr.setRelation(null);
                }
            }
            break;
        // Each relation annotation creates the relation on demand through getRelation(true); the
        // target stays the attribute, so fetch, cascade and mappedBy members land on that
        // relation.
        case "javax.persistence.OneToMany":
            ((JpaClassAttribute) p).getRelation(true).setRelationType(RelationType.ONETOMANY);
            break;
        case "javax.persistence.OneToOne":
            ((JpaClassAttribute) p).getRelation(true).setRelationType(RelationType.ONETOONE);
            break;
        case "javax.persistence.ManyToOne":
            ((JpaClassAttribute) p).getRelation(true).setRelationType(RelationType.MANYTOONE);
            break;
        case "javax.persistence.ManyToMany":
            ((JpaClassAttribute) p).getRelation(true).setRelationType(RelationType.MANYTOMANY);
            break;
        case "javax.persistence.OrderColumn":
            JpaColumn jc = new JpaColumn();
            diveIn = jc;
            ((JpaClassAttribute) p).getRelation(true).setOrderColumn(jc);
            break;
        /* we have all possible JoinColumns, ClassAttribute, OverrideAttribute and Table */
        case "javax.persistence.JoinColumn":
            jc = new JpaColumn();
            diveIn = jc;
            if (p instanceof JpaClassAttribute) {
                ((JpaClassAttribute) p).getRelation(true).getJoinColumns().add(jc);
            } else if (p instanceof JpaOverride) {
                ((JpaOverride) p).getJoinColumns().add(jc);
            } else if (p instanceof JpaTable) {
                ((JpaTable) p).getJoinColumns().add(jc);
            } else {
                ((List) p).add(jc);
            }
            break;
        case "javax.persistence.Column":
            jc = new JpaColumn();
            diveIn = jc;
            if (p instanceof JpaClassAttribute) {
                ((JpaClassAttribute) p).setJpaColumn(jc);
            } else if (p instanceof JpaOverride) {
                ((JpaOverride) p).setColumn(jc);
            }
            break;
        // p must be the class; the new table is stored as a map key with a null value and becomes
        // the target for name() and nested columns.
        case "javax.persistence.SecondaryTable":
            JpaTable st = new JpaTable();
            ((JpaClass) p).getSecondaryTables().put(st, null);
            diveIn = st;
            break;
        case "javax.persistence.JoinTable":
        case "javax.persistence.CollectionTable":
            // An attribute reuses a join table already on its relation, e.g. one made by
            // @MapKeyColumn, so both annotations fill the same table; an override always gets a
            // new one.
            JpaTable jt = null;
            if (p instanceof JpaClassAttribute) {
                jt = ((JpaClassAttribute) p).getRelation(true).getJoinTable();
                if (jt == null) {
                    jt = new JpaTable();
                    ((JpaClassAttribute) p).getRelation().setJoinTable(jt);
                }

            } else {
                jt = new JpaTable();
                ((JpaOverride) p).setJoinTable(jt);
            }
            diveIn = jt;
            break;
        // A table target (set by SecondaryTable or JoinTable) takes it as a join column, a class
        // keeps it in its own list, and any other target is treated as an attribute.
        case "javax.persistence.PrimaryKeyJoinColumn":
            JpaColumn jk = new JpaColumn();
            diveIn = jk;
            if (p instanceof JpaTable) {
                ((JpaTable) p).getJoinColumns().add(jk);
            } else if (p instanceof JpaClass) {
                ((JpaClass) p).getPrimaryKeyJoinColumns().add(jk);
            } else {
                ((JpaClassAttribute) p).getRelation(true).getPrimaryKeyJoinColumns().add(jk);
            }
            break;
        // Nothing attaches the generator to p; it is registered with the application only when
        // AnnotationValueScanner sees its name() value.
        case "javax.persistence.SequenceGenerator":
            IdGenerator ig = new IdGenerator(application, IdGenerationType.SEQUENCE);
            diveIn = ig;
            break;
        case "javax.persistence.TableGenerator":
            ig = new IdGenerator(application, IdGenerationType.TABLE);
            diveIn = ig;
            break;
        case "javax.persistence.AssociationOverride":
        case "javax.persistence.AttributeOverride":
            JpaOverride ao = new JpaOverride();
            diveIn = ao;
            if (p instanceof JpaClass) {
                ((JpaClass) p).getOverrides().add(ao);
            } else {
                ((JpaClassAttribute) p).getOverrides().add(ao);
            }
            break;
        // Presence alone stores "*"; member values are scanned after this switch, so an explicit
        // value() replaces it.
        case "javax.persistence.MapsId":
            ((JpaClassAttribute) p).getRelation(true).setMapsId("*");
            break;
        // SINGLE_TABLE is stored whenever @Inheritance appears; an explicit strategy() is visited
        // later and overwrites it.
        case "javax.persistence.Inheritance":
            ((JpaClass) p).setInheritanceType(InheritanceType.SINGLE_TABLE);
            break;
        // One map key column is kept per join table: the first call creates it, and later calls
        // refill index 0.
        case "javax.persistence.MapKeyColumn":
            JpaTable joinTable = ((JpaClassAttribute) p).getRelation(true).getJoinTable();
            if (joinTable == null) {
                joinTable = new JpaTable();
                ((JpaClassAttribute) p).getRelation().setJoinTable(joinTable);
            }
            if (joinTable.getMapKeyColumns().size() == 0) {
                JpaColumn mapKeyColumn = new JpaColumn();
                joinTable.getMapKeyColumns().add(mapKeyColumn);
                diveIn = mapKeyColumn;
            } else {
                diveIn = joinTable.getMapKeyColumns().get(0);
            }
            break;
        case "javax.persistence.MapKey":
        case "javax.persistence.MapKeyJoinColumn":
            JpaColumn mapKeyColumn = new JpaColumn();
            mapKeyColumn.setTableName("*");
            ((JpaClassAttribute) p).getRelation(true).setMapKeyColumn(mapKeyColumn);
            diveIn = mapKeyColumn;
            break;
        // The declared type decides: java.util.Map<String,Long> starts with java.util.Map and
        // gives the map kind; any other type gives the list kind.
        case "javax.persistence.ElementCollection":
            JpaClassAttribute attr = (JpaClassAttribute) p;
            if (attr.getType().startsWith("java.util.Map")) {
                attr.getRelation(true).setRelationType(RelationType.MAP_ELEMENTCOLLECTION);
            } else {
                attr.getRelation(true).setRelationType(RelationType.LIST_ELEMENTCOLLECTION);
            }
            break;
        // Unknown annotations leave out null, so they are neither logged nor recorded, yet their
        // members are still scanned with p unchanged.
        default:
            out = null;
        }

        if (out != null) {
            LOG.log(LogLevel.DEBUG, out);
            if (p instanceof JpaClassAttribute) {
                ((JpaClassAttribute) p).getAnnotations().add(e.toString());
            }
        }

        // Scanning the enclosed members drives visitExecutable for each member with diveIn as
        // target, which is why every case above runs before any member value.
        return super.visitType(e, diveIn);

    }
}
