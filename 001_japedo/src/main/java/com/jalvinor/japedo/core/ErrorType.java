/*
 * Holds the catalogue of error kinds an analysis can report, each with a name, severity level,
 * description and proposed fix, serialized to JSON under two-letter keys. When the class is first
 * initialized, the constants are built in declaration order. Each constructor call records a new
 * name in two static maps, one from name to id and one from id to the first instance with that
 * name. byName and byId read back through those maps. An id is the position of its name in
 * creation order and is not part of the JSON form.
 */
package com.jalvinor.japedo.core;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * Type of an error found during an analysis, with a description and a proposed solution.
 * <p>
 * Each new name gets a numeric id in the order in which the instances are created. Creating an instance with a name
 * that is already registered reuses the existing id.
 */
@JsonClassDescription("General properties of an error")
public class ErrorType {

    /**
     * Maps each registered name to its id, and its size is the next free id. This map and errorMap
     * must stay declared above the constants, because static initializers run in textual order.
     * Declared later, they would still be null when the first constant's constructor runs, and
     * class initialization would fail.
     */
    private static Map<String, Integer> idMap = new HashMap<>();
    /**
     * Maps each id to the first instance registered under that name. This class only ever adds
     * entries, so ids run without gaps from 0 upward.
     */
    private static Map<Integer, ErrorType> errorMap = new HashMap<>();

    /**
     * Returns the id stored for the exact name string, so byName("MISSING_TABLE") gives 7. For a
     * name never registered, the map yields null and unboxing it to int throws
     * NullPointerException, so callers must pass a registered name.
     */
    public static int byName(String name) {
        return idMap.get(name);
    }

    /**
     * Returns the first instance registered under the id, so byId(0) gives MISSING_SOURCE and ids
     * from 0 to 41 give the constants below. An id with no entry returns null. A later instance
     * created with a repeated name shares its id but is never what this returns.
     */
    public static ErrorType byId(int id) {
        return errorMap.get(id);
    }

    /**
     * Built first during class initialization, so it gets id 0. Its name string equals the field
     * name, which is the key byName looks up.
     */
    public static ErrorType MISSING_SOURCE = new ErrorType(
            "MISSING_SOURCE",
            ErrorLevel.BLOCKER,
            "The java source file of this class is missing. During analysis, Japedo compiles the sources as configured in "
                    + "sources. Therefore all dependent classes must be available, either as source configured in source or "
                    + "includeSources parameter of the Japedo Maven plugin. If this source contains JPA classes this error could "
                    + "lead to follow-up errors. Be aware that the source file of the project which contains the missing class could "
                    + "have been generated for example with the maven-source-plugin.",
            "If the missing class is a JPA type, you may want to include the java source file or archive that contains this source "
                    + "file to the configuration parameter sources or the includeSources parameter of the Japedo Maven plugin. If the "
                    + "source is not available it can be excluded in the excludedSources configuration parameter");

    /**
     * Gets id 1. Its solution text is the generic advice to ask the community and rerun in DEBUG
     * mode, repeated word for word in UNKNOWN_ENTITY and CLASSPATH_ERROR.
     */
    public static ErrorType UNKNOWN_ACCESSTYPE = new ErrorType(
            "UNKNOWN_ACCESSTYPE",
            ErrorLevel.CRITICAL,
            "The access type of a persistent class defines if the persistent attributes must be taken from the fields (field "
                    + "access) or the getter methods (property access). The default access type of an entity hierarchy is "
                    + "determined by the placement of mapping annotations (@Id or @EmbeddedId) on the attributes of the entity "
                    + "classes and mapped superclasses of the entity hierarchy that do not explicitly specify an access type. An "
                    + "access type is explicitly specified by means of the @Access annotation. If Japedo could not determine the "
                    + "access type of a persistent class it could lead to follow-up errors. This error could also happen due to a "
                    + "mis-interpretation by Japedo.",
            "If the reason for this error is not obvious, you can check the Japedo community at http://forum.example/ for a "
                    + "solution. If that gives no result, run Japedo (or Japedo Maven plugin) in DEBUG mode, "
                    + "create a new entry in the forum and provide the log file");

