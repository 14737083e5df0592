/*
 * JSON form of an entity attribute, copied from an AttributeModel in the constructor. Columns
 * become EntityColumn objects bound to the application's database, and the JPA properties are
 * copied one by one. The type is rendered into one readable string by resolveType, which uses
 * mapId to turn class ids back into qualified names through the application's JPA key map.
 */
package com.jalvinor.japedo.out.json;

import com.fasterxml.jackson.annotation.JsonClassDescription;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.jalvinor.japedo.core.LogLevel;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.json.AttributeModel;
import com.jalvinor.japedo.model.json.AttributeTypeModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

@JsonClassDescription("Description of an attribute of a JPA entity")
public class Attribute {
	private static final Logger LOG = Logger.getLogger(Attribute.class.getName());
	
    @JsonProperty(value = "id")
    @JsonPropertyDescription("Unique id of this attribute.")
    private String id;
    
    @JsonProperty(value = "name")
    @JsonPropertyDescription("Attribute name")
    private String name;
    
    @JsonProperty(value = "type")
    @JsonPropertyDescription("Java type of the attribute")
    private String type;
    
    @JsonProperty(value = "columns")
    @JsonPropertyDescription("Definition of columns of this attribute inclusing referenced columns, "
    		+ "join columns, primary key join columns and columns in map attibutes")
    private List<EntityColumn> columns;
    
    @JsonProperty(value = "idGenType")
    @JsonPropertyDescription("If this attribute is an Id, declares how it is generated")
    private String idGenerationType;
    
    @JsonProperty(value = "idGenName")
    @JsonPropertyDescription("The name of the id generator, if this attribute is an id and a table or sequence generator is used")
    private String idGeneratorName;
    
    @JsonProperty(value = "enumType")
    @JsonPropertyDescription("If this attribute is an Enum, specifies how this attribute should be persisted. "
    		+ "If the attribute is a map and the map key is an enum, specifies how this map key should be persisted")
    private String enumType;

    @JsonProperty(value = "temporalType")
    @JsonPropertyDescription("Defines the temporal mapping if this attribute is a Date or Calendar type")
    private String temporalType;

    @JsonProperty(value = "version")
    @JsonPropertyDescription("Set to true if this attribute is annotated with @Version")
    private Boolean versionAttribute;
    
    @JsonProperty(value = "discriminatorValues")
    @JsonPropertyDescription("Comma-separated list of possible discriminator values, if this attribute is a discriminator of an entity hierarchy")
    private String discriminatorValues;

    @JsonProperty(value = "fetch")
    @JsonPropertyDescription("fetch attribute of an annotation if this attribute defines an association to another entity. "
    		+ "Whether the association should be lazily loaded or must be eagerly fetched")
    private String fetchType;
    
    @JsonProperty(value = "mappedBy")
    @JsonPropertyDescription("The field that owns the relationship")
    private String mappedBy;
    
    @JsonProperty(value = "relation")
    @JsonPropertyDescription("Type of the relation if this attribute defines an association to another entity")
    private String relationType;
    
    @JsonProperty(value = "cascade")
    @JsonPropertyDescription("Comma-separated list of cascade types if this attribute defines a relation to another entity. "
    		+ "The operations that must be cascaded to the target of the association")
    private String cascadeTypes;
    
    @JsonProperty(value = "biDirectional")
    @JsonPropertyDescription("Set to true if this attribute defines an association to another entity and if the relation is bidirectional")
    private Boolean biDirectional;
    
	@JsonProperty(value = "optional")
	@JsonPropertyDescription("Set to true if this attribute is optional. Default is true")
	private Boolean optional;

    @JsonProperty(value = "description")
    @JsonPropertyDescription("Javadoc description")
    private String description;
    
