/*
 * Turns one parsed orm.xml mapping tree into the japedo JPA model and stores the result in a new
 * JpaApplication, which the constructor registers in the persistence unit under the document's
 * url. scan(EntityMappings) first reads the document-wide settings (metadata complete, delimited
 * identifiers, package) into fields. It then walks generators, mapped superclasses, entities and
 * embeddables in that order. Each class scan creates and registers a JpaClass and hands its
 * attributes to one shared attribute scan, which merges same-named entries into a single
 * attribute. The converter helpers use delimit and toClassname, which read the fields set at the
 * start of scan(EntityMappings).
 */
package com.jalvinor.japedo.sources;

import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.AccessType;
import com.jalvinor.japedo.model.jpa.EnumType;
import com.jalvinor.japedo.model.jpa.FetchType;
import com.jalvinor.japedo.model.jpa.IdGenerationType;
import com.jalvinor.japedo.model.jpa.IdGenerator;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;
import com.jalvinor.japedo.model.jpa.JpaColumn;
import com.jalvinor.japedo.model.jpa.JpaOverride;
import com.jalvinor.japedo.model.jpa.JpaPersistenceUnit;
import com.jalvinor.japedo.model.jpa.JpaTable;
import com.jalvinor.japedo.model.jpa.PersistentType;
import com.jalvinor.japedo.model.jpa.Relation;
import com.jalvinor.japedo.model.jpa.RelationType;
import com.jalvinor.japedo.model.jpa.TemporalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jcp.xmlns.xml.ns.persistence.orm.AssociationOverride;
import org.jcp.xmlns.xml.ns.persistence.orm.AttributeOverride;
import org.jcp.xmlns.xml.ns.persistence.orm.Attributes;
import org.jcp.xmlns.xml.ns.persistence.orm.Basic;
import org.jcp.xmlns.xml.ns.persistence.orm.CascadeType;
import org.jcp.xmlns.xml.ns.persistence.orm.CollectionTable;
import org.jcp.xmlns.xml.ns.persistence.orm.Column;
import org.jcp.xmlns.xml.ns.persistence.orm.ElementCollection;
import org.jcp.xmlns.xml.ns.persistence.orm.Embeddable;
import org.jcp.xmlns.xml.ns.persistence.orm.Embedded;
import org.jcp.xmlns.xml.ns.persistence.orm.Entity;
import org.jcp.xmlns.xml.ns.persistence.orm.EntityMappings;
import org.jcp.xmlns.xml.ns.persistence.orm.Id;
import org.jcp.xmlns.xml.ns.persistence.orm.JoinColumn;
import org.jcp.xmlns.xml.ns.persistence.orm.JoinTable;
import org.jcp.xmlns.xml.ns.persistence.orm.ManyToMany;
import org.jcp.xmlns.xml.ns.persistence.orm.ManyToOne;
import org.jcp.xmlns.xml.ns.persistence.orm.MapKey;
import org.jcp.xmlns.xml.ns.persistence.orm.MapKeyColumn;
import org.jcp.xmlns.xml.ns.persistence.orm.MapKeyJoinColumn;
import org.jcp.xmlns.xml.ns.persistence.orm.MappedSuperclass;
import org.jcp.xmlns.xml.ns.persistence.orm.OneToMany;
import org.jcp.xmlns.xml.ns.persistence.orm.OneToOne;
import org.jcp.xmlns.xml.ns.persistence.orm.OrderColumn;
import org.jcp.xmlns.xml.ns.persistence.orm.PrimaryKeyJoinColumn;
import org.jcp.xmlns.xml.ns.persistence.orm.SecondaryTable;
import org.jcp.xmlns.xml.ns.persistence.orm.SequenceGenerator;
import org.jcp.xmlns.xml.ns.persistence.orm.TableGenerator;
import org.jcp.xmlns.xml.ns.persistence.orm.Transient;
import org.jcp.xmlns.xml.ns.persistence.orm.Version;

/**
 * Holds the settings of one orm document while it is scanned. complete and delimitedIdentifiers
 * are only ever switched to true, never back to false, so they stay on for any later call on the
 * same instance.
 */
public class OrmFileScanner {