    public static ErrorType UNKNOWN_ID = new ErrorType(
            "UNKNOWN_ID",
            ErrorLevel.CRITICAL,
            "All JPA entities must have a field or getter method annotated with @Id or @EmbeddedId. This annotations could be "
                    + "within the class hierarchy of the entity, in a mapped super class or an embeddable. Japedo was unable to "
                    + "detect such an annotation. This could lead to follow-up errors",
            "Define an id attribute in the entity and annotate it with @Id. If the reason for this error is not obvious, you can "
                    + "check the Japedo community at http://forum.example/ for a solution. If that gives no "
                    + "result, run Japedo (or Japedo Maven plugin) in DEBUG mode, create a new entry in the forum and provide the "
                    + "log file");

    /**
     * Gets id 3 and level CRITICAL. The description calls it a possible follow-up of earlier
     * errors, whereas UNKNOWN_ACCESSTYPE and UNKNOWN_ID describe follow-up errors they may cause.
     */
    public static ErrorType UNKNOWN_ENTITY = new ErrorType(
            "UNKNOWN_ENTITY",
            ErrorLevel.CRITICAL,
            "The entity with the given name is unknown to Japedo even if it is present in the source code. This may be a "
                    + "follow-up error due to previous errors during the analysis of this class",
            "If the reason for this error is not obvious, you can check the Japedo community at http://forum.example/ for a "
                    + "solution. If that gives no result, run Japedo (or Japedo Maven plugin) in DEBUG mode, create a new entry in the "
                    + "forum and provide the log file");

    /**
     * Gets id 4. The escaped quotes around the dot keep it inside the string literal, and the same
     * dot-notation paragraph appears again in UNKNOWN_EMBEDDABLE.
     */
    public static ErrorType UNKNOWN_ATTRIBUTE = new ErrorType(
            "UNKNOWN_ATTRIBUTE",
            ErrorLevel.CRITICAL,
            "The given attribute could not be resolved in the internal model of Japedo. This error could happen if attributes are references "
                    + "in JPA annotations but the attribute is not defined in the respective class. Attribute references in annotations could use also "
                    + "the dot format: a dot (\".\") notation form must be used in the attribute name element to indicate an attribute within an embedded attribute. The value "
                    + "of each identifier used with the dot notation is the name of the respective embedded field or property.",
            "Check that the referenced attribute is defined in the class or correct the attribute name spelling. If the reason for this "
                    + "error is not obvious, you can check the Japedo community at http://forum.example/ for a solution. If that gives no "
                    + "result, run Japedo (or Japedo Maven plugin) in DEBUG mode, create a new entry in the forum and provide the log file");

    /**
     * Gets id 5 and level MAJOR. It is the one constant here whose description and solution
     * concern a manifest file.
     */
    public static ErrorType INVALID_MANIFEST = new ErrorType(
            "INVALID_MANIFEST",
            ErrorLevel.MAJOR,
            "The Manifest file with the given name is invalid or could not be read",
            "Fix the Manifest file. Remember that the line length in Manifest files is limited to 72 bytes. The "
                    + "complete specification of the Manifest file can be found at https://docs.oracle.com/javase/8/docs/technotes/guides/jar/jar.html#JAR_Manifest");

    /**
     * Gets id 6. It is the second BLOCKER in declaration order, after MISSING_SOURCE.
     */
    public static ErrorType CLASSPATH_ERROR = new ErrorType(
            "CLASSPATH_ERROR",
            ErrorLevel.BLOCKER,
            "The classpath for compiling the sources could not be constructed. "
                    + "If the dependencies configuration contains a web archive, all archives from the WEB-INF/lib directory are "
                    + "added to the classpath. The extraction of these libraries from the web archive failed.",
            "If the reason for this error is not obvious, you can check the Japedo community at http://forum.example/ for a "
                    + "solution. If that gives no result, run Japedo (or Japedo Maven plugin) in DEBUG mode, "
                    + "create a new entry in the forum and provide the log file");

