/*
 * Applies one annotation member value to the model object given as p, choosing the action by the
 * member's qualified name passed at construction. The visitor dispatch picks the method by value
 * kind: string, int, boolean, enum constant, class literal, array or nested annotation. Table and
 * column names go through delimit before they are stored. Nested annotations are handed back to a
 * new AnnotationScanner with the same target. Arrays either redirect their elements into a table's
 * column lists or forward them, so the two scanner classes together apply a whole annotation tree.
 * Names that match no case change nothing and are not logged.
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.CascadeType;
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
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.TemporalType;

import java.util.List;
import java.util.logging.Logger;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleAnnotationValueVisitor9;

public class AnnotationValueScanner extends SimpleAnnotationValueVisitor9<Void, Object> {

    private static final Logger LOG = Logger.getLogger(AnnotationValueScanner.class.getName());

    /**
     * A qualified member name such as "javax.persistence.Table.name()"; for array elements it is
     * the element's own text, which matches no case, so only visitAnnotation acts on them.
     */
    private String annotationValueName;

    private JpaApplication application;

    public AnnotationValueScanner(JpaApplication app, String s) {
        annotationValueName = s;
        application = app;
    }

    @Override
    public Void visitString(String s, Object p) {
        // Empty or null strings leave the model untouched, so a blank name never replaces one set
        // earlier.
        if (s == null || s.length() == 0) {
            return super.visitString(s, p);
        }
        String out = annotationValueName + " = " + s;
        switch (annotationValueName) {
        case "javax.persistence.Entity.name()":
            ((JpaClass) p).setJpaName(s);
            break;
        // Table names are delimited, so a name written with surrounding double quotes is stored
        // without them; entity names are kept as written.
        case "javax.persistence.Table.name()":
            ((JpaClass) p).setTableName(delimit(s));
            break;
        // Name, discriminatorType() and length() each get the class's discriminator attribute
        // through SourceInspector.getOrCreateDiscriminatorAttribute; here the name goes to its
        // column, created on demand.
        case "javax.persistence.DiscriminatorColumn.name()":
            JpaClassAttribute discriminator = SourceInspector.getOrCreateDiscriminatorAttribute(
                    (JpaClass) p);
            discriminator.getJpaColumn(true).setName(delimit(s));
            break;
        case "javax.persistence.DiscriminatorValue.value()":
            ((JpaClass) p).setDiscriminator(s);
            break;
        case "javax.persistence.GeneratedValue.generator()":
            ((JpaClassAttribute) p).setIdGeneratorName(s);
            break;
        /* can be both SequenceGenerator and TableGenerator */
        case "javax.persistence.SequenceGenerator.name()":
        // The target is the generator that AnnotationScanner created for this annotation.
        // Registering stores that same object under its stripped name, so values set before or
        // after name() all end up on the registered generator. A generator without an explicit
        // name is never registered.
        case "javax.persistence.TableGenerator.name()":
            IdGenerator ig = (IdGenerator) p;
            ig.setQualifiedName(delimit(s));
            application.getIdGenerators().put(ig.getQualifiedName(), ig);
            break;
        case "javax.persistence.SequenceGenerator.sequenceName()":
            ((IdGenerator) p).setSequenceName(delimit(s));
            break;
        case "javax.persistence.TableGenerator.pkColumnName()":
            ((IdGenerator) p).setPkColumnName(delimit(s));
            break;
        // pkColumnValue is a row value in the generator table, not an identifier, so it is not
        // delimited.
        case "javax.persistence.TableGenerator.pkColumnValue()":
            ((IdGenerator) p).setPkColumnValue(s);
            break;
        case "javax.persistence.TableGenerator.valueColumnName()":
            ((IdGenerator) p).setValueColumnName(delimit(s));
            break;
        case "javax.persistence.TableGenerator.table()":
            ((IdGenerator) p).setTableName(delimit(s));
            break;
        case "javax.persistence.AssociationOverride.name()":
        case "javax.persistence.AttributeOverride.name()":
            ((JpaOverride) p).setName(s);
            break;
        case "javax.persistence.JoinColumn.name()":
        case "javax.persistence.Column.name()":
        case "javax.persistence.PrimaryKeyJoinColumn.name()":
        case "javax.persistence.OrderColumn.name()":
        case "javax.persistence.MapKeyColumn.name()":
        case "javax.persistence.MapKeyJoinColumn.name()":
        // AnnotationScanner gave each of these annotations a new JpaColumn as target, so p is cast
        // to a column.
        case "javax.persistence.MapKey.name()":
            ((JpaColumn) p).setName(delimit(s));
            break;
        case "javax.persistence.JoinColumn.referencedColumnName()":
        case "javax.persistence.PrimaryKeyJoinColumn.referencedColumnName()":
        case "javax.persistence.MapKeyJoinColumn.referencedColumnName()":
            ((JpaColumn) p).setReferencedColumnName(delimit(s));
            break;
        case "javax.persistence.Column.table()":
        case "javax.persistence.JoinColumn.table()":
        case "javax.persistence.MapKeyColumn.table()":
        case "javax.persistence.MapKeyJoinColumn.table()":
            ((JpaColumn) p).setTableName(delimit(s));
            break;
        case "javax.persistence.SecondaryTable.name()":
        case "javax.persistence.JoinTable.name()":
        case "javax.persistence.CollectionTable.name()":
            ((JpaTable) p).setName(delimit(s));
            break;
        // A non-empty value replaces the "*" that AnnotationScanner stored when it saw @MapsId.
        case "javax.persistence.MapsId.value()":
            ((JpaClassAttribute) p).getRelation(true).setMapsId(s);
            break;
        case "javax.persistence.OneToMany.mappedBy()":
        case "javax.persistence.OneToOne.mappedBy()":
        case "javax.persistence.ManyToMany.mappedBy()":
            ((JpaClassAttribute) p).getRelation(true).setMappedBy(s);
            break;
        default:
            out = null;
        }

        if (out != null) {
            LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
        }

        return super.visitString(s, p);
    }

    @Override
    public Void visitAnnotation(AnnotationMirror am, Object p) {
        // The nested annotation's type is scanned by a new AnnotationScanner holding this mirror's
        // explicit values, with p kept as target; e.g. a @JoinColumn in JoinTable.joinColumns()
        // arrives here with p being the column list.
        Element annElem = am.getAnnotationType().asElement();
        AnnotationScanner scanner = new AnnotationScanner(application, am.getElementValues());
        scanner.scan(annElem, p);
        return super.visitAnnotation(am, p);
    }

    @Override
    public Void visitArray(List<? extends AnnotationValue> vals, Object p) {
        // The switch runs once per element, though the name is the same for all of them.
        for (AnnotationValue av : vals) {
            String out = annotationValueName + " = " + av;
            switch (annotationValueName) {
            case "javax.persistence.JoinTable.joinColumns()":
                List<JpaColumn> jcList = ((JpaTable) p).getJoinColumns();
                // The element is a nested @JoinColumn visited with the table's column list as
                // target; visitAnnotation forwards that list to AnnotationScanner, whose List
                // branch appends the new column.
                AnnotationValueScanner valueScanner = new AnnotationValueScanner(application, av
                        .toString());
                valueScanner.visit(av, jcList);
                break;
            case "javax.persistence.JoinTable.inverseJoinColumns()":
                // Same route as above, but into the inverse list, so the owning and inverse sides
                // stay apart.
                jcList = ((JpaTable) p).getInverseJoinColumns();
                valueScanner = new AnnotationValueScanner(application, av.toString());
                valueScanner.visit(av, jcList);
                break;
            case "javax.persistence.OneToMany.cascade()":
            case "javax.persistence.OneToOne.cascade()":
            case "javax.persistence.ManyToMany.cascade()":
            case "javax.persistence.ManyToOne.cascade()":
                ((JpaClassAttribute) p).getRelation(true).getCascades().add(CascadeType.valueOf(av
                        .getValue().toString()));
                break;
            default:
                // Other arrays act only on annotation elements, forwarding each with p unchanged
                // so that every nested annotation fills the same target; plain values in unknown
                // arrays are dropped.
                if (av instanceof AnnotationMirror) {
                    valueScanner = new AnnotationValueScanner(application, av.toString());
                    valueScanner.visit(av, p);
                }
                out = null;
            }
            if (out != null) {
                LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
            }
        }

        return super.visitArray(vals, p);
    }

    @Override
    public Void visitEnumConstant(VariableElement c, Object p) {
        String out = annotationValueName + " = " + c;
        switch (annotationValueName) {
        // @Access may sit on an attribute or on the class; any non-attribute target is treated as
        // the class.
        case "javax.persistence.Access.value()":
            if (p instanceof JpaClassAttribute) {
                ((JpaClassAttribute) p).setAccessType(AccessType.valueOf(c.toString()));
            } else {
                ((JpaClass) p).setAccessType(AccessType.valueOf(c.toString()));
            }
            break;
        case "javax.persistence.Inheritance.strategy()":
            ((JpaClass) p).setInheritanceType(InheritanceType.valueOf(c.toString()));
            break;
        case "javax.persistence.DiscriminatorColumn.discriminatorType()":
            JpaClassAttribute attr = SourceInspector.getOrCreateDiscriminatorAttribute((JpaClass) p);
            switch (c.toString()) {
            case "CHAR":
                attr.setType("char");
                break;
            case "INTEGER":
                attr.setType("java.lang.Integer");
                break;
            case "STRING":
                attr.setType("java.lang.String");
                break;
            // Any other discriminator constant leaves the attribute's type as it was.
            default:
                break;
            }

            break;
        case "javax.persistence.ManyToMany.fetch()":
        case "javax.persistence.ManyToOne.fetch()":
        case "javax.persistence.OneToMany.fetch()":
        case "javax.persistence.OneToOne.fetch()":
        case "javax.persistence.ElementCollection.fetch()":
            ((JpaClassAttribute) p).getRelation(true).setFetchType(FetchType.valueOf(c.toString()));
            break;
        case "javax.persistence.Enumerated.value()":
        case "javax.persistence.MapKeyEnumerated.value()":
            ((JpaClassAttribute) p).setEnumType(EnumType.valueOf(c.toString()));
            break;
        case "javax.persistence.GeneratedValue.strategy()":
            ((JpaClassAttribute) p).setIdGenerationType(IdGenerationType.valueOf(c.toString()));
            break;
        case "javax.persistence.Temporal.value()":
        case "javax.persistence.MapKeyTemporal.value()":
            ((JpaClassAttribute) p).setTemporalType(TemporalType.valueOf(c.toString()));
            break;
        default:
            out = null;
        }
        if (out != null) {
            LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
        }

        return super.visitEnumConstant(c, p);
    }

    @Override
    public Void visitInt(int i, Object p) {
        String out = annotationValueName + " = " + i;
        switch (annotationValueName) {
        case "javax.persistence.DiscriminatorColumn.length()":
            JpaClassAttribute discriminator = SourceInspector.getOrCreateDiscriminatorAttribute(
                    (JpaClass) p);
            // p is the class here rather than a column, so the length goes to the discriminator
            // attribute's column, created on demand.
            discriminator.getJpaColumn(true).setLength(i);
            break;
        case "javax.persistence.Column.length()":
        case "javax.persistence.MapKeyColumn.length()":
            ((JpaColumn) p).setLength(i);
            break;
        case "javax.persistence.SequenceGenerator.initialValue()":
        case "javax.persistence.TableGenerator.initialValue()":
            ((IdGenerator) p).setInitialValue(i);
            break;
        case "javax.persistence.SequenceGenerator.allocationSize()":
        case "javax.persistence.TableGenerator.allocationSize()":
            ((IdGenerator) p).setAllocationSize(i);
            break;
        default:
            out = null;
        }
        if (out != null) {
            LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
        }
        return super.visitInt(i, p);
    }

    @Override
    public Void visitBoolean(boolean b, Object p) {
        String out = annotationValueName + " = " + b;
        switch (annotationValueName) {
        case "javax.persistence.Column.unique()":
        case "javax.persistence.JoinColumn.unique()":
        case "javax.persistence.MapKeyColumn.unique()":
        case "javax.persistence.MapKeyJoinColumn.unique()":
            ((JpaColumn) p).setUnique(b);
            break;
        case "javax.persistence.Column.nullable()":
        case "javax.persistence.JoinColumn.nullable()":
        case "javax.persistence.OrderColumn.nullable()":
        case "javax.persistence.MapKeyColumn.nullable()":
        case "javax.persistence.MapKeyJoinColumn.nullable()":
            ((JpaColumn) p).setNullable(b);
            break;
        case "javax.persistence.OneToOne.optional()":
        case "javax.persistence.ManyToOne.optional()":
            ((JpaClassAttribute) p).getRelation(true).setOptional(b);
            break;
        default:
            out = null;
        }
        if (out != null) {
            LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
        }
        return super.visitBoolean(b, p);
    }

    @Override
    public Void visitType(TypeMirror t, Object p) {
        String out = annotationValueName + " = " + t;
        switch (annotationValueName) {
        case "javax.persistence.ManyToMany.targetEntity()":
        case "javax.persistence.ManyToOne.targetEntity()":
        case "javax.persistence.OneToMany.targetEntity()":
        case "javax.persistence.OneToOne.targetEntity()":
        case "javax.persistence.ElementCollection.targetClass()":
            // Only the first target type is kept; once set, it is never overwritten.
            if (((JpaClassAttribute) p).getRelation(true).getTargetType() == null) {
                // void is the JPA default class literal and means no explicit target, so the
                // attribute's own declared type is used and nothing is logged.
                if ("void".equals(t.toString())) {
                    ((JpaClassAttribute) p).getRelation().setTargetType(((JpaClassAttribute) p)
                            .getType());
                    out = null;
                } else {
                    ((JpaClassAttribute) p).getRelation().setTargetType(t.toString());
                }
            }
            break;
        case "javax.persistence.MapKeyClass.value()":
            ((JpaClassAttribute) p).getRelation().setMapKeyType(t.toString());
            break;
        case "javax.persistence.IdClass.value()":
            ((JpaClass) p).setIdClass(t.toString());
            break;
        default:
            out = null;
        }
        if (out != null) {
            LOG.log(LogLevel.DEBUG, "\t\t\t\t" + out);
        }
        return super.visitType(t, p);
    }

    /**
     * Strips the first and last characters when the value starts with a double quote, so "Order"
     * written with quotes becomes Order; other values, including null, pass through unchanged.
     */
    private String delimit(String s) {
        if (s != null && s.startsWith("\"")) {
            return s.substring(1, s.length() - 1);
        } else {
            return s;
        }
    }

}