   private static final Logger LOG = Logger.getLogger(OrmFileScanner.class.getName());

   /**
    * Persistence unit whose name is recorded on every JpaClass this scanner creates.
    */
   private JpaPersistenceUnit unit;

   /**
    * Receives every generator and class built from this document.
    */
   private JpaApplication ormApp;

   /**
    * Set when the document declares xml-mapping-metadata-complete; it then forces completeFromOrm
    * to true on every class.
    */
   private boolean complete = false;

   /**
    * While false, delimit removes surrounding double quotes from identifiers; once true, quoted
    * names are kept as written.
    */
   private boolean delimitedIdentifiers = false;
   
   /**
    * Package element of the document; toClassname prefixes it to unqualified class names, and null
    * leaves names unchanged.
    */
   private String defaultPackage;

   /**
    * Registration happens here, so the unit holds the application even if scan is never called.
    */
   public OrmFileScanner(JpaPersistenceUnit unit, String url) {
      this.unit = unit;
      ormApp = new JpaApplication();
      unit.getOrmApplications().put(url, ormApp);
   }

   public void scan(EntityMappings orm) {

      // Only the presence of the metadata elements is tested, not any value inside them.
      if (orm.getPersistenceUnitMetadata() != null) {
         if (orm.getPersistenceUnitMetadata().getXmlMappingMetadataComplete() != null) {
            this.complete = true;
         }

         if (orm.getPersistenceUnitMetadata().getPersistenceUnitDefaults() != null
               && orm.getPersistenceUnitMetadata().getPersistenceUnitDefaults().getDelimitedIdentifiers() != null) {
            this.delimitedIdentifiers = true;
         }
      }
      
      // Read before any class is scanned because toClassname relies on it.
      this.defaultPackage = orm.getPackage();

      // Document-level generators are stored first; entities can add their own generators to the
      // same map later in the walk.
      orm.getSequenceGenerators().stream().forEach(this::scan);
      orm.getTableGenerators().stream().forEach(this::scan);
      orm.getMappedSuperclasses().stream().forEach(this::scan);
      orm.getEntities().stream().forEach(this::scan);
      orm.getEmbeddables().stream().forEach(this::scan);
   }

   /**
    * Accepts null because entity scans pass their optional generator element straight in. The
    * delimited generator name is the key in the generator map.
    */
   private void scan(SequenceGenerator sg) {
      if (sg == null) {
         return;
      }
      LOG.log(LogLevel.DEBUG, "sequence generator " + sg.getName());
      IdGenerator gen = new IdGenerator(ormApp, IdGenerationType.SEQUENCE);
      gen.setQualifiedName(delimit(sg.getName()));
      gen.setGeneratorType(IdGenerationType.SEQUENCE);
      gen.setAllocationSize(sg.getAllocationSize());
      gen.setInitialValue(sg.getInitialValue());

      ormApp.getIdGenerators().put(gen.getQualifiedName(), gen);
   }

   /**
    * Besides the shared fields, stores the table, primary key column and value column, all
    * delimited; the primary key column value is stored as given.
    */
   private void scan(TableGenerator tg) {
      if (tg == null) {
         return;
      }
      LOG.log(LogLevel.DEBUG, "table generator " + tg.getName());
      IdGenerator gen = new IdGenerator(ormApp, IdGenerationType.TABLE);
      gen.setQualifiedName(delimit(tg.getName()));
      gen.setGeneratorType(IdGenerationType.TABLE);
      gen.setAllocationSize(tg.getAllocationSize());
      gen.setInitialValue(tg.getInitialValue());
      gen.setPkColumnName(delimit(tg.getPkColumnName()));
      gen.setPkColumnValue(tg.getPkColumnValue());
      gen.setTableName(delimit(tg.getTable()));
      gen.setValueColumnName(delimit(tg.getValueColumnName()));

      ormApp.getIdGenerators().put(gen.getQualifiedName(), gen);
   }