    /**
     * Gets id 7, so byName("MISSING_TABLE") yields 7 and byId(7) yields this instance. It opens a
     * run of four CRITICAL entries, up to id 10, that compare declared mappings with the database
     * analysis.
     */
    public static ErrorType MISSING_TABLE = new ErrorType(
            "MISSING_TABLE",
            ErrorLevel.CRITICAL,
            "The entity class or attribute or table generator with the given name defines a table but the database analysis did not show a table "
                    + "with this name",
            "Create the missing table or delete the entity/table generator if it is obsolete");

    /**
     * Gets id 8. It follows the MISSING_TABLE pattern with a sequence generator in place of an
     * entity or table generator.
     */
    public static ErrorType MISSING_SEQUENCE = new ErrorType(
            "MISSING_SEQUENCE",
            ErrorLevel.CRITICAL,
            "The sequence generator with the given name defines a sequence but the database analysis did not show a sequence with this name",
            "Create the missing sequence or delete the sequence generator if it is obsolete");

    /**
     * Gets id 9. The name in the report refers to the attribute, and the description refers to the
     * column that attribute defines.
     */
    public static ErrorType MISSING_COLUMN = new ErrorType(
            "MISSING_COLUMN",
            ErrorLevel.CRITICAL,
            "The attribute with the given name defines a column but the database analyzis did not show a column with this name in the table",
            "Create the missing column or delete the attribute that references the missing column if it is obsolete");

    /**
     * Gets id 10 and closes the CRITICAL run that began at MISSING_TABLE.
     */
    public static ErrorType MISSING_PRIMARYKEY = new ErrorType(
            "MISSING_PRIMARYKEY",
            ErrorLevel.CRITICAL,
            "The given table has no primary key column defined. A primary key is necessary to ensure that a table record can always be uniquely "
                    + "identified",
            "Define a primary key column");

    /**
     * Gets id 11 and level MAJOR. It shares its solution text with DATABASE_ANALYSIS_BLOCKER, so
     * only the level and description tell the two apart.
     */
    public static ErrorType DATABASE_ANALYSIS_ERROR = new ErrorType(
            "DATABASE_ANALYSIS_ERROR",
            ErrorLevel.MAJOR,
            "Japedo has a problem analyzing the database. An SQLException was thrown",
            "Check the Japedo log output for the stacktrace of this error and fix according to the reason of the problem");

    /**
     * Gets id 12. It is the BLOCKER counterpart of DATABASE_ANALYSIS_ERROR with the same solution
     * text.
     */
    public static ErrorType DATABASE_ANALYSIS_BLOCKER = new ErrorType(
            "DATABASE_ANALYSIS_BLOCKER",
            ErrorLevel.BLOCKER,
            "Japedo has encountered a problem that blocks analyzation of the database.",
            "Check the Japedo log output for the stacktrace of this error and fix according to the reason of the problem");

    /**
     * Gets id 13. Its description and solution repeat those of UNKNOWN_ATTRIBUTE, but its level is
     * MAJOR where UNKNOWN_ATTRIBUTE is CRITICAL.
     */
    public static ErrorType UNKNOWN_EMBEDDABLE = new ErrorType(
            "UNKNOWN_EMBEDDABLE",
            ErrorLevel.MAJOR,
            "The attribute with the given name has been analyzed to be an Embeddable but the Embeddable class is unknown. "
                    + "Attribute references in annotations could use also the dot format: a dot (\".\") notation form must be used in the attribute name "
                    + "element to indicate an attribute within an embedded attribute. The value "
                    + "of each identifier used with the dot notation is the name of the respective embedded field or property.",
            "Check that the referenced attribute is defined in the class or correct the attribute name spelling. If the reason for this error is not obvious, you can check the Japedo community at "
                    + "http://forum.example/ for a solution. If that gives no result, run Japedo (or Japedo Maven plugin) in "
                    + "DEBUG mode, create a new entry in the forum and provide the log file");
    /**
     * Gets id 14 and level CRITICAL. Its solution offers two alternatives: add the missing source,
     * or remove the entry that references the type.
     */
    public static ErrorType UNKNOWN_MANAGEDTYPE = new ErrorType(
            "UNKNOWN_MANAGEDTYPE",
            ErrorLevel.CRITICAL,
            "The managed persistent type with the given name is referenced in a persistent unit or an orm file but is unknown to Japedo. The "
                    + "sources analyzed by Japedo do not contain this class. Maybe the provided sources are not complete",
            "Include the java source file or archive that contains the missing type to the configuration parameter sources or the "
                    + "includeSources parameter of the Japedo Maven plugin. Otherwise remove the entry for this persistent type from "
                    + "the persistence unit or the orm file");

