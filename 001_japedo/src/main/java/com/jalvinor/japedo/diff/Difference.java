package com.jalvinor.japedo.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * a difference of one object, property or attribute between the compared applications
 */
public class Difference {

	@JsonProperty("na")
	private String name;

	/**
	 * simple class name of the compared object, e.g. Table or ClassModel
	 */
	@JsonProperty("ot")
	private String objectType;

	@JsonProperty("pr")
	private String property;

	@JsonProperty("pt")
	private String propertyType;

	@JsonProperty("at")
	private String attribute;

	@JsonProperty("dt")
	private DifferenceType differenceType;

	/**
	 * application name mapped to its value, "" where the application has none
	 */
	@JsonProperty("va")
	private Map<String, Object> value = new LinkedHashMap<>();

	/**
	 * run of an application mapped to the id of the object in it
	 */
	@JsonProperty("ids")
	private Map<Integer, String> ids = new HashMap<>();

	public Difference(List<String> appNames, String objectType) {
		this.objectType = objectType;
		appNames.forEach(n -> value.put(n, ""));
	}

	/**
	 * differences with the same id are merged into one
	 */
	public String getUniqueId() {
		return name + propertyType + property + attribute + differenceType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public DifferenceType getDifferenceType() {
		return differenceType;
	}

	public void setDifferenceType(DifferenceType differenceType) {
		this.differenceType = differenceType;
	}

	public Map<String, Object> getValue() {
		return value;
	}

	public Map<Integer, String> getIds() {
		return ids;
	}

}