   /**
    * The class is registered before its attributes are read, so an embeddable without an
    * attributes element still appears in ormApp.
    */
   private void scan(Embeddable em) {
      LOG.log(LogLevel.DEBUG, "Embeddable " + em.getClazz());

      JpaClass jpa = new JpaClass(ormApp, toClassname(em.getClazz()), PersistentType.EMBEDDABLE);
      jpa.getPersistenceUnits().put(unit.getPersistenceUnit().getName(), unit);
      jpa.setOrmOverridden(true);
      ormApp.getAllJpaClasses().put(jpa.getQualifiedName(), jpa);
      ormApp.addEmbeddable(jpa);

      // The document flag takes precedence; otherwise the element's own metadata-complete is used,
      // with null read as false. Example: no document flag and metadata-complete="true" gives
      // true, and neither present gives false.
      jpa.setCompleteFromOrm(this.complete ? this.complete
            : (em.isMetadataComplete() == null ? false : em.isMetadataComplete()));

      if (em.getAccess() != null) {
         // Mapped by constant name; valueOf throws IllegalArgumentException if the model enum has
         // no constant with the same name.
         jpa.setAccessType(AccessType.valueOf(em.getAccess().name()));
      }

      // The attributes element is optional.
      if (em.getAttributes() == null) {
         return;
      }
      // Only these eight kinds are copied into a fresh Attributes, so ids, embedded ids and
      // versions under an embeddable do not reach the attribute scan.
      Attributes attr = new Attributes();
      attr.getBasics().addAll(em.getAttributes().getBasics());
      attr.getElementCollections().addAll(em.getAttributes().getElementCollections());
      attr.getEmbeddeds().addAll(em.getAttributes().getEmbeddeds());
      attr.getManyToManies().addAll(em.getAttributes().getManyToManies());
      attr.getManyToOnes().addAll(em.getAttributes().getManyToOnes());
      attr.getOneToManies().addAll(em.getAttributes().getOneToManies());
      attr.getOneToOnes().addAll(em.getAttributes().getOneToOnes());
      attr.getTransients().addAll(em.getAttributes().getTransients());

      scan(jpa, attr);
   }

   /**
    * Builds an entity the same way as an embeddable and also reads table, secondary tables, key
    * join columns, discriminator, generators and overrides.
    */
   private void scan(Entity en) {
      LOG.log(LogLevel.DEBUG, "Entity " + en.getClazz());

      JpaClass jpa = new JpaClass(ormApp, toClassname(en.getClazz()), PersistentType.ENTITY);
      jpa.getPersistenceUnits().put(unit.getPersistenceUnit().getName(), unit);
      jpa.setOrmOverridden(true);
      ormApp.getAllJpaClasses().put(jpa.getQualifiedName(), jpa);
      ormApp.addEntity(jpa);

      jpa.setCompleteFromOrm(this.complete ? this.complete
            : (en.isMetadataComplete() == null ? false : en.isMetadataComplete()));

      if (en.getAccess() != null) {
         jpa.setAccessType(AccessType.valueOf(en.getAccess().name()));
      }

      // Each secondary table is a map key with a null value.
      for (SecondaryTable st : en.getSecondaryTables()) {
         jpa.getSecondaryTables().put(toJpaTable(st), null);
      }
      for (PrimaryKeyJoinColumn jc : en.getPrimaryKeyJoinColumns()) {
         jpa.getPrimaryKeyJoinColumns().add(toJpaColumn(jc));
      }
      // Without a table element the table name is left unset.
      if (en.getTable() != null) {
         jpa.setTableName(delimit(en.getTable().getName()));
      }
      
      // Stored as given, with no delimit applied.
      jpa.setDiscriminator(en.getDiscriminatorValue());
      
      // Generators declared inside the entity go into the same ormApp generator map as the
      // document-level ones.
      scan(en.getSequenceGenerator());
      scan(en.getTableGenerator());
      // Attribute and association overrides share one list, attribute overrides first.
      jpa.getOverrides().addAll(toJpaOverrides(en.getAttributeOverrides()));
      jpa.getOverrides().addAll(toJpaAssociationOverrides(en.getAssociationOverrides()));

      // Taken from the entity's name attribute as written; it may be null.
      jpa.setJpaName(en.getName());
      
      scan(jpa, en.getAttributes());
   }