    /**
     * Gets id 15 and level MAJOR. The description sets the rule that a referencing and a
     * referenced persistent class belong to the same persistence unit.
     */
    public static ErrorType NOT_MANAGED = new ErrorType(
            "NOT_MANAGED",
            ErrorLevel.MAJOR,
            "The given persistent class is not managed by any persistence unit. If a JPA type references another JPA type either "
                    + "directly or in an annotation attribute, both the referencing and the referenced class should be managed "
                    + "by the same persistence unit.",
            "Add the missing class to the persistence unit of the referencing class or fix the error in the referencing class");
    /**
     * Gets id 16 and level BLOCKER. Its description covers both a failed compilation and a failed
     * database analysis in one type.
     */
    public static ErrorType COMPILATION_ERROR = new ErrorType(
            "COMPILATION_ERROR",
            ErrorLevel.BLOCKER,
            "The compilation of the sources failed or the database could not be analyzed, possibly because of missing dependencies.",
            "Add the missing classes/jar libraries to the dependencies configuration or the additionalDependencies parameter of "
                    + "the Japedo Maven plugin. If the missing dependency contains JPA classes, it might also be added to the "
                    + "configuration parameter sources or the includeSources parameter of the Japedo Maven plugin.");

    /**
     * Gets id 17 and level CRITICAL. Its solution points to a WARN message in the log rather than
     * a stack trace.
     */
    public static ErrorType PARSING_ERROR = new ErrorType(
            "PARSING_ERROR",
            ErrorLevel.CRITICAL,
            "The given file could not be read or parsed. Maybe this is an IO error or the file does not respect specifications",
            "Check the Japedo log output for a WARN message of this error and fix according to the reason of the problem");

    /**
     * Gets id 18. It is the first MINOR level in declaration order, since every entry before it is
     * BLOCKER, CRITICAL or MAJOR.
     */
    public static ErrorType ENTITY_HIERARCHY = new ErrorType(
            "ENTITY_HIERARCHY",
            ErrorLevel.MINOR,
            "The mentioned persistent class has a super class that is neither annotated with @Entity nor with "
                    + "@MappedSuperclass. While the JPA specification supports such inheritance this might be a design flaw. Beware that properties of "
                    + "this super class are not persisted which could lead to unintended behaviour.",
            "Check the class hierarchy design. If the super class has state and declares attributes check if they should be persisted. If so, move them to an entity or mapped super class");