	public Attribute(JpaApplication app, AttributeModel a) {
		this.id = a.getId();
		this.name = a.getName();
		// Without a type model the type field stays null rather than empty.
		if (a.getType() != null) {
			resolveType(app, a.getType());
		}
		// An empty column list is left as null.
		if (a.getColumns() != null && !a.getColumns().isEmpty()) {
			this.columns = new ArrayList<>();
			a.getColumns().stream().forEach(c -> {
				this.columns.add(new EntityColumn(app.getDatabase(), c));
			});
		}
		this.description = a.getDocumentation();
		if (a.getProperties() != null) {
			// biDirectional is set only when true, so a unidirectional relation leaves it null.
			if (a.getProperties().isBiDirectional()) {
				this.biDirectional = a.getProperties().isBiDirectional();
			}
			this.idGenerationType = a.getProperties().getIdGenerationType();
			this.enumType = a.getProperties().getEnumType();
			this.temporalType = a.getProperties().getTemporalType();
			this.versionAttribute = a.getProperties().getIsVersion();
			this.discriminatorValues = a.getProperties().getDiscriminatorValues();
			this.fetchType = a.getProperties().getFetchType();
			this.mappedBy = a.getProperties().getMappedBy();
			this.relationType = a.getProperties().getRelationType();
			this.cascadeTypes = a.getProperties().getCascadeTypes();
			// optional is the inverse of the model's not-optional flag.
			this.optional = !a.getProperties().getIsNotOptional();
		}
	}

	/**
	 * Builds type in the form "Type (key, value)": plain type names are appended as they are,
	 * while class ids go through mapId. For example, type "Map", key type "String" and a value id
	 * resolving to "com.x.Order" give "Map (String, com.x.Order)", and a lone value type gives
	 * "List (String)".
	 */
	private void resolveType(JpaApplication app, AttributeTypeModel t) {
		// A null base type starts as empty, which makes mapId use the resolved name as the whole
		// type instead of opening a bracket.
		type = t.getType() == null ? "" : t.getType();
		if (t.getMapKeyType() != null) {
			type += " (" + t.getMapKeyType();
			if (t.getValueType() != null) {
				type += ", " + t.getValueType();
			} else if (t.getValueId() != null) {
				mapId(app, t.getValueId());
			}
			type += ")";
		} else if (t.getMapKeyId() != null) {
			// mapId opens the " (" here, because type has none yet, unless the id is unknown.
			mapId(app, t.getMapKeyId());
			if (t.getValueType() != null) {
				// Example: "Map" with a key id resolving to "com.x.Country" and value type "Long"
				// becomes "Map (com.x.Country, Long)". If the key id is unknown, the result is
				// "Map (Long)".
				type += (type.contains(" (") ? ", " : " (") + t.getValueType();
			} else if (t.getValueId() != null) {
				mapId(app, t.getValueId());
			}
			// The closing bracket is added only if one was opened above.
			type += type.contains(" (") ? ")" : "";
		} else if (t.getValueType() != null) {
			type += " (" + t.getValueType() + ")";
		} else if (t.getValueId() != null) {
			mapId(app, t.getValueId());
			type += type.contains(" (") ? ")" : "";
		} else if (t.getId() != null) {
			mapId(app, t.getId());
		}
	}
	
	/**
	 * Reverse lookup in the JPA key map, whose keys are qualified class names and whose values are
	 * the short keys. The id is cut at its first dash, so "k7-3" becomes "k7", and the first entry
	 * with that value supplies the name. A dash at index 0 is not cut. An unknown id only logs at
	 * debug level and leaves type as it was.
	 */
	private void mapId(JpaApplication app, String idd) {
		int index = idd.indexOf("-");
		String id = index > 0 ? idd.substring(0, index) : idd;
		
		app.getJpaKeys().entrySet().stream().filter(e -> e.getValue().equals(id)).findFirst()
				.ifPresentOrElse(e -> {
					// With an empty type, the name becomes the whole type. With an open bracket,
					// it is appended as the next item. Otherwise it opens the bracket and leaves
					// the caller to close it.
					if (type.length() == 0) {
						type = e.getKey();
					} else if (type.contains(" (")) {
						type += ", " + e.getKey();
					} else {
						type += " (" + e.getKey();
					}	
		}, () -> {
			LOG.log(LogLevel.DEBUG, "resolve type : no id entry for " + id);
		});
		
	}
	
}