   /**
    * Mapped superclasses get type, access and attributes only; no table, generators or overrides
    * are read for them.
    */
   private void scan(MappedSuperclass msc) {
      LOG.log(LogLevel.DEBUG, "Mapped Super Class " + msc.getClazz());

      JpaClass jpa = new JpaClass(ormApp, toClassname(msc.getClazz()), PersistentType.MAPPEDSUPERCLASS);
      jpa.getPersistenceUnits().put(unit.getPersistenceUnit().getName(), unit);
      jpa.setOrmOverridden(true);
      ormApp.getAllJpaClasses().put(jpa.getQualifiedName(), jpa);
      ormApp.addMappedSuperclass(jpa);

      jpa.setCompleteFromOrm(this.complete ? this.complete
            : (msc.isMetadataComplete() == null ? false : msc.isMetadataComplete()));

      if (msc.getAccess() != null) {
         jpa.setAccessType(AccessType.valueOf(msc.getAccess().name()));
      }

      scan(jpa, msc.getAttributes());
   }

   /**
    * Each loop gets its attribute through lookupJpaAttribute, so entries with the same name update
    * one object. Example: a basic and a version both named "x" give one attribute flagged as
    * version, whose column is the version's because that loop runs later and overwrites it.
    */
   private void scan(JpaClass jpa, Attributes attributes) {
      JpaClassAttribute attr;
      // The attributes element is optional.
      if (attributes == null) {
         return;
      }

      for (Id id : attributes.getIds()) {
         attr = lookupJpaAttribute(jpa, id.getName());

         jpa.getIdAttributes().add(attr);

         attr.setId(true);
         // A generated-value without a strategy leaves the generation type unset; the strategy is
         // mapped to IdGenerationType by name.
         if (id.getGeneratedValue() != null && id.getGeneratedValue().getStrategy() != null) {
            attr.setIdGenerationType(IdGenerationType.valueOf(id.getGeneratedValue().getStrategy().name()));
         }
         attr.setTemporalType(toTemporalType(id.getTemporal()));
         attr.setJpaColumn(toJpaColumn(id.getColumn()));
      }

      // For an embedded id only the attribute overrides are taken; no column or temporal type is
      // set.
      if (attributes.getEmbeddedId() != null) {
         attr = lookupJpaAttribute(jpa, attributes.getEmbeddedId().getName());

         jpa.getIdAttributes().add(attr);

         attr.setId(true);
         attr.getOverrides().addAll(toJpaOverrides(attributes.getEmbeddedId().getAttributeOverrides()));
      }

      for (Basic basic : attributes.getBasics()) {
         attr = lookupJpaAttribute(jpa, basic.getName());
         attr.setJpaColumn(toJpaColumn(basic.getColumn()));
         attr.setEnumType(toEnumType(basic.getEnumerated()));
         attr.setTemporalType(toTemporalType(basic.getTemporal()));
      }

      for (Version version : attributes.getVersions()) {
         attr = lookupJpaAttribute(jpa, version.getName());
         attr.setVersionAttribute(true);
         attr.setJpaColumn(toJpaColumn(version.getColumn()));
         attr.setTemporalType(toTemporalType(version.getTemporal()));
      }

      Relation relation;
      for (ManyToOne rel : attributes.getManyToOnes()) {
         attr = lookupJpaAttribute(jpa, rel.getName());
         relation = attr.getRelation(true);
         relation.setRelationType(RelationType.MANYTOONE);
         relation.setJoinTable(toJpaTable(rel.getJoinTable()));
         relation.setCascades(toCascadeType(rel.getCascade()));
         relation.setTargetType(toClassname(rel.getTargetEntity()));
         relation.setFetchType(toFetchType(rel.getFetch()));
         // The optional flag is passed on as read, null included.
         relation.setOptional(rel.isOptional());
         relation.setMapsId(rel.getMapsId());

         for (JoinColumn jc : rel.getJoinColumns()) {
            relation.getJoinColumns().add(toJpaColumn(jc));
         }

         // A many-to-one marked id="true" is also added to the id attributes, next to any plain
         // ids.
         if (rel.isId() == Boolean.TRUE) {
            attr.setId(true);
            jpa.getIdAttributes().add(attr);
         }
      }

      for (OneToMany rel : attributes.getOneToManies()) {
         attr = lookupJpaAttribute(jpa, rel.getName());
         relation = attr.getRelation(true);
         relation.setRelationType(RelationType.ONETOMANY);
         relation.setJoinTable(toJpaTable(rel.getJoinTable()));
         relation.setCascades(toCascadeType(rel.getCascade()));
         relation.setTargetType(toClassname(rel.getTargetEntity()));
         relation.setFetchType(toFetchType(rel.getFetch()));
         relation.setOrderColumn(toJpaColumn(rel.getOrderColumn()));
         // The map key's overrides, enum type and temporal type are stored on the attribute, not
         // on the relation.
         attr.getOverrides().addAll(toJpaOverrides(rel.getMapKeyAttributeOverrides()));
         attr.setEnumType(toEnumType(rel.getMapKeyEnumerated()));
         attr.setTemporalType(toTemporalType(rel.getMapKeyTemporal()));
         // The map key column comes from the first map-key-join-column or else from map-key. A
         // map-key-column is then put separately into the join table's map key columns.
         relation.setMapKeyColumn(toJpaColumn(rel.getMapKeyJoinColumns(), rel.getMapKey()));
         // This must follow setJoinTable: the helper reuses the join table already set, and
         // running it earlier would let setJoinTable replace the table it created.
         toJoinTableMapKeyColumn(relation, rel.getMapKeyColumn());
         relation.setMappedBy(rel.getMappedBy());
         if (rel.getMapKeyClass() != null) {
            relation.setMapKeyType(toClassname(rel.getMapKeyClass().getClazz()));
         }

         for (JoinColumn jc : rel.getJoinColumns()) {
            relation.getJoinColumns().add(toJpaColumn(jc));
         }
      }

      for (OneToOne rel : attributes.getOneToOnes()) {
         attr = lookupJpaAttribute(jpa, rel.getName());
         relation = attr.getRelation(true);
         relation.setRelationType(RelationType.ONETOONE);
         relation.setJoinTable(toJpaTable(rel.getJoinTable()));
         relation.setCascades(toCascadeType(rel.getCascade()));
         relation.setTargetType(toClassname(rel.getTargetEntity()));
         relation.setFetchType(toFetchType(rel.getFetch()));
         relation.setOptional(rel.isOptional());
         relation.setMappedBy(rel.getMappedBy());
         relation.setMapsId(rel.getMapsId());
         // Primary key join columns and ordinary join columns are kept in separate lists on the
         // relation.
         for (PrimaryKeyJoinColumn jc : rel.getPrimaryKeyJoinColumns()) {
            relation.getPrimaryKeyJoinColumns().add(toJpaColumn(jc));
         }
         for (JoinColumn jc : rel.getJoinColumns()) {
            relation.getJoinColumns().add(toJpaColumn(jc));
         }

         if (rel.isId() == Boolean.TRUE) {
            attr.setId(true);
            jpa.getIdAttributes().add(attr);
         }
      }

      // Same steps as one-to-many except that no join column list is read.
      for (ManyToMany rel : attributes.getManyToManies()) {
         attr = lookupJpaAttribute(jpa, rel.getName());
         relation = attr.getRelation(true);
         relation.setRelationType(RelationType.MANYTOMANY);
         relation.setJoinTable(toJpaTable(rel.getJoinTable()));
         relation.setCascades(toCascadeType(rel.getCascade()));
         relation.setTargetType(toClassname(rel.getTargetEntity()));
         relation.setFetchType(toFetchType(rel.getFetch()));
         relation.setOrderColumn(toJpaColumn(rel.getOrderColumn()));
         attr.getOverrides().addAll(toJpaOverrides(rel.getMapKeyAttributeOverrides()));
         attr.setEnumType(toEnumType(rel.getMapKeyEnumerated()));
         attr.setTemporalType(toTemporalType(rel.getMapKeyTemporal()));
         relation.setMapKeyColumn(toJpaColumn(rel.getMapKeyJoinColumns(), rel.getMapKey()));
         toJoinTableMapKeyColumn(relation, rel.getMapKeyColumn());
         relation.setMappedBy(rel.getMappedBy());
         if (rel.getMapKeyClass() != null) {
            relation.setMapKeyType(toClassname(rel.getMapKeyClass().getClazz()));
         }
      }

      for (ElementCollection rel : attributes.getElementCollections()) {
         attr = lookupJpaAttribute(jpa, rel.getName());
         relation = attr.getRelation(true);
         // Any map-key information makes the collection a map. Example: only an order-column gives
         // LIST_ELEMENTCOLLECTION, and only a map-key-class gives MAP_ELEMENTCOLLECTION.
         if (rel.getMapKey() == null && rel.getMapKeyClass() == null && rel.getMapKeyJoinColumns().isEmpty()
               && rel.getMapKeyAttributeOverrides().isEmpty() && rel.getMapKeyColumn() == null
               && rel.getMapKeyEnumerated() == null && rel.getMapKeyTemporal() == null) {
            relation.setRelationType(RelationType.LIST_ELEMENTCOLLECTION);
         } else {
            relation.setRelationType(RelationType.MAP_ELEMENTCOLLECTION);
         }
         // The collection table goes into the relation's join table slot, and the target class
         // into its target type.
         relation.setJoinTable(toJpaTable(rel.getCollectionTable()));
         relation.setTargetType(toClassname(rel.getTargetClass()));
         relation.setFetchType(toFetchType(rel.getFetch()));
         relation.setOrderColumn(toJpaColumn(rel.getOrderColumn()));
         // Map key overrides, value attribute overrides and association overrides all go into the
         // same list, in that order.
         attr.getOverrides().addAll(toJpaOverrides(rel.getMapKeyAttributeOverrides()));
         attr.getOverrides().addAll(toJpaOverrides(rel.getAttributeOverrides()));
         attr.getOverrides().addAll(toJpaAssociationOverrides(rel.getAssociationOverrides()));
         attr.setEnumType(toEnumType(rel.getMapKeyEnumerated()));
         attr.setTemporalType(toTemporalType(rel.getMapKeyTemporal()));
         // The column holding the element values is stored on the attribute.
         attr.setJpaColumn(toJpaColumn(rel.getColumn()));
         relation.setMapKeyColumn(toJpaColumn(rel.getMapKeyJoinColumns(), rel.getMapKey()));
         toJoinTableMapKeyColumn(relation, rel.getMapKeyColumn());
         if (rel.getMapKeyClass() != null) {
            relation.setMapKeyType(toClassname(rel.getMapKeyClass().getClazz()));
         }
      }

      // Embedded attributes take only their attribute and association overrides.
      for (Embedded emb : attributes.getEmbeddeds()) {
         attr = lookupJpaAttribute(jpa, emb.getName());
         attr.getOverrides().addAll(toJpaOverrides(emb.getAttributeOverrides()));
         attr.getOverrides().addAll(toJpaAssociationOverrides(emb.getAssociationOverrides()));
      }

      // Transients are recorded by their raw name, without delimit and without creating an
      // attribute.
      for (Transient tr : attributes.getTransients()) {
         jpa.getTransients().add(tr.getName());
      }

   }