    /**
     * Gets id 19. The bracketed [groupId]:[artifactId]:[version] text is literal report output,
     * not a placeholder filled by this class.
     */
    public static ErrorType FILE_NOT_FOUND = new ErrorType(
            "FILE_NOT_FOUND",
            ErrorLevel.CRITICAL,
            "The mentioned file or directory does not exist. If the missing file/directory is configured in the sources or dependencies configuration and if this file contains JPA classes this "
                    + "error could lead to blocking follow-up errors. If the file is given in the additionalDependencies parameter of the Maven plugin configuration check that "
                    + "it is in format [groupId]:[artifactId]:[version]",
            "Fix the path to the missing file/directory or include the missing file either to the configuration parameter sources or the "
                    + "includeSources parameter of the Japedo Maven plugin or add it to the dependencies configuration property or the "
                    + "additionalDependencies parameter of the Japedo Maven plugin");
    /**
     * Gets id 20. The slash-separated names in its texts are configuration keys quoted verbatim.
     */
    public static ErrorType STOREDAPPLICATIONFILE_ERROR = new ErrorType(
            "STOREDAPPLICATIONFILE_ERROR",
            ErrorLevel.BLOCKER,
            "There is an error with the mentioned file as configured in application/datafile. Either the file or directory does not exist or it cannot be copied to the target directory as configured in properties/targetDirectory.",
            "Fix the path to the missing file/directory in configuration application/datafile");
    /**
     * Gets id 21 and level BLOCKER. Lookups go by the exact name string, so it stays distinct from
     * DUPLICATE_DEPENDENCY at id 31.
     */
    public static ErrorType DUPLICATED_APPLICATIONNAME = new ErrorType(
            "DUPLICATED_APPLICATIONNAME",
            ErrorLevel.BLOCKER,
            "The mentioned application name is duplicated either in a stored application file or in a configured application. The Japedo Maven plugin sets artifact name and version as default application name if not configured",
            "Change the application name in the configuration file, in the plugin configuration or in the stored application file in property APP.??.\"name\"");

    /**
     * Gets id 22 and level MAJOR. Its description lists directories, .jar and .zip as the accepted
     * source kinds.
     */
    public static ErrorType FILETYPE_NOT_SUPPORTED = new ErrorType(
            "FILETYPE_NOT_SUPPORTED",
            ErrorLevel.MAJOR,
            "The source file type is not supported. Only directories, .jar and .zip files are supported",
            "Remove the entry that causes the error from the configuration parameter sources or the "
                    + "includeSources parameter of the Japedo Maven plugin");

    /**
     * Gets id 23 and level MINOR. It is advice about implementing java.io.Serializable, not a
     * mapping failure.
     */
    public static ErrorType NOT_SERIALIZABLE = new ErrorType(
            "NOT_SERIALIZABLE",
            ErrorLevel.MINOR,
            "If an entity instance is to be passed by value as a detached object (e.g., through a remote interface), the entity class "
                    + "must implement the Serializable interface. Therefore it is good practice to implement java.io.Serializable on entity classes",
            "Implement java.io.Serializable on the given JPA class");

    /**
     * Gets id 24 and level MINOR. The four interfaces named in the description are the accepted
     * collection types.
     */
    public static ErrorType WRONG_COLLECTIONTYPE = new ErrorType(
            "WRONG_COLLECTIONTYPE",
            ErrorLevel.MINOR,
            "Collection-valued persistent fields and properties must be defined in terms of one of the following collection-valued "
                    + "interfaces regardless of whether the entity class otherwise "
                    + "adheres to the JavaBeans method conventions and whether field or property access is used: java.util.Collection, java.util.Set, "
                    + "java.util.List, java.util.Map",
            "Change the attribute type to one of the supported collection types");

    /**
     * Gets id 25 and level BLOCKER, and carries the shortest description of all the constants.
     */
    public static ErrorType INTERNAL_ERROR = new ErrorType(
            "INTERNAL_ERROR",
            ErrorLevel.BLOCKER,
            "An internal error ocurred",
            "Check the log output for error stacktraces and inform the Japedo team");

    /**
     * Gets id 26 and level MAJOR. It concerns annotations mixed between fields and getters within
     * one entity hierarchy.
     */
    public static ErrorType MIXED_ANNOTATION = new ErrorType(
            "MIXED_ANNOTATION",
            ErrorLevel.MAJOR,
            "The behavior of applications that mix the placement of annotations on fields and properties within an entity hierarchy without explicitly specifying the Access "
                    + "annotation is undefined. All persistent classes in an inheritance hierarchy must use a single implicit field or property based access style or explicitly "
                    + "declare an access style.",
            "Place all JPA annotations either on fields or on getter methods");

    /**
     * Gets id 27 and level MINOR. It concerns mapping metadata overridden between a superclass and
     * a subclass.
     */
    public static ErrorType OVERRIDE_ANNOTATION = new ErrorType(
            "OVERRIDE_ANNOTATION",
            ErrorLevel.MINOR,
            "Entity subclasses may override the property "
                    + "accessor methods. Portable applications must not override the object/relational mapping metadata that applies "
                    + "to the persistent fields or properties of entity superclasses",
            "Remove the annotation either on the attribute/property of the super- or subclass");

    /**
     * Gets id 28 and level MINOR. The solution says the mapping annotation has no effect on a
     * transient attribute.
     */
    public static ErrorType TRANSIENT_ANNOTATION_ERROR = new ErrorType(
            "TRANSIENT_ANNOTATION_ERROR",
            ErrorLevel.MINOR,
            "Mapping annotations must not be applied to fields or properties that are transient or are annotated with @Transient.",
            "Remove the mapping annotation. It is not applied by the persistence provider.");

    /**
     * Gets id 29 and level MAJOR. It applies to the primary key class of a composite key.
     */
    public static ErrorType MISSING_EQUALS_HASHCODE = new ErrorType(
            "MISSING_EQUALS_HASHCODE",
            ErrorLevel.MAJOR,
            "The primary key class for a composite primary key must define equals and hashCode methods.",
            "Add equals and hashCode methods. The semantics of value equality for these methods must be "
                    + "consistent with the database equality for the database types to which the key is mapped.");

    public static ErrorType INVALID_CASCADETYPE = new ErrorType(
            "INVALID_CASCADETYPE",
            ErrorLevel.MAJOR,
            "The relationship modeling annotation constrains the use of the cascade=REMOVE specification. The cascade=REMOVE "
                    + "specification should only be applied to associations that are specified as OneToOne or OneToMany. "
                    + "Applications that apply cascade=REMOVE to other associations are not portable",
            "Remove cascade=Remove from the @ManyToMany or @ManyToOne annotation or replace cascade=All by "
                    + "an array of CascadeTypes");

    /**
     * Gets id 31 and level CRITICAL. It concerns one dependency present in several versions on the
     * classpath.
     */
    public static ErrorType DUPLICATE_DEPENDENCY = new ErrorType(
            "DUPLICATE_DEPENDENCY",
            ErrorLevel.CRITICAL,
            "The classpath contains a dependency in multiple versions. This can lead to unexpected behaviour and ClassNotFound or NoSuchMethod exceptions",
            "Inspect the dependency tree of the application and remove or exclude the duplicated version");

    /**
     * Gets id 32 and is the first of three COLUMN_*_DIFFERS entries, ids 32 to 34, all CRITICAL.
     * Each description says a difference is acceptable when the annotation leaves the property at
     * its JPA default; here the defaults are 255 and 31.
     */
    public static ErrorType COLUMN_LENGTH_DIFFERS = new ErrorType(
            "COLUMN_LENGTH_DIFFERS",
            ErrorLevel.CRITICAL,
            "The column length as set in the @Column(length) annotation is different to the column size in the database scheme. "
                    + "If the column size is smaller than in the @Column annotation this could lead to errors when inserting larger values. If no length is set in the "
                    + "@Column annotation explicitly, it is acceptable when the actual column size differs from the JPA defaults (255 for string type columns, "
                    + "31 for discriminator columns)",
            "Either remove or adapt the length in the @Column annotation or adapt the column size in the database");

    /**
     * Gets id 33. The JPA default quoted here is nullable true, so only an explicit nullable=false
     * can produce this mismatch.
     */
    public static ErrorType COLUMN_NULLABLE_DIFFERS = new ErrorType(
            "COLUMN_NULLABLE_DIFFERS",
            ErrorLevel.CRITICAL,
            "The given column is set explicitly as not nullable in the @Column(nullable) annotation but the database column is nullable. "
                    + "This could lead to unwanted setting of null in this column and can lead no NullPointerExceptions when the column value is read in the code and a "
                    + "null value is not expected. "
                    + "If the nullable property is not set in the @Column annotation explicitly, it is acceptable when the actual column differs from the JPA default (true)",
            "Either remove or adapt the nullable property in the @Column annotation or adapt the column nullable property in the database");