   /**
    * Null maps to null; any other value maps by constant name, and valueOf throws if the model
    * enum lacks that name.
    */
   private TemporalType toTemporalType(org.jcp.xmlns.xml.ns.persistence.orm.TemporalType tt) {
      if (tt == null) {
         return null;
      }
      return TemporalType.valueOf(tt.name());
   }

   private EnumType toEnumType(org.jcp.xmlns.xml.ns.persistence.orm.EnumType et) {
      if (et == null) {
         return null;
      }
      return EnumType.valueOf(et.name());
   }

   private FetchType toFetchType(org.jcp.xmlns.xml.ns.persistence.orm.FetchType ft) {
      if (ft == null) {
         return null;
      }
      return FetchType.valueOf(ft.name());
   }

   /**
    * Each cascade marker present adds one constant, in the fixed order ALL, DETACH, MERGE,
    * PERSIST, REFRESH, REMOVE. Example: cascade-persist plus cascade-all gives [ALL, PERSIST]. A
    * null element returns the immutable Collections.emptyList().
    */
   private List<com.jalvinor.japedo.model.jpa.CascadeType> toCascadeType(CascadeType ct) {
      List<com.jalvinor.japedo.model.jpa.CascadeType> list = new ArrayList<>();
      if (ct == null) {
         return Collections.emptyList();
      }
      if (ct.getCascadeAll() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.ALL);
      }
      if (ct.getCascadeDetach() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.DETACH);
      }
      if (ct.getCascadeMerge() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.MERGE);
      }
      if (ct.getCascadePersist() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.PERSIST);
      }
      if (ct.getCascadeRefresh() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.REFRESH);
      }
      if (ct.getCascadeRemove() != null) {
         list.add(com.jalvinor.japedo.model.jpa.CascadeType.REMOVE);
      }
      return list;
   }

   /**
    * Null means no join table; otherwise the name is delimited and both column lists are converted
    * in document order.
    */
   private JpaTable toJpaTable(JoinTable jt) {
      if (jt == null) {
         return null;
      }
      JpaTable tab = new JpaTable();
      tab.setName(delimit(jt.getName()));

      for (JoinColumn jc : jt.getJoinColumns()) {
         tab.getJoinColumns().add(toJpaColumn(jc));
      }
      for (JoinColumn jc : jt.getInverseJoinColumns()) {
         tab.getInverseJoinColumns().add(toJpaColumn(jc));
      }

      return tab;
   }

   /**
    * The secondary table's primary key join columns are stored as join columns. There is no null
    * check; callers pass list elements only.
    */
   private JpaTable toJpaTable(SecondaryTable jt) {
      JpaTable tab = new JpaTable();
      tab.setName(delimit(jt.getName()));

      for (PrimaryKeyJoinColumn jc : jt.getPrimaryKeyJoinColumns()) {
         tab.getJoinColumns().add(toJpaColumn(jc));
      }

      return tab;
   }

   /**
    * Collection tables have no inverse columns, so only the join columns are copied.
    */
   private JpaTable toJpaTable(CollectionTable ct) {
      if (ct == null) {
         return null;
      }
      JpaTable tab = new JpaTable();
      tab.setName(delimit(ct.getName()));

      for (JoinColumn jc : ct.getJoinColumns()) {
         tab.getJoinColumns().add(toJpaColumn(jc));
      }

      return tab;
   }

   /**
    * Copies name, unique, nullable, table and referenced column; all identifiers are delimited.
    */
   private JpaColumn toJpaColumn(JoinColumn jc) {
      if (jc == null) {
         return null;
      }
      JpaColumn col = new JpaColumn();
      col.setName(delimit(jc.getName()));
      col.setUnique(jc.isUnique());
      col.setNullable(jc.isNullable());
      col.setTableName(delimit(jc.getTable()));
      col.setReferencedColumnName(delimit(jc.getReferencedColumnName()));
      return col;
   }

   /**
    * An order column keeps only its name and nullable flag.
    */
   private JpaColumn toJpaColumn(OrderColumn oc) {
      if (oc == null) {
         return null;
      }
      JpaColumn col = new JpaColumn();
      col.setName(delimit(oc.getName()));
      col.setNullable(oc.isNullable());
      return col;
   }

   /**
    * No null check; this is only called on elements taken from lists.
    */
   private JpaColumn toJpaColumn(PrimaryKeyJoinColumn pc) {
      JpaColumn col = new JpaColumn();
      col.setName(delimit(pc.getName()));
      col.setReferencedColumnName(delimit(pc.getReferencedColumnName()));
      return col;
   }

   /**
    * Copies name, unique, nullable, table and length; other column settings are not read.
    */
   private JpaColumn toJpaColumn(Column ormCol) {
      if (ormCol == null) {
         return null;
      }
      JpaColumn col = new JpaColumn();
      col.setName(delimit(ormCol.getName()));
      col.setUnique(ormCol.isUnique());
      col.setNullable(ormCol.isNullable());
      col.setTableName(delimit(ormCol.getTable()));
      col.setLength(ormCol.getLength());
      return col;
   }

   /**
    * The first map-key-join-column wins over map-key, and any further join columns are ignored. A
    * missing name becomes "*". Example: a map-key without a name gives a column named "*". The
    * list must not be null.
    */
   private JpaColumn toJpaColumn(List<MapKeyJoinColumn> list, MapKey mk) {
      if (!list.isEmpty()) {
         MapKeyJoinColumn jc = list.get(0);
         JpaColumn col = new JpaColumn();
         if (jc.getName() != null) {
            col.setName(delimit(jc.getName()));
         } else {
            col.setName("*");
         }
         col.setUnique(jc.isUnique());
         col.setNullable(jc.isNullable());
         col.setTableName(delimit(jc.getTable()));
         col.setReferencedColumnName(delimit(jc.getReferencedColumnName()));

         return col;
      }
      if (mk != null) {
         JpaColumn col = new JpaColumn();
         if (mk.getName() != null) {
            col.setName(delimit(mk.getName()));
         } else {
            col.setName("*");
         }
         return col;
      }
      return null;
   }

   /**
    * The name is delimited before the lookup, so with delimiting off both "\"x\"" and "x" reach
    * the same entry. A missing attribute is created and stored under its own name.
    */
   private JpaClassAttribute lookupJpaAttribute(JpaClass jpa, String name) {
      name = delimit(name);
      JpaClassAttribute attr = jpa.getAttributes().get(name);
      if (attr == null) {
         attr = new JpaClassAttribute(jpa, name);
         jpa.getAttributes().put(attr.getName(), attr);
      }
      return attr;
   }

   /**
    * Override names are kept as written; only the column is converted and delimited.
    */
   private List<JpaOverride> toJpaOverrides(List<AttributeOverride> orm) {
      List<JpaOverride> list = new ArrayList<>();
      for (AttributeOverride ov : orm) {
         JpaOverride jpaOv = new JpaOverride();
         list.add(jpaOv);
         jpaOv.setName(ov.getName());
         jpaOv.setColumn(toJpaColumn(ov.getColumn()));
      }
      return list;
   }

   /**
    * Each association override keeps its name, converted join table and join columns.
    */
   private List<JpaOverride> toJpaAssociationOverrides(List<AssociationOverride> orm) {
      List<JpaOverride> list = new ArrayList<>();

      for (AssociationOverride ov : orm) {
         JpaOverride jpaOv = new JpaOverride();
         list.add(jpaOv);
         jpaOv.setName(ov.getName());
         jpaOv.setJoinTable(toJpaTable(ov.getJoinTable()));
         for (JoinColumn jc : ov.getJoinColumns()) {
            jpaOv.getJoinColumns().add(toJpaColumn(jc));
         }
      }
      return list;
   }

   /**
    * Creates a join table if the relation has none, and reuses the first map key column if one
    * exists. All five column fields are overwritten on each call.
    */
   private void toJoinTableMapKeyColumn(Relation rel, MapKeyColumn orm) {
      if (orm == null) {
         return;
      }
      JpaTable jt = rel.getJoinTable();
      if (jt == null) {
         jt = new JpaTable();
         rel.setJoinTable(jt);
      }
      JpaColumn jc;
      if (jt.getMapKeyColumns().size() == 0) {
         jc = new JpaColumn();
         jt.getMapKeyColumns().add(jc);
      } else {
         jc = jt.getMapKeyColumns().get(0);
      }
      jc.setName(delimit(orm.getName()));
      jc.setUnique(orm.isUnique());
      jc.setNullable(orm.isNullable());
      jc.setTableName(delimit(orm.getTable()));
      jc.setLength(orm.getLength());
   }
   
   /**
    * Example: with package "org.example", "Order" becomes "org.example.Order", while "a.Order" or
    * any name when there is no package is returned unchanged.
    */
   private String toClassname(String clazz) {
      if (clazz == null) {
         return null;
      }
      if (this.defaultPackage != null && clazz.indexOf(".") < 0) {
         return this.defaultPackage + "." + clazz;
      }
      return clazz;
   }

   /**
    * With delimiting off, a value starting with a double quote loses its first and last character.
    * Example: "\"ORDER\"" becomes ORDER.
    */
   private String delimit(String s) {
      if (!delimitedIdentifiers && s != null && s.startsWith("\"")) {
         return s.substring(1, s.length() - 1);
      }
      return s;
   }
}