    /**
     * Gets id 34. The JPA default quoted here is unique false, so only an explicit unique=true can
     * produce this mismatch.
     */
    public static ErrorType COLUMN_UNIQUE_DIFFERS = new ErrorType(
            "COLUMN_UNIQUE_DIFFERS",
            ErrorLevel.CRITICAL,
            "The given column is set explicitly as unique in the @Column(unique) annotation but the database column is not unique. "
                    + "This could lead to unwanted insertion of duplicate values in this column and can lead no unexpected behaviour when the column value is read in the code and "
                    + "duplicate values are not expected. "
                    + "If the unique property is not set in the @Column annotation explicitly, it is acceptable when the actual column differs from the JPA default (false)",
            "Either remove or adapt the unique property in the @Column annotation or adapt the unique constraint in the database");

    /**
     * Gets id 35 and level MAJOR. The description says it may not matter when the application is
     * not organised into domains.
     */
    public static ErrorType DOMAIN_INTERDEPENDENCY = new ErrorType(
            "DOMAIN_INTERDEPENDENCY",
            ErrorLevel.MAJOR,
            "The given domain object has an association to a domain object from another domain. This must not necessarily be an issue if "
                    + "the application architecture is not built on domains and/or sub-domains. In a domain architecture built on Domain Driven Design (DDD) domains "
                    + "should be encapsulated and self-contained. Domains communicate only over interfaces and must not have direct dependencies between domain entities",
            "Edit the entity relationships. Either remove the interdependency between the entities, put the "
                    + "associated entities into the same domain or combine the two packages into the same domain "
                    + "by providing a package-info.java file (see user manual).");

    public static ErrorType ID_TYPE_ERROR = new ErrorType(
            "ID_TYPE_ERROR",
            ErrorLevel.MINOR,
            "A simple primary key or a field or property of a composite primary key should be one of the following types: any "
                    + "Java primitive type; any primitive wrapper type; java.lang.String; java.util.Date; java.sql.Date; "
                    + "java.math.BigDecimal; java.math.BigInteger. Entities whose primary keys use types other than these "
                    + "will not be portable. If java.util.Date is used as a primary key field or property, the temporal type should "
                    + "be specified as DATE.",
            "Change the type of the @Id annotated field or property to one of the supported types and/or add @Temporal(DATE) annotation");

    /**
     * Gets id 37 and level MINOR. It concerns a setter for the version attribute.
     */
    public static ErrorType UPDATE_OF_VERSION = new ErrorType(
            "UPDATE_OF_VERSION",
            ErrorLevel.MINOR,
            "An entity may access the state of its version field or property or export a method for use by the application to "
                    + "access the version, but must not modify the version value. "
                    + "Only the persistence provider is permitted to set or update the value of the version attribute in the "
                    + "object. Bulk update statements, however, are permitted to set the value of version attributes.",
            "Verify if the setter method for this attribute is really necessary, if not remove it");

    public static ErrorType UPDATE_OF_ID = new ErrorType(
            "UPDATE_OF_ID",
            ErrorLevel.MINOR,
            "Omit setter methods that shouldn\u2019t be called by your application, for example for @Id or "
                    + "@Version attributes. "
                    + "An entity may access the state of its id field or property or export a method for use by the application to "
                    + "access the id, but must not export a method to modify the id value, only the entity itself or "
                    + "the persistence provider are permitted to set the value of the id attribute in the object",
            "Remove the setter method for this attribute");

    /**
     * Gets id 39 and level CRITICAL. It pairs with SQLSCRIPT_WARNING at id 40 and level MAJOR, and
     * both solutions leave ignoring the problem open.
     */
    public static ErrorType SQLSCRIPT_ERROR = new ErrorType(
            "SQLSCRIPT_ERROR",
            ErrorLevel.CRITICAL,
            "The execution of the defined SQL script produced an error. This can be a parsing error in which case the complete script "
                    + "could not be executed or an error in a single statement. In this case the other statements are executed. It depends on the "
                    + "concrete type of error if it is critical or could be ignored",
            "Fix the SQL error or ignore it");

    /**
     * Gets id 40 and level MAJOR. It covers a warning from a single statement rather than an
     * error.
     */
    public static ErrorType SQLSCRIPT_WARNING = new ErrorType(
            "SQLSCRIPT_WARNING",
            ErrorLevel.MAJOR,
            "The execution of an SQL statement from the defined SQL script produced a warning. It depends on the "
                    + "concrete type of warning if it is critical or could be ignored",
            "Fix the SQL warning or ignore it");

    /**
     * Last constant, id 41. After class initialization idMap holds 42 names, so the next new name
     * registered gets id 42.
     */
    public static ErrorType MISSING_CONSTRAINT = new ErrorType(
            "MISSING_CONSTRAINT",
            ErrorLevel.CRITICAL,
            "The entity has an attribute with a dependency to another entity. On the database level this corresponds to a table that has "
                    + "a column that points to another table. The type safety that is given in Java should be reflected by a foreign key constraint in the database scheme.",
            "Add a foreign key constraint on the given column");

    /**
     * Registry key: instances with equal names share one id. In JSON it appears under the short
     * key "na".
     */
    @JsonProperty("na")
    @JsonPropertyDescription("Japedo name of the error")
    private String name;

    /**
     * Free text serialized under "de", and read only through getDescription in this class.
     */
    @JsonProperty("de")
    @JsonPropertyDescription("A general description of the error")
    private String description;

    /**
     * Proposed fix serialized under "so".
     */
    @JsonProperty("so")
    @JsonPropertyDescription("A proposition of measurements to fix the error")
    private String solution;

    /**
     * Severity serialized under "le". Instances that share a name may still differ here, and byId
     * returns the first one's value.
     */
    @JsonProperty("le")
    @JsonPropertyDescription("Error level")
    private ErrorLevel level;

    /**
     * Kept out of JSON, so a serialized error type carries its name but not its id. The id exists
     * only as the creation order within this process.
     */
    @JsonIgnore
    private int id;

    /**
     * Arguments come in the order name, level, description, solution, which every constant above
     * follows. Construction both sets the fields and registers the name.
     */
    public ErrorType(String name, ErrorLevel level, String description, String solution) {
        this.name = name;
        this.level = level;
        this.description = description;
        this.solution = solution;

        // Only the first instance with a given name enters both maps, under the current count of
        // names as its id.
        if (!idMap.containsKey(name)) {
            // Reading the size before the put gives the next id. With MISSING_SOURCE and
            // UNKNOWN_ACCESSTYPE registered the size is 2, so UNKNOWN_ID gets 2.
            this.id = idMap.size();
            idMap.put(name, this.id);
            // errorMap keeps this first instance for byId, and no later instance with the same
            // name replaces it.
            errorMap.put(this.id, this);
        } else {
            // A repeated name reuses the stored id and leaves both maps unchanged. For example,
            // new ErrorType("MISSING_TABLE", ...) gets id 7, yet byId(7) still returns the
            // constant, with the constant's level and texts.
            this.id = idMap.get(name);
        }
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the solution
     */
    public String getSolution() {
        return solution;
    }

    /**
     * @return the level
     */
    public ErrorLevel getLevel() {
        return level;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the id
     */
    public int getId() {
        // Equal for all instances that share a name, and absent from the JSON form.
        return id;
    }

    /**
     * @return the errorMap
     */
    public static Map<Integer, ErrorType> getErrorMap() {
        // Returns the registry map itself rather than a copy, so entries a caller puts or removes
        // change what byId returns. New ids still come from the size of idMap, which this does not
        // expose.
        return errorMap;
    }

}
